/*
 * Shows the child answers of one repeatable-section node as a stack of question views inside a
 * card. onAttach stores the host activity and registers for form-status and stack-shift callbacks,
 * then onCreate reads the answer path from the arguments, resolves it against the active
 * submission and copies the node's children into answers, finishing the activity if any step
 * fails. onCreateView binds the layout and hands its scroll view and top marker to inherited
 * fields, and onViewCreated builds one controller and view per answer, registering this fragment
 * on each answer. Answer changes refresh every controller on the UI thread, and onDestroyView
 * unregisters those answer listeners and destroys the controllers.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.controllers.QuestionController;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.PathResolver;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.listeners.FormStatusChangedListener;
import group.cottrell.android.forms.presentation.listeners.ShiftValueListener;
import group.cottrell.android.forms.presentation.views.FormScrollView;
import group.cottrell.android.forms.presentation.views.StackTransformer;
import group.cottrell.android.forms.presentation.views.StackedFormsLayout;
import group.cottrell.android.forms.util.Utils;

import java.util.Vector;

/**
 * Subforms for repeatable sections.
 */
public class SubFormsFragment extends QuestionsFragment implements AnswerListener, FormStatusChangedListener, ShiftValueListener {

    /**
     * Argument keys: the answer path is required, the title is optional, validating defaults to
     * false when absent, and the last names the question to scroll to once the views are built.
     */
    public static final String
            BUNDLE_EXTRA_ANSWER_PATH_KEY = "group.cottrell.android.forms.ui.SubFormsFragment.answerPath",
            BUNDLE_EXTRA_ANSWER_TITLE_KEY = "group.cottrell.android.forms.ui.SubFormsFragment.answerTitle",
            BUNDLE_EXTRA_VALIDATING_KEY = "group.cottrell.android.forms.ui.SubFormsFragment.validating",
            BUNDLE_EXTRA_FIRST_VISIBLE_QUESTION_KEY = "group.cottrell.android.forms.ui.SubFormsFragment.questionVisibleTitle";

    @BindView(R.id.RepeatQuestionsView)
    LinearLayout repeatQuestionsView;

    @BindView(R.id.TopOfRepeatMarkerView)
    RelativeLayout topOfRepeatMarkerView;

    @BindView(R.id.RepeatQuestionsScrollView)
    FormScrollView repeatQuestionsScrollView;

    @BindView(R.id.RepeatQuestionsContainerView)
    RelativeLayout repeatQuestionsContainerView;

    @BindView(R.id.fragment_layout)
    FrameLayout fragmentLayout;

    @BindView(R.id.card_view)
    CardView cardView;

    @BindView(R.id.footer_logo)
    ImageView footerLogo;


    /**
     * Children of the resolved node in child order; non-null and non-empty after a successful
     * parse, and controllers are built in this same order.
     */
    private Answer[] answers;

    private String title;

    private View containerView;

    /**
     * When true, validation is refreshed right after the views are built and again after every
     * answer change, so errors show at once instead of waiting for user edits.
     */
    private boolean validating;

    /**
     * Set in onAttach from the attaching context; setupValueListener, formStatusModified and
     * result all read it, so they depend on onAttach having run first.
     */
    FormCompletionActivity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored in an inherited field before parsing; addQuestions later uses it through
        // scrollToPreviouslyVisibleQuestion to restore the scroll position.
        questionToMakeVisible = getArguments().getString(SubFormsFragment.BUNDLE_EXTRA_FIRST_VISIBLE_QUESTION_KEY);

        // A false result means the path, submission or answers were missing, so the host activity
        // is asked to finish rather than show an empty sub-form.
        if (!parseIntentData()) {
            getActivity().finish();
        } else {
            Utils.assertTrue(answers != null && answers.length > 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_forms, container, false);
        ButterKnife.bind(this, view);
        // The base class works through scrollView and topOfQuestionsMarkerView, so this layout's
        // views must be assigned before any inherited scrolling code runs.
        scrollView = repeatQuestionsScrollView;
        topOfQuestionsMarkerView = topOfRepeatMarkerView;
        containerView = repeatQuestionsContainerView;
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((FormCompletionActivity) context).addFormStatusChangedListener(this);
        activity = (FormCompletionActivity) context;
        // Does nothing if the stacked layout is not ready yet; activityWindowFocusChanged calls it
        // again later.
        setupValueListener();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Theme.configureLogo(getActivity(), footerLogo, false);
        addQuestions();
        // Runs after addQuestions so formStatusModified sees an assigned scrollView and can set
        // scrolling for this form's current position in the stack.
        activity.notifyFormStatusChangedListeners();
    }

