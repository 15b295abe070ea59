/*
 * Shows a repeat answer as a tappable summary card with a completion ring, and opens the subform
 * editor when the card is tapped. createView inflates the layout, binds the views, wires the click
 * and fills in the preview and progress. answerChanged repeats those last two steps on the UI
 * thread once the views exist. updateValidation sets a flag that is sent along with every later
 * editor launch. Depending on the screen mode, the editor is reached either by a broadcast or by
 * starting an activity.
 */
package group.cottrell.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.RepeatAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity;
import group.cottrell.android.forms.presentation.views.FormProgressCircle;
import group.cottrell.android.forms.util.Utils;

public class SubformQuestionController extends QuestionController {

    @BindView(R.id.layout)
    RelativeLayout layout;
    @BindView(R.id.preview)
    TextView preview;
    @BindView(R.id.progress_bar)
    FormProgressCircle progressBar;
    /**
     * Same object handed to the superclass, kept with its concrete type so getAnswer can return a
     * RepeatAnswer.
     */
    private RepeatAnswer answer;
    /**
     * Becomes true on the first updateValidation call and is never reset here, so every later
     * launch passes true.
     */
    private boolean validating;

    public SubformQuestionController(RepeatAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(() -> {
            // The callback can run before createView has bound the views; nothing is drawn then,
            // and createView fills the views itself when it runs.
            if (preview == null || progressBar == null) {
                return;
            }
            setPreviewText();
            calculateSubFormCompleteness();
        });
    }

    @Override
    public RepeatAnswer getAnswer() {
        return answer;
    }

    @Override
    public boolean showClearButton() {
        return false;
    }

    @Override
    public View createView(FormTrackingActivity formTrackingActivity) {
        Utils.assertTrue(formTrackingActivity != null);
        View v = View.inflate(formTrackingActivity, R.layout.material_subform_answer_view, null);
        ButterKnife.bind(this, v);
        // The tap's x position is passed along, but startEditActivity does not use it in either
        // intent.
        layout.setOnClickListener(v1 -> startEditActivity(v1.getX()));
        setPreviewText();
        calculateSubFormCompleteness();
        return createView(formTrackingActivity, v);
    }

    @Override
    public boolean updateValidation() {
        validating = true;
        return super.updateValidation();
    }

    private void setPreviewText() {
        // A null, empty or whitespace-only summary falls back to the placeholder string, so the
        // card never shows blank text.
        String text = answer.getAnswerSummary(0);
        if (text == null || text.trim().length() == 0) {
            preview.setText(R.string.subform_question_open);
        } else {
            preview.setText(text);
        }
    }

    private void startEditActivity(float startX) {
        // In stacked mode the path, title and validation flag go out in a broadcast; otherwise
        // RepeatQuestionActivity is started with the same three values under its own extra keys.
        boolean isWideScreen = Utils.isStackedMode(activity);
        if (isWideScreen) {
            Intent intent = new Intent("group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.Broadcast");
            intent.putExtra("group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.answerPath", answer.getPath(0));
            intent.putExtra("group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.answerTitle", answer.getTitle());
            intent.putExtra("group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.validating", validating);
            activity.sendBroadcast(intent);

        } else {
            Intent intent = new Intent(activity, RepeatQuestionActivity.class);
            intent.putExtra("group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.answerPath", answer.getPath(0));
            intent.putExtra("group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.answerTitle", answer.getTitle());
            intent.putExtra("group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.validating", validating);
            activity.startActivity(intent);
        }
    }

    public void calculateSubFormCompleteness() {
        double numberOfQuestion = answer.getFormCompletion().getTotalQuestions();
        double questionsCompleted = answer.getFormCompletion().getQuestionsCompleted();
        // Gives the percentage of questions answered: 3 of 8 gives 37.5, which the int cast
        // truncates to 37. When both counts are zero, 0.0/0.0 is NaN and the cast yields 0.
        double formCompleteness = questionsCompleted / numberOfQuestion * 100;

        progressBar.setProgress((int) formCompleteness);
    }

}
