/*
 * Edits a free-text answer through the shared text controller base, which reads and writes it via
 * getAnswerText and setAnswerText. The edit field's line layout follows the question and is set
 * after the view is built and again after every readonly change. Answer changes refresh the field
 * on the UI thread.
 */
package group.cottrell.android.forms.controllers;

import android.text.InputType;
import android.view.View;

import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.StringAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;

public class StringQuestionController extends TextQuestionControllerBase {
    private StringAnswer answer;

    public StringQuestionController(StringAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        View view = super.createView(activity);
        configureLines();
        return view;
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(() ->{
            if (view != null) {
                updateEditText();
            }
        });
    }

    @Override
    public StringAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerText(String text) {
        answer.setAnswer(text);
    }

    @Override
    protected int getInputType() {
        // Plain text, with the sentence-capitalisation and autocorrect flags combined.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);
        // Runs after the base readonly handling, so these line settings are the last ones applied.
        configureLines();
    }

    private void configureLines() {
        // Multi-line questions get at least three lines. A calculated single-line question only
        // loses the single-line limit and keeps its minimum lines; every other question is one
        // line.
        if (answer.getQuestion().isMultiLine()) {
            editText.setSingleLine(false);
            editText.setMinLines(3);
        } else {
            if (answer.isCalculated()) {
                editText.setSingleLine(false);
            } else {
                editText.setMinLines(1);
                editText.setSingleLine(true);
            }
        }
    }
}
