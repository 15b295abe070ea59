/*
 * Date-only variant of DateTimeControllerBase: it supplies the stored Date, the date hint and
 * flags that select only the date path, so a tap opens a DatePickerDialog and the field shows the
 * date in medium style. answerChanged reformats the text on the UI thread when a view exists.
 */
package group.cottrell.android.forms.controllers;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.DateAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

import java.util.Date;

public class DateQuestionController extends DateTimeControllerBase {

    private DateAnswer answer;

    public DateQuestionController(DateAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(final Answer answer) {
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                // updateDate asserts showDate, which always returns true here.
                updateDate();
            }
        });
    }

    @Override
    public DateAnswer getAnswer() {
        return this.answer;
    }

    @Override
    protected int getDateHint() {
        return R.string.date_hint;
    }

    @Override
    protected boolean showDate() {
        return true;
    }

    @Override
    protected boolean showTime() {
        return false;
    }

    @Override
    protected boolean showDateTime() { return false; }

    @Override
    protected Date getAnswerValue() {
        return this.answer.getAnswer();
    }

    @Override
    protected void setAnswerValue(Date value) {
        this.answer.setAnswer(value);
    }
}
