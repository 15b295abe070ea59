/*
 * Shows a repeating group as a list of rows, one per child answer, each with a completion circle
 * and a summary label, plus an add button. Tapping add creates a child answer and then opens the
 * editor for its new row. Tapping a row opens that child's editor, either as an activity or, in
 * stacked layouts, through a broadcast. Delete asks for confirmation first. Answer changes queue
 * updateViews, which matches the number of rows to the child count and rebinds every row.
 */
package group.cottrell.android.forms.controllers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.iconics.view.IconicsImageView;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.RepeatAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity;
import group.cottrell.android.forms.presentation.views.FormProgressCircle;
import group.cottrell.android.forms.util.Utils;

/**
 * Question Controller for repeating a Group of questions
 */
public class RepeatQuestionController extends QuestionController {
    /**
     * Holds one inflated row per child answer, in child order.
     */
    @BindView(R.id.container) LinearLayout tableLayout;
    @BindView(R.id.add_item) LinearLayout addButton;
    @BindView(R.id.repeating) IconicsImageView repeating;
    @BindView(R.id.add_item_text) TextView addItemText;

    private RepeatAnswer answer;
    /**
     * Set by the first updateValidation and never cleared here; every edit screen opened after
     * that is told to validate.
     */
    private boolean validating;
    /**
     * Set by the add button and cleared by the delayed task in addTableRow, which opens the editor
     * for the row created after the add.
     */
    private boolean wasJustAdded = false;

    public RepeatQuestionController(RepeatAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    /**
     * Queues updateViews for any answer change; the base class refreshes the clear button
     * separately.
     */
    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(this::updateViews);
    }

    @Override
    public RepeatAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(final FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.material_repeat_answer_view,  null);
        // Binding has to come before createView(activity, answerView), because that call's
        // updateAppearance can reach updateReadonly here, which uses tableLayout, addButton and
        // addItemText.
        ButterKnife.bind(this, answerView);
        Theme.configureIconicsImageView(activity, repeating);
        Theme.configureTextView(activity, addItemText);
        addButton.setOnClickListener(v -> {
            // A failure while adding a child answer is logged and swallowed so the click does not
            // crash.
            try {
                wasJustAdded = true;
                answer.addAnswer();
            }
            catch (Exception e) {
                FormsLog.logError(activity, "RepeatQuestionController", "createView.Button.onClick", e);
            }
        });

        View v = createView(activity, answerView);
        // Runs after the base builder has set activity, since updateViews does nothing while
        // activity is null.
        updateViews();

