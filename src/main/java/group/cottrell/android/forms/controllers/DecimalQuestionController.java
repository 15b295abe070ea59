/*
 * Edits a DecimalAnswer as signed decimal text in the EditText of TextQuestionControllerBase,
 * turning the BigDecimal into text with toString and text back into a value with the answer's
 * parseAnswer. A justEdited flag links the text watcher to answerChanged. A keystroke in the
 * focused field sets the flag, and the next answer-change refresh clears it instead of rewriting
 * the field.
 */
package group.cottrell.android.forms.controllers;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.DecimalAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

import java.math.BigDecimal;
import java.text.ParseException;

public class DecimalQuestionController extends TextQuestionControllerBase {

    /**
     * While this is true, one refresh of the EditText is suppressed so the text the user is typing
     * is not replaced.
     */
    private boolean justEdited = false;
    private DecimalAnswer answer;

    public DecimalQuestionController(DecimalAnswer answer) {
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
                            // Skipping updateEditText keeps the field exactly as typed rather than
                            // swapping in the stored value's text, and leaves the cursor where it
                            // was.
                            if (!justEdited) {
                                updateEditText();
                            } else {
                                justEdited = false;
                            }
                        }
                    }
                });
    }

    @Override
    public DecimalAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        BigDecimal d = answer.getAnswer();
        // An unset answer gives null text. Otherwise BigDecimal.toString is used, which can
        // produce exponent form such as 1E+3 for some scales.
        return d == null ? null : d.toString();
    }

    @Override
    protected void setAnswerText(String text) throws ParseException {
        // Text that cannot be parsed surfaces as a ParseException to the base class.
        answer.parseAnswer(text);
    }

    @Override
    protected int getInputType() {
        return (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    protected void configureAnswerWidget(final EditText editText) {
        editText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Only edits in the field that currently holds focus count as user typing.
                        // Text set while another view has focus leaves the flag unchanged.
                        if (editText == activity.getCurrentFocus()) {
                            justEdited = true;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
    }
}
