/*
 * Edits an IntegerAnswer as signed whole-number text in the EditText of
 * TextQuestionControllerBase, turning the Long into text with toString and text back into a value
 * with the answer's parseAnswer. Each answer change refreshes the field on the UI thread once a
 * view exists, with no check for a recent edit by the user.
 */
package group.cottrell.android.forms.controllers;

import android.text.InputType;

import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.IntegerAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

import java.text.ParseException;

public class IntegerQuestionController extends TextQuestionControllerBase {

    private IntegerAnswer answer;

    public IntegerQuestionController(IntegerAnswer answer) {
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
    public IntegerAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        Long l = answer.getAnswer();
        // An unset answer maps to null text rather than the word "null".
        return l == null ? null : l.toString();
    }

    @Override
    protected void setAnswerText(String text) throws ParseException {
        // Text that cannot be parsed surfaces as a ParseException to the base class.
        answer.parseAnswer(text);
    }

    @Override
    protected int getInputType() {
        // No decimal flag is set, so the numeric keyboard is asked for a sign but not a decimal
        // point.
        return (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
