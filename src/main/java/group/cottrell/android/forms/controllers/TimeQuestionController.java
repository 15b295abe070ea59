/*
 * Edits a time-only answer on top of the shared date/time controller. Of the three show flags only
 * the time part is enabled, the hint is the time string, and the value is read from and written to
 * the TimeAnswer as a Date.
 */
package group.cottrell.android.forms.controllers;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.TimeAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

import java.util.Date;

/**
 * Provides View answer editor and editor controls.
 * <p/>
 */
public class TimeQuestionController extends DateTimeControllerBase {

    private TimeAnswer answer;

    public TimeQuestionController(TimeAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answer) {
        // The refresh is queued onto the UI thread and skipped while view is still null.
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                updateTime();
            }
        });
    }

    @Override
    public TimeAnswer getAnswer() {
        return answer;
    }

    @Override
    protected int getDateHint() {
        return R.string.time_hint;
    }

    @Override
    protected boolean showDate() {
        return false;
    }

    @Override
    protected boolean showTime() {
        return true;
    }

    @Override
    protected boolean showDateTime() {
        return false;
    }

    @Override
    protected Date getAnswerValue() {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerValue(Date date) {
        answer.setAnswer(date);
    }
}
