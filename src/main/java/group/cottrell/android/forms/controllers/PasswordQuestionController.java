/*
 * Adapts the shared text-question controller to password answers. The base class drives the
 * EditText and calls back here to read and write the answer string, to adjust the widget and to
 * choose the keyboard input type. Characters are masked on screen. Answer changes are redrawn on
 * the UI thread once a view exists.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.PasswordAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

public class PasswordQuestionController extends TextQuestionControllerBase {
    private PasswordAnswer answer;

    public PasswordQuestionController(@NonNull PasswordAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(@NonNull Answer a) {
        // Queued because answer changes may be reported off the UI thread; skipped when no view
        // has been created.
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                updateEditText();
            }
        });
    }

    @NonNull
    @Override
    public PasswordAnswer getAnswer() {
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
    protected void configureAnswerWidget(EditText widget) {
        // Masks typed characters on screen; the stored answer keeps the plain text.
        widget.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected int getInputType() {
        // Text class with the password variation, so the keyboard treats the field as a password
        // field.
        return (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
