/*
 * Presents a select question in one of two forms, chosen by InlineSelectConditionsEvaluator when
 * the view is built: an inline grid of options backed by InlineSelectAdapter, or a single
 * SuperSelectView field that opens SelectQuestionActivity. createView binds the layout, hides the
 * unused form and wires the chosen one. answerChanged asks the evaluator again and refreshes
 * either the adapter's selections or the field's summary text. The adapter exists only in the
 * inline form, so each use of it is null-checked.
 */
package group.cottrell.android.forms.controllers;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.SelectAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.activities.SelectQuestionActivity;
import group.cottrell.android.forms.presentation.adapters.InlineSelectAdapter;
import group.cottrell.android.forms.presentation.util.InlineSelectConditionsEvaluator;
import group.cottrell.android.forms.presentation.views.AutofitRecyclerView;
import group.cottrell.android.forms.presentation.views.SuperSelectView;
import group.cottrell.android.forms.util.Utils;

public class SelectQuestionController extends QuestionController {
    private SelectAnswer answer;

    @BindView(R.id.super_select_view) SuperSelectView superSelectView;
    @BindView(R.id.inline_select_list) AutofitRecyclerView inlineSelectList;
    InlineSelectAdapter inlineSelectAdapter;

    public SelectQuestionController(SelectAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public SelectAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.material_select_answer_view, null);
        ButterKnife.bind(this, answerView);

        // Decided once per build; this one value drives both branches below and the choice of
        // return path.
        boolean inlineSelect = InlineSelectConditionsEvaluator.shouldInlineSelectShow(answer, activity);

        if (!inlineSelect) {
            // The shared title and description fields are pointed at the SuperSelectView's own
            // text views. updateSuperEditText writes into them, so this must run before it does in
            // the else branch below.
            descriptionTextView = superSelectView.getDescriptionTextVIew();
            titleTextView = superSelectView.geTitleTextView();
        }

        if (inlineSelect) {
            superSelectView.setVisibility(View.GONE);
            inlineSelectAdapter = new InlineSelectAdapter(activity, answer);
            inlineSelectList.setAdapter(inlineSelectAdapter);
        } else {
            inlineSelectList.setVisibility(View.GONE);
            superSelectView.getClickableLayout().setOnClickListener(v -> startSelectActivity());
            updateTextView();
            updateSuperEditText();
        }

        // The inline form finishes through createView(activity, answerView), the field form
        // through configureView.
        return inlineSelect ? createView(activity, answerView) : configureView(activity, answerView);
    }

    @Override
    public void answerChanged(Answer answer) {
        // The evaluator is asked again, so the refresh follows the current answer rather than the
        // form chosen at build time; the parameter shadows the field.
        if (InlineSelectConditionsEvaluator.shouldInlineSelectShow((SelectAnswer) answer, activity) ) {
            if (inlineSelectAdapter != null) {
                // The adapter gets a copy made by copyAnswer. This branch runs on the calling
                // thread, while the other branch is queued onto the UI thread.
                inlineSelectAdapter.setSelections(((SelectAnswer)answer).copyAnswer());
                inlineSelectAdapter.notifyDataSetChanged();
            }
        } else {
            BaseActivity.queueOnUiThread(this::updateTextView);
        }
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);
        // The field is disabled even in the inline form, where it is hidden.
        superSelectView.getClickableLayout().setEnabled(!readonly);
        if (inlineSelectAdapter != null) {
            inlineSelectAdapter.setReadonly(readonly);
        }

        if (readonly) {
            superSelectView.getEditText().setTextColor(ContextCompat.getColor(activity, R.color.read_only_primary));
        } else {
            superSelectView.getEditText().setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    }

    private void startSelectActivity() {
        Intent intent = new Intent(activity, SelectQuestionActivity.class);
        // Only the answer's path string is passed, under a key built from the target activity's
        // class name.
        intent.putExtra("group.cottrell.android.forms.presentation.activities.SelectQuestionActivity.answerPath",
                answer.getPath());
        activity.startActivity(intent);
    }

    private void updateTextView() {
        // With an answer, shows its displayable text; without one, shows a placeholder string
        // chosen by whether the question is multiselect.
        if (answer.hasAnswer()) {
            superSelectView.getEditText().setText(answer.getDisplayableAnswer());
        } else if (!getAnswer().getQuestion().isMultiselect()) {
            superSelectView.getEditText().setText(R.string.multi_select_item);
        } else {
            superSelectView.getEditText().setText(R.string.multi_select_items);
        }
    }

    protected void updateSuperEditText() {
        Answer answer = getAnswer();
        titleTextView.setText(answer.getTitle());
        String description = answer.getDescription();
        // Null and empty descriptions are treated alike: the text is cleared and the view hidden
        // so it takes no space.
        if (description == null || description.length() == 0) {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        } else {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
            // Set to the same text so accessibility services read the description.
            descriptionTextView.setContentDescription(description);
        }
        Utils.enableWebLinks(descriptionTextView);
    }

    @Override
    public void onClearClicked() {
        // Only the inline adapter is refreshed here; nothing in this method updates the field's
        // summary text.
        answer.clearAnswer();
        if (inlineSelectAdapter != null) {
            inlineSelectAdapter.notifyDataSetChanged();
        }
    }
}
