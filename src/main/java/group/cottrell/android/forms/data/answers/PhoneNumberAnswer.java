/*
 * Stores a phone number answer as an unchanged string that is used for saving, parsing and preview
 * alike. setAnswer calls answerChanged only when the text really differs, and hasAnswer treats
 * null and "" both as unanswered. createController supplies the phone number controller for this
 * answer.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;

import group.cottrell.android.forms.controllers.PhoneNumberQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.PhoneNumberQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

public class PhoneNumberAnswer extends Answer {

    private PhoneNumberQuestion question;
    private String answer;

    public PhoneNumberAnswer(PhoneNumberQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);

        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public PhoneNumberQuestion getQuestion() {
        return question;
    }

    @Override
    public boolean hasAnswer() {
        // Empty text counts as unanswered, although setAnswer keeps "" distinct from null.
        return answer != null && answer.length() > 0;
    }

    @Override
    public String getPreviewableAnswer() {
        return getAnswer();
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        // The old value null differs from any new non-null value; otherwise equals decides, so
        // repeating the same number fires no change.
        if ((this.answer == null)
                ? (answer != null) : (answer == null || !this.answer.equals(answer))) {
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
        // The text is stored unchanged, with no format check on the number.
        setAnswer(answer);
    }

    @Override
    public void clone(Answer toClone, Context context) {
        // The cast fails for any answer type other than PhoneNumberAnswer.
        setAnswer(((PhoneNumberAnswer) toClone).answer);
        super.clone(toClone, context);
    }

    @Override
    public PhoneNumberQuestionController createController() {
        return new PhoneNumberQuestionController(this);
    }
}
