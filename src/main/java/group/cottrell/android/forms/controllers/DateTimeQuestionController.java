/*
 * Binds a DateTimeAnswer to the date/time widget logic of DateTimeControllerBase, choosing the
 * combined date-and-time mode and a date-time hint. The base class reads and writes the answer's
 * Date through getAnswerValue and setAnswerValue. Answer changes are pushed back to the view on
 * the UI thread.
 */
package group.cottrell.android.forms.controllers;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.DateTimeAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

import java.util.Date;

public class DateTimeQuestionController extends DateTimeControllerBase {

    /**
     * Holds the same instance that is passed to super, kept at its narrower type so getAnswer and
     * the value accessors need no cast.
     */
    private DateTimeAnswer answer;

    public DateTimeQuestionController(DateTimeAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answer) {
        // The refresh is queued to the UI thread and skipped until a view exists, because
        // updateDateTime touches widgets.
        BaseActivity.queueOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            updateDateTime();
                        }
                    }
                });
    }


    @Override
    public DateTimeAnswer getAnswer() {
        return answer;
    }

    @Override
    protected int getDateHint() {
        return R.string.date_time_hint;
    }

    /**
     * Of the three mode flags, only showDateTime returns true.
     */
    @Override
    protected boolean showDate() { return false; }

    @Override
    protected boolean showTime() {
        return false;
    }

    @Override
    protected boolean showDateTime() { return true; }

    @Override
    protected Date getAnswerValue() {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerValue(Date value) {
        answer.setAnswer(value);
    }
}
