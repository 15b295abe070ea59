/*
 * Adapts the shared text-question controller to phone-number answers. It reads and writes the
 * answer as a plain string, asks for the phone keyboard, and redraws the edit text on the UI
 * thread when the answer changes.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.NonNull;
import android.text.InputType;

import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.PhoneNumberAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

public class PhoneNumberQuestionController extends TextQuestionControllerBase {
    private PhoneNumberAnswer answer;

    public PhoneNumberQuestionController(@NonNull PhoneNumberAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(@NonNull Answer a) {
        // Queued because changes may arrive off the UI thread; ignored until a view exists.
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                updateEditText();
            }
        });
    }

    @NonNull
    @Override
    public PhoneNumberAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        return this.answer.getAnswer();
    }

    @Override
    protected void setAnswerText(String text) {
        this.answer.setAnswer(text);
    }

    @Override
    protected int getInputType() {
        // The phone class gives a dial-pad keyboard; it does not validate the number.
        return InputType.TYPE_CLASS_PHONE;
    }
}
