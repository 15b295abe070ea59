/*
 * Shows how far a form has been answered, as a progress circle and an "X of Y" line, with buttons
 * to submit or close. The host activity is the FormProgressViewListener that receives submitForm
 * and progressViewClosed, and a caller supplies the counts through setFormCompletion. Views are
 * bound and themed on inflation, and the progress is filled in a posted task after layout; on a
 * configuration change the layout is inflated again into the same root and the same setup is
 * repeated. The completion object must be set before the posted calculation runs, or the
 * calculation does nothing until calculateFormCompleteness is called again.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.listeners.FormProgressViewListener;
import group.cottrell.android.forms.presentation.viewmodels.FormCompletion;
import group.cottrell.android.forms.presentation.views.FormProgressCircle;

public class FormProgressFragment extends Fragment {
    @BindView(R.id.form_progress_container)
    RelativeLayout formProgressContainer;

    @BindView(R.id.progress_view)
    FormProgressCircle progressViewCircle;

    @BindView(R.id.submit_text)
    TextView submitText;

    @BindView(R.id.completion_amount)
    TextView completionAmount;

    @BindView(R.id.submit_progress_save_button)
    Button saveButton;

    @BindView(R.id.cancel_action)
    TextView cancelAction;

    @BindView(R.id.unsaved_layout)
    ScrollView unsavedLayout;

    /**
     * Held from onAttach for theming and string lookup; calculateFormCompleteness skips the text
     * when it is null.
     */
    private Activity activity;

    private FormProgressViewListener formProgressViewListener;
    private FormCompletion formCompletion;
    private Unbinder unbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FormProgressViewListener and be an Activity; otherwise these
        // casts throw ClassCastException.
        setFormProgressViewListener((FormProgressViewListener) context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submit_progress_view, container, false);
        unbinder = ButterKnife.bind(this, view);
        progressViewCircle.setInnerCircleColor(ContextCompat.getColor(getActivity(), R.color.color_primary));
        // Uses the activity stored in onAttach, which runs before onCreateView.
        Theme.configureBackgroundDrawable(activity, formProgressContainer);
        Theme.configureTextView(getContext(), this.saveButton);
        Theme.configureForeground(this.getContext(), unsavedLayout, 235);
        Theme.configureSaveProgressCircle(activity, progressViewCircle);
        unsavedLayout.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the bound fields and click listeners; nulling unbinder keeps a second
        // onDestroyView from unbinding twice, which would throw IllegalStateException.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup) getView());
    }

    // Re-inflates the layout into the existing root so it matches the new orientation
    private View populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        if (viewGroup != null) {
            // Old children are removed so the new inflation does not sit beside them; inflate with
            // a non-null root attaches the layout and returns the root itself, so binding searches
            // the whole container.
            viewGroup.removeAllViewsInLayout();
        }
        View subview = inflater.inflate(R.layout.fragment_submit_progress_view, viewGroup);
        unbinder = ButterKnife.bind(this, subview);
        // Posted so it runs after the new views are attached and laid out, then redraws the circle
        // and recomputes the counts that the fresh views lost.
        subview.post(() -> {
                progressViewCircle.setInnerCircleColor(ContextCompat.getColor(getActivity(), R.color.color_primary));
                Theme.configureBackgroundDrawable(activity, formProgressContainer);
                Theme.configureTextView(getContext(), this.saveButton);
                Theme.configureForeground(this.getContext(), unsavedLayout, 235);
                Theme.configureSaveProgressCircle(activity, progressViewCircle);
                unsavedLayout.setVisibility(View.VISIBLE);
                progressViewCircle.invalidate();
                calculateFormCompleteness();
            });
        return subview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted so the circle is drawn and filled once layout has finished.
        getView().post(() ->{
            progressViewCircle.invalidate();
            calculateFormCompleteness();
        });
    }

    @OnClick(R.id.cancel_action)
    public void closeView() {
        formProgressViewListener.progressViewClosed();
    }

    public void setFormProgressViewListener(FormProgressViewListener formProgressViewListener) {
        this.formProgressViewListener = formProgressViewListener;
    }

    public void calculateFormCompleteness() {
        // Example: 3 of 12 questions gives 3 / 12 × 100 = 25.0, so the circle is set to 25 and the
        // text reads 3, the of-string, then 12; the int cast drops any fraction, so 2 of 3 gives
        // 66. With zero total questions the division yields NaN or Infinity, which cast to 0 or
        // Integer.MAX_VALUE.
        if(formCompletion != null) {
            double numberOfQuestion = formCompletion.getTotalQuestions();
            double questionsCompleted = formCompletion.getQuestionsCompleted();
            double formCompleteness = (questionsCompleted / numberOfQuestion) * 100;
            progressViewCircle.setProgress((int) formCompleteness);
            if (activity != null) {
                completionAmount.setText(
                        (int) questionsCompleted + activity.getString(R.string.form_progress_view_of) + (int) numberOfQuestion
                );
            }
        }
    }

    @OnClick(R.id.submit_progress_save_button)
    public void submitForm() {
        formProgressViewListener.submitForm();
    }

    public void setFormCompletion(FormCompletion formCompletion) {
        this.formCompletion = formCompletion;
    }
}
