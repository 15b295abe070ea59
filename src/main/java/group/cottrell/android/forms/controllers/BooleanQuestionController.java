/*
 * Connects a BooleanAnswer to a two-state BooleanControl. createView inflates and binds the
 * control, shows the stored value and writes each button choice straight into the answer.
 * answerChanged and updateReadonly push the stored value back into the control, answerChanged
 * doing so on the UI thread.
 */
package group.cottrell.android.forms.controllers;

import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.BooleanAnswer;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.views.BooleanControl;
import group.cottrell.android.forms.util.Utils;

public class BooleanQuestionController extends QuestionController {
    private BooleanAnswer answer;
    @BindView(R.id.boolean_control)
    BooleanControl booleanControl;

    public BooleanQuestionController(final BooleanAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(final Answer answer) {
        // Copies the field before queueing so the lambda reads the controller's answer rather than
        // the parameter of the same name; the view check skips controllers without a view.
        final BooleanAnswer booleanAnswer = this.answer;
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                booleanControl.setChecked(booleanAnswer.getAnswer());
            }
        });
    }

    @Override
    public BooleanAnswer getAnswer() {
        return this.answer;
    }

    @Override
    public View createView(final FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        final View answerView = View.inflate(activity, R.layout.material_boolean_answer_view, null);

        ButterKnife.bind(this, answerView);

        booleanControl.setChecked(this.answer.getAnswer());

        // Each button click writes the chosen value into the answer at once, with no separate
        // confirm step.
        booleanControl.setOnBooleanButtonClickListener((selected, reference) -> {
            this.answer.setAnswer(selected);
        });

        // Hands the bound layout to the superclass overload that builds the full question view
        // around it.
        return createView(activity, answerView);
    }

    @Override
    protected void updateReadonly(final boolean readonly) {
        super.updateReadonly(readonly);
        booleanControl.setEnabled(!readonly);
        // Re-syncs the checked state each time read-only changes, together with enabling or
        // disabling the control.
        booleanControl.setChecked(this.answer.getAnswer());
    }


    @Override
    public void onClearClicked() {
        answer.clearAnswer();
    }
}
