package group.cottrell.android.forms.data.answers;

import group.cottrell.android.forms.controllers.QuestionController;
import group.cottrell.android.forms.controllers.ResourceQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.ResourceQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

/**
 * Answer for a question that never holds a value.
 */
public class ResourceAnswer extends Answer {

    private ResourceQuestion question;

    public ResourceAnswer(ResourceQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);

        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public ResourceQuestion getQuestion() {
        return question;
    }

    @Override
    public boolean hasAnswer() {
        //A resource answer cannot have an answer.
        return false;
    }

    @Override
    public String getPreviewableAnswer() {
        //There is no answer for a resource answer.
        return null;
    }

    @Override
    public void clearAnswer() {
        //This is a no-op - A resource answer cannot have an answer.
    }

    /**
     * Null or blank text is accepted and ignored. Any other text throws.
     */
    @Override
    public void parseAnswer(String answer) throws ParseException {

        if (answer != null && answer.trim().length() > 0) {
            throw new ParseException("ResourceAnswer.parseAnswer: '" + answer
                    + "' for question " + getQuestion().getPath() + " cannot have an answer.", 0);
        }
    }

    @Override
    public String getSavableAnswer() {
        //A resource cannot and should never have an answer
        return null;
    }

    @Override
    public QuestionController createController() {
        return new ResourceQuestionController(this);
    }
}