        return v;
    }

    @Override
    public boolean updateValidation() {
        this.validating = true;
        return super.updateValidation();
    }

    /**
     * super runs first so that isReadOnly is current when updateViews recolours each row.
     */
    @Override
    protected void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);
        for (int i = 0; i < this.tableLayout.getChildCount(); i++) {
            View tableRow = this.tableLayout.getChildAt(i);
            View deleteButton = tableRow.findViewById(R.id.clear);
            deleteButton.setEnabled(!readonly);
        }

        this.addButton.setEnabled(!readonly);

        // The theme colour is applied only in the editable state, on top of the plain primary
        // colour; the read-only state keeps the grey.
        this.addItemText.setTextColor(!readonly ? ContextCompat.getColor(this.activity, R.color.color_primary) : ContextCompat.getColor(this.activity, R.color.read_only_primary));
        if(!readonly) {
            Theme.configureTextView(this.activity, this.addItemText);
        }

        updateViews();
    }

    /**
     * Extra rows are removed from the end and missing rows are appended, then every row is
     * rebound. Example: 5 rows and 3 children give removeViews(3, 2), and 2 rows and 3 children
     * append one row; either way rows 0 to 2 are refreshed.
     */
    private void updateViews() {
        if(this.activity != null) {
            int answerCount = answer.childCount();
            int rowCount = tableLayout.getChildCount();

            if (rowCount > answerCount) {
                tableLayout.removeViews(answerCount, (rowCount - answerCount));
            } else {
                for (; rowCount < answerCount; rowCount++) {
                    addTableRow();
                }
            }
            for (int i = 0; i < answerCount; i++) {
                updateTableRow(i);
            }
        }
    }

    /**
     * Click handlers read the row's tag at click time rather than a captured index, so a row keeps
     * its correct index after deletions shift positions.
     */
    private void addTableRow() {
        View row = View.inflate(activity, R.layout.material_repeat_answer_row, null);
        View layout = row.findViewById(R.id.layout);
        layout.setOnClickListener(view -> {
            Integer index = (Integer) row.getTag();
            startEditActivity(index);
        });

        View deleteButton = row.findViewById(R.id.clear);
        deleteButton.setOnClickListener(view -> {
            Integer index = (Integer) row.getTag();
            confirmDeleteRow(index);
        });

        tableLayout.addView(row);
        // The tag is set only by updateTableRow, which runs after this call in the same
        // updateViews pass, so the delayed task reads the index assigned there and opens the new
        // child's editor.
        if (wasJustAdded) {
            Handler handler = new Handler(activity.getMainLooper());
            handler.postDelayed(() -> {
                wasJustAdded = false;
                Integer index = (Integer) row.getTag();
                startEditActivity(index);
            }, 500);
        }
    }

    /**
     * The index is fixed when the dialog is built; confirming changes only the answer, and row
     * removal happens in updateViews.
     */
    private void confirmDeleteRow(final int answerIndex) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);

        alertDialogBuilder.setTitle(R.string.repeat_question_delete_confirm_title);
        alertDialogBuilder.setMessage(R.string.repeat_question_delete_confirm_message);

        alertDialogBuilder.setPositiveButton(R.string.repeat_question_confirm_delete, (dialog, id) -> this.answer.deleteAnswer(answerIndex));

        // The negative choice just lets the dialog close.
        alertDialogBuilder.setNegativeButton(R.string.repeat_question_abandon_delete, (dialog, id) -> {
        });

        alertDialogBuilder.show();
    }

    /**
     * Rewrites the tag, text colour, progress and label of the row at index. Example: 3 of 4
     * questions completed gives 75.0, shown as 75.
     */
    private void updateTableRow(final int index) {
        View row = this.tableLayout.getChildAt(index);
        row.setTag(index);

        TextView editButton = (TextView)row.findViewById(R.id.preview);
        if(this.isReadOnly()) {
            editButton.setTextColor(ContextCompat.getColor(this.activity, R.color.read_only_primary));
        }
        else {
            editButton.setTextColor(ContextCompat.getColor(this.activity, R.color.colorPrimary));
        }

        FormProgressCircle formProgressCircle = (FormProgressCircle)row.findViewById(R.id.progress_bar);
        double total = this.answer.getAnswerFormCompletionByIndex(index).getTotalQuestions();
        double completed = this.answer.getAnswerFormCompletionByIndex(index).getQuestionsCompleted();
        double percentageComplete = (completed / total) * 100;
        formProgressCircle.setProgress((int) percentageComplete);

        // apply sub form theme to circle
        Theme.configureSubFormProgressCircle(this.activity, formProgressCircle);
        Theme.configureTextView(this.activity, editButton);

        String summary = this.answer.getAnswerSummary(index);
        // Falls back to the generic edit label when the child has no summary.
        if (summary == null || summary.length() == 0) {
            editButton.setText(R.string.repeat_question_edit);
        }
        else {
            editButton.setText(summary);
        }
    }

    /**
     * Stacked layouts get a broadcast that carries the child's path, the title and the validating
     * flag. Otherwise RepeatQuestionActivity is started with the same three values under its own
     * keys, and the receivers have to use these exact key strings.
     */
    private void startEditActivity(int index) {
        if (this.activity != null) {

            boolean isWideScreen = Utils.isStackedMode(this.activity);
            Intent intent;

            if (isWideScreen) {
                // Build the intent
                intent = new Intent("group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.Broadcast");
                intent.putExtra("group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.answerPath", this.answer.getPath(index));
                intent.putExtra("group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.answerTitle", this.answer.getTitle());
                intent.putExtra("group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.validating", this.validating);

                // Fire the broadcast with the intent.
                this.activity.sendBroadcast(intent);
            } else {
                intent = new Intent(this.activity, RepeatQuestionActivity.class);
                intent.putExtra("group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.answerPath", this.answer.getPath(index));
                intent.putExtra("group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.answerTitle", this.answer.getTitle());
                intent.putExtra("group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.validating", this.validating);

                this.activity.startActivity(intent);
            }
        }
    }

    /**
     * Repeats have no clear button; each row is removed with its own delete button.
     */
    @Override
    public boolean showClearButton() {
        return false;
    }

}
