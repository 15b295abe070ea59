/*
 * Edits an EmailAnswer as plain text in the EditText of TextQuestionControllerBase, with an
 * email-address keyboard. Text is stored without parsing. Each answer change rewrites the field on
 * the UI thread once a view exists.
 */
package group.cottrell.android.forms.controllers;

import android.text.InputType;

import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.EmailAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

public class EmailQuestionController extends TextQuestionControllerBase {

    private EmailAnswer answer;

    public EmailQuestionController(EmailAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        if (view != null) {
                            updateEditText();
                        }
                    }
                });
    }

    @Override
    public EmailAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerText(String text) {
        // Unlike the numeric controllers, no ParseException can arise here, and any string is
        // stored as it is.
        answer.setAnswer(text);
    }

    @Override
    protected int getInputType() {
        return (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
}
