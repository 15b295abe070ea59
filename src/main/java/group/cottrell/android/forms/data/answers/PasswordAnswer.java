/*
 * Stores a password answer as a plain string that is saved and parsed without conversion.
 * getPreviewableAnswer always returns null, so the value never appears in a preview. setAnswer
 * notifies listeners only when the string really changes, and hasAnswer treats an empty string as
 * no answer even though it is stored.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;

import group.cottrell.android.forms.controllers.PasswordQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.PasswordQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

public class PasswordAnswer extends Answer {

    private PasswordQuestion question;
    private String answer;

    public PasswordAnswer(PasswordQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);

        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public PasswordQuestion getQuestion() {
        return question;
    }

    @Override
    public boolean hasAnswer() {
        // An empty string counts as unanswered, the same as null.
        return answer != null && answer.length() > 0;
    }

    @Override
    public String getPreviewableAnswer() {

        //Password answers are never shown in a form preview
        return null;
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        // Changes are found with equals, so setting the same text again does not call
        // answerChanged, while going from null to "" does.
        if ((this.answer == null) ? (answer != null) : (answer == null || !this.answer.equals(answer))) {
            this.answer = answer;
            answerChanged();
        }
    }

    @Override
    public String getSavableAnswer() {
        return answer;
    }

    @Override
    public void parseAnswer(String answer) throws ParseException {
        // Any text is accepted without checks, so this never throws.
        setAnswer(answer);
    }

    @Override
    public void clone(Answer toClone, Context context) {
        // The cast requires toClone to be a PasswordAnswer; the value is copied through setAnswer,
        // so a change is reported before the base state is copied.
        setAnswer(((PasswordAnswer) toClone).answer);
        super.clone(toClone, context);
    }

    @Override
    public PasswordQuestionController createController() {
        return new PasswordQuestionController(this);
    }
}