    private void addQuestions() {

        // answers stays null when parsing failed, leaving the view empty while the activity
        // finishes.
        if (answers == null) {
            return;
        }

        // lastElement is always the controller just added, so each view is appended to
        // repeatQuestionsView in the same order as answers.
        controllers = new Vector<>(answers.length);
        for (Answer a : answers) {
            controllers.add(a.createController());
            repeatQuestionsView.addView(controllers.lastElement().createView((FormTrackingActivity) getActivity()));
            // Lets answerChanged fire for edits to any answer in this section; onDestroyView
            // removes these listeners through each controller's answer.
            a.addListener(this);
        }

        //scroll to the previously visible question
        scrollToPreviouslyVisibleQuestion();

        // Validate any questions as needed
        if (controllers != null && validating) {
            for (QuestionController c : controllers) {
                c.updateValidation();
            }
        }
    }


    /**
     * Returns true only when the path argument exists, there is an active submission, the path
     * resolves to a node with children, and every child casts to Answer; each failure logs its
     * reason. Example: a node with three children yields answers of length 3.
     */
    private boolean parseIntentData() {
        answerPath = getArguments().getString(SubFormsFragment.BUNDLE_EXTRA_ANSWER_PATH_KEY);

        boolean result;
        if (answerPath == null) {
            FormsLog.logError(getActivity(), "SubFormsFragment", "parseIntentData", "missing answer path");
            result = false;
        } else {

            Submission submission = FormStore.getInstance().getActiveSubmission();

            if (submission == null) {
                FormsLog.logError(getActivity(), "SubFormsFragment", "parseIntentData", "no active submission");
                result = false;
            } else {

                DataModelNode node = PathResolver.resolve(submission, answerPath);
                if (node != null && node.childCount() != 0) {

                    // Pull out the answers for our use.
                    try {
                        // A child that is not an Answer throws ClassCastException, which is caught
                        // below and ends parsing with false.
                        answers = new Answer[node.childCount()];
                        for (int i = 0; i < answers.length; i++) {
                            answers[i] = (Answer) node.getChild(i);
                        }
                    } catch (Exception e) {
                        FormsLog.logError(getActivity(), "SubFormsFragment", "parseIntentData", e);
                        return false;
                    }

                    title = getArguments().getString(SubFormsFragment.BUNDLE_EXTRA_ANSWER_TITLE_KEY);

                    validating = getArguments().getBoolean(BUNDLE_EXTRA_VALIDATING_KEY, false);

                    result = true;
                } else {
                    FormsLog.logError(getActivity(), "SubFormsFragment", "parseIntentData", "no answers at path " + answerPath);
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public void answerChanged(final Answer answer) {
        // The refresh is posted to the UI thread so view updates happen there; every controller is
        // refreshed, not only the one for the changed answer.
        BaseActivity.queueOnUiThread(() -> {
            if (controllers != null) {
                for (QuestionController c : controllers) {
                    c.updateAppearance();

                    if (validating) {
                        c.updateValidation();
                    }
                }
            }
        });
    }

    @Override
    public void formStatusModified() {
        StackedFormsLayout stackedFormsLayout = activity.getStackedLayout();
        // Skipped before the views exist or when the activity has no stacked layout; otherwise
        // scrolling is turned off while the stack reports this form as inactive.
        if (scrollView != null && stackedFormsLayout != null) {
            scrollView.setScrollingEnabled(!stackedFormsLayout.isFormInActive(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // Only landscape changes the card, fixing it at 800 dp wide and full height;
                // tablet portrait width is set by result instead.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dpToPx(800, getContext()), LinearLayout.LayoutParams.MATCH_PARENT);
                cardView.setLayoutParams(lp);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            default:
        }
    }


    public void setupValueListener() {
        if (activity != null && activity.getStackedLayout() != null) {
            StackTransformer stackTransformer = activity.getStackedLayout().getStackTransformer();
            stackTransformer.addValueListener(this);
        }
    }

    /**
     * Bound to the close button; asks the activity to take this fragment off its stack of
     * sub-forms.
     */
    @OnClick(R.id.sub_forms_close_button)
    public void closeForm() {
        ((FormCompletionActivity) getActivity()).removeSubForm(this);
    }

    @Override
    public void result(int value) {
        // value comes from the stack transformer; only on a tablet in portrait is the card width
        // recomputed from it through getCardWidth.
        if (Utils.isTabletAndPortrait(activity)) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getCardWidth(value, activity), LinearLayout.LayoutParams.MATCH_PARENT);
            cardView.setLayoutParams(lp);
        }
    }

    @Override
    public void activityWindowFocusChanged(boolean hasFocus) {
        setupValueListener();
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached before each controller is destroyed so later answer changes no
        // longer reach this fragment, then the base teardown runs.
        if (controllers != null) {
            for (QuestionController c : controllers) {
                c.getAnswer().removeListener(this);
                c.destroy();
            }
        }
        super.onDestroyView();
    }
}
