package group.cottrell.android.forms.presentation.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.controllers.QuestionController;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.listeners.ControllersAddedListener;
import group.cottrell.android.forms.presentation.listeners.FormStatusChangedListener;
import group.cottrell.android.forms.presentation.listeners.OnFormCompletedListener;
import group.cottrell.android.forms.presentation.listeners.OnFormValidationListener;
import group.cottrell.android.forms.presentation.viewmodels.FormCompletion;
import group.cottrell.android.forms.presentation.views.FormScrollView;
import group.cottrell.android.forms.presentation.views.StackedFormsLayout;
import group.cottrell.android.forms.util.Utils;

import java.util.Vector;

/**
 * Displays the questions in a form letting the user enter answers.
 */
public class FormsFragment extends QuestionsFragment
        implements AnswerListener,
                   OnFormValidationListener,
                   FormStatusChangedListener {

    /**
     * Intent extra key. When present, indicates the activity should instantiate a fragment
     * with the associated form.  The value of the key is the SQL Key of the form.
     */
    public static final String INTENT_EXTRA_FORM_SQL_KEY =
            "group.cottrell.android.forms.presentation.activities.FormCompletionActivity"
                    + ".formSqlKey";

    /**
     * The total number of questions to load in one shot before the app shows
     * a progress dialog to load the questions one by one.
     */
    private final static int TOO_MANY_ANSWERS_TO_ADD_IMMEDIATELY = 25;

    /** The time in millis before an updated validation message will be shown. */
    private final static long VALIDATION_UPDATE_DELAY_MILLIS = 40;

    /** The task responsible for adding the views and controller to the activity. */
    private AddQuestionsTask addQuestionsTask;

    /** The submission being filled out in this fragment. */
    private Submission submission;
    /**
     * Used only to delay validation refreshes.
     */
    private Handler handler;
    /**
     * The view containing the entire fragment.
     */
    private View containerView;

    private OnFormCompletedListener onFormCompletedListener;
    private ControllersAddedListener controllersAddedListener;

    /** True if validation is occurring. */
    private boolean validating;
    /** True if validation update has been queued. */
    private boolean validationUpdateQueued;
    /** A copy of the bundle passed into the fragment at creation time. */
    private Bundle savedBundle;
    private ImageView logoImage;
    private FormCompletionActivity activity;

    @BindView(R.id.form_padding) LinearLayout formPadding;

    @BindView(R.id.submit) FloatingActionButton submit;

    @BindView(R.id.card_view) CardView cardView;

    @BindView(R.id.footer_logo) ImageView footerLogo;

    @BindView(R.id.fragment_layout) FrameLayout fragmentLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // Passed to each controller's createView; it is null on first creation.
        savedBundle = savedInstanceState;

        // first try to get the active submission
        Submission activeSubmission = FormStore.getInstance().getActiveSubmission();
        // An active submission in FormStore takes priority over the intent key. A recreated
        // fragment therefore resumes the same submission instead of building a new one.
        if (activeSubmission != null) {
            submission = activeSubmission;
        } else if (!parseIntentData()) {
            // With no submission there is nothing to show, so the activity is closed and return
            // skips the assertion.
            getActivity().finish();
            return;
        }

        Utils.assertTrue(submission != null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Assumes the host is a FormCompletionActivity; any other host throws ClassCastException
        // here.
        setOnFormCompletedListener((FormCompletionActivity) context);
        setControllersAddedListener((FormCompletionActivity) context);
        ((FormCompletionActivity) context).setValidationListener(this);
        ((FormCompletionActivity) context).addFormStatusChangedListener(this);

        // onCreateView uses this for card sizing, which is safe because onAttach runs before
        // onCreateView.
        activity = (FormCompletionActivity) context;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // here's where we create the form layout
        View view = inflater.inflate(R.layout.fragment_forms, container, false);
        ButterKnife.bind(this, view);

        // On phones the card fills the screen with no elevation or background. On tablets in
        // portrait, the width comes from the screen width; in landscape it is a fixed 800dp.
        if (!Utils.isTablet(getContext())) {
            final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cardView.setLayoutParams(lp);
            cardView.setCardElevation(0);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
        } else if (Utils.isTabletAndPortrait(getContext())) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    getCardWidth(100, activity), ViewGroup.LayoutParams.MATCH_PARENT);
            cardView.setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Utils.dpToPx(800, activity), ViewGroup.LayoutParams.MATCH_PARENT);
            cardView.setLayoutParams(lp);
        }

        containerView = view.findViewById(R.id.FormCompletionContainerView);

        logoImage = (ImageView) view.findViewById(R.id.FormCompletionLogo);
        // These belong to QuestionsFragment. They must be set before onStart, which focuses the
        // marker view.
        topOfQuestionsMarkerView = view.findViewById(R.id.TopOfFormMarkerView);
        scrollView = (FormScrollView) view.findViewById(R.id.FormCompletionScrollView);

        return view;
    }

    private void configureSubmitButton() {
        submit.setImageDrawable(
                new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_check)
                        .colorRes(android.R.color.white)
                        .sizeDp(18));

        submit.setOnClickListener(v -> formProgressSubmissionDialog());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // addQuestions calls getView(), which only returns the view once onCreateView has
        // finished.
        addQuestions();
        configureSubmitButton();
        updateTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Large forms only build the task in addQuestions, and it starts here. The PENDING check
        // stops a later onResume from calling execute again, because AsyncTask throws
        // IllegalStateException on a second execute.
        if (addQuestionsTask != null && addQuestionsTask.getStatus() == AsyncTask.Status.PENDING) {
            addQuestionsTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // The task is cancelled and the field set to null before anything else is torn down.
        // doInBackground, onProgressUpdate and onPostExecute all check the field and stop changing
        // views once it is null.
        if (addQuestionsTask != null) {
            addQuestionsTask.cancel(true);
            addQuestionsTask = null;
        }
        super.onDestroy();

        if (controllers != null) {
            // Removing the listeners stops answers that live past this fragment from calling back
            // into it. Setting controllers to null makes any queued answerChanged runnable return
            // early.
            synchronized (controllers) {
                for (QuestionController c : controllers) {
                    c.getAnswer().removeListener(this);
                    c.destroy();
                }
            }
        }
        controllers = null;
        submission = null;
    }

    /**
     * A listener that is called when a question's Answer is modified.
     */
    @Override
    public void answerChanged(Answer answer) {
        // Answers may change off the UI thread, so view updates are queued onto it. The null check
        // covers runnables that run after onDestroy.
        BaseActivity.queueOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (controllers == null) { return; }

                calculateFormCompleteness();

                // update the visibility of all questions
                for (QuestionController c : controllers) {
                    c.updateAppearance();
                }

                // While validating, refreshes are batched so that at most one is pending. A burst
                // of changes gives one update VALIDATION_UPDATE_DELAY_MILLIS (40 ms) after the
                // first change. If postDelayed returns false, the flag stays clear and the next
                // change tries again.
                if (validating && !validationUpdateQueued) {
                    validationUpdateQueued = handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            validationUpdateQueued = false;
                            updateValidation(false);
                        }
                    }, VALIDATION_UPDATE_DELAY_MILLIS);
                }
            }
        });
    }

    /**
     * Reads the intent and drives the activity forward.
     *
     * @return true if the data was parsed and activity is ready to go.
     */
    private boolean parseIntentData() {
        boolean parsed = false;

        // -1 marks a missing key, so a form whose key is -1 cannot be opened this way.
        long formSqlKey = getActivity().getIntent().getLongExtra(INTENT_EXTRA_FORM_SQL_KEY, -1);

        if (formSqlKey == -1) {
            FormsLog.logError(getActivity(), "FormsFragment", "parseIntentData",
                    "neither form or submission SQL key supplied");
        } else {
            try {
                // Get Submission associated with SQL key
                Form form = FormStore.getInstance().getForm(formSqlKey);
                // The new submission is stored as active, so a later onCreate picks it up instead
                // of making another.
                submission =
                        new Submission(form, getActivity(), true, null);
                FormStore.getInstance().setActiveSubmission(submission);
                parsed = true;
            } catch (Exception e) {
                FormsLog.logError(getActivity(), "FormsFragment", "parseIntentData", e);
            }
        }

        return parsed;
    }

    @Override
    public void validateForm() {
        // Once set, validating stays true, so every later answer change refreshes validation
        // messages.
        validating = true;
        updateValidation(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Updates validation messages on all of the question controllers.
     *
     * @param scrollToFirstInvalidAnswer true if the scroll view should be put into position so
     *                                   that the first invalid answer is visible
     */
    private void updateValidation(boolean scrollToFirstInvalidAnswer) {
        QuestionController firstInvalid = null;

        if (controllers != null) {
            for (QuestionController c : controllers) {
                // updateValidation runs on every controller, so all messages are refreshed. Only
                // the first controller reporting true gets focus and the scroll.
                if (c.updateValidation() && firstInvalid == null) {
                    firstInvalid = c;
                }
            }
        }

        if (scrollToFirstInvalidAnswer && firstInvalid != null) {
            // if the form does not have focus then change focus
            firstInvalid.requestViewFocus();
            scrollToQuestion(firstInvalid);
        }
    }

    /**
     * Puts all the questions into the view.  There will be either all new questions or all
     * answers present.
     * If the total number of answers is large then the answers will be put in one at a time
     * with a progress dialog.
     */
    private void addQuestions() {
        // The Vector is sized to the answer count. AddQuestionsTask fills it from a background
        // thread while the UI thread reads it.
        if (submission == null) { return; }
        int answerCount = submission.getAnswerCount();
        controllers = new Vector<>(answerCount);

        // With fewer than 25 answers, everything is built right away. With 25 or more,
        // AddQuestionsTask does the work and is started in onResume.
        if (answerCount < TOO_MANY_ANSWERS_TO_ADD_IMMEDIATELY) {
            // add controllers, views, and answer listener in one fell swoop
            LinearLayout parent = (LinearLayout) getView().findViewById(R.id.FormCompletionQuestionsView);
            for (Answer answer : submission) {
                controllers.add(answer.createController());
                parent.addView(controllers.lastElement()
                        .createView((FormTrackingActivity) getActivity(), savedBundle));
                answer.addListener(this);
            }
            calculateFormCompleteness();
            // controllersAdded fires only after every controller and view exists, in both paths.
            controllersAddedListener.controllersAdded(controllers);
            configureFormBottomSpace(formPadding);
        } else {
            addQuestionsTask = new AddQuestionsTask();
        }
    }

    /**
     * calculateFormCompleteness
     * calculates the form completeness
     */

    public void calculateFormCompleteness() {

        // Totals are summed across all answers, and one answer may count more than one question.
        // Example: 3 of 12 gives 25. If the total is 0, 0.0/0.0 is NaN and (int) NaN is 0.
        double numberOfQuestion = 0.0;
        double questionsCompleted = 0.0;

        for (QuestionController controller : controllers) {
            numberOfQuestion += controller.getAnswer().getFormCompletion().getTotalQuestions();
            questionsCompleted += controller.getAnswer().getFormCompletion().getQuestionsCompleted();
        }

        // The cast truncates, so 2 of 3 gives 66.67, shown as 66.
        double formCompleteness = (questionsCompleted / numberOfQuestion) * 100;

        ((FormCompletionActivity) getActivity()).getProgressCircle().setProgress((int) formCompleteness);
    }

    /**
     * Uses the same sums as calculateFormCompleteness, returned as whole counts for the progress
     * sheet shown on submit.
     */
    public FormCompletion getFormCompletionForForm() {
        double numberOfQuestion = 0.0;
        double questionsCompleted = 0.0;

        for (QuestionController controller : controllers) {
            numberOfQuestion += controller.getAnswer().getFormCompletion().getTotalQuestions();
            questionsCompleted += controller.getAnswer().getFormCompletion().getQuestionsCompleted();
        }

        FormCompletion completion = new FormCompletion();
        completion.setTotalQuestions((int) numberOfQuestion);
        completion.setQuestionsCompleted((int) questionsCompleted);

        return completion;
    }

    /**
     * The AddQuestionsTask adds questions and answer views to the activity while a progress
     * dialog is presented to the user.  Controllers are created in the background, views are
     * added one at a time as progress is published, and answer listeners are added in a
     * separate pass at the end.
     */
    class AddQuestionsTask extends AsyncTask<Void, Void, Void> {
        private LinearLayout parentLayout;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = showLoadProgressDialog();
            parentLayout = (LinearLayout) getView().findViewById(R.id.FormCompletionQuestionsView);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Vector<QuestionController> taskControllers = controllers;
            for (Answer answer : submission) {
                // Stops if the task was cancelled or onDestroy cleared the field.
                if (isCancelled() || addQuestionsTask == null) { break; }
                // Only controllers are built here. Each publishProgress makes the UI thread create
                // one view.
                taskControllers.add(answer.createController());

                Thread.yield();
                publishProgress();
                Thread.yield();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (!isCancelled() && addQuestionsTask != null) {
                // The child count is the index of the next view, so views go in controller order,
                // one per update. Updates that come after every view exists add nothing.
                int index = parentLayout.getChildCount();
                if (index < controllers.size()) {
                    View view = controllers.elementAt(index)
                            .createView((FormTrackingActivity) getActivity(), savedBundle);
                    parentLayout.addView(view);
                }

                dialog.setProgress(index);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled() && addQuestionsTask != null) {
                // Adds views for any controllers whose progress update did not produce one.
                // Listeners are attached only after every view exists.
                for (int i = parentLayout.getChildCount(); i < controllers.size(); i++) {
                    View view = controllers.elementAt(i).createView((FormTrackingActivity) getActivity());
                    parentLayout.addView(view);
                }

                for (Answer answer : submission) {
                    answer.addListener(FormsFragment.this);
                }

                // Clearing the field means onResume will not run the task again and onDestroy has
                // nothing to cancel.
                addQuestionsTask = null;
                calculateFormCompleteness();
                configureFormBottomSpace(formPadding);
                controllersAddedListener.controllersAdded(controllers);
            }
            // The dialog is dismissed whether or not the work above ran.
            dismissDialog();
        }

        @Override
        protected void onCancelled() {
            dismissDialog();
        }

        private void dismissDialog() {
            BaseActivity.dismissDialog(dialog, "FormsFragment.AddQuestionsTask", "dismissDialog");
            dialog = null;
        }
    }

    // progress dialog used when a large number of questions are loaded in.
    private ProgressDialog showLoadProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum is the answer count, on the same scale as the index passed in
        // onProgressUpdate. The dialog cannot be cancelled while views are being added.
        dialog.setMax(submission.getAnswerCount());
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getText(R.string.form_completion_load_progress_title));
        dialog.setMessage(getResources().getText(R.string.form_completion_load_progress_message));

        BaseActivity.showDialog(dialog, FormsFragment.class.getName(), "showLoadProgressDialog");

        return dialog;
    }

    /**
     * Sets the listener that will be called when the form has been submitted completely.
     */
    public void setOnFormCompletedListener(OnFormCompletedListener onFormCompletedListener) {
        this.onFormCompletedListener = onFormCompletedListener;
    }

    /**
     * Sets the listener that will be called when the controller list has been completely added.
     */
    public void setControllersAddedListener(ControllersAddedListener controllersAddedListener) {
        this.controllersAddedListener = controllersAddedListener;
    }

    private void formProgressSubmissionDialog() {

        if (getActivity() instanceof FormCompletionActivity) {
            ((FormCompletionActivity) getActivity()).hideKeyboard();
        }

        FormProgressFragment formProgressFragment = new FormProgressFragment();
        formProgressFragment.setFormCompletion(getFormCompletionForForm());

        // commitAllowingStateLoss still commits after state has been saved, but the added fragment
        // may be lost if the activity is restored.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.submission_progress, formProgressFragment,
                        "group.cottrell.android.forms.ui.FormCompletionTabActivity"
                                + ".FormProgressFragment")
                .commitAllowingStateLoss();
    }

    public void updateTheme() {
        Theme.configureFab(getActivity(), submit);
        Theme.configureLogo(getActivity(), footerLogo, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Matches the tablet sizing in onCreateView; phone cards keep MATCH_PARENT. The post runs
        // after the new layout params are applied, so stack positions use the new card size.
        if (Utils.isTablet(getContext())) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        Utils.dpToPx(800, getContext()), ViewGroup.LayoutParams.MATCH_PARENT);
                cardView.setLayoutParams(lp);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        getCardWidth(100, activity), ViewGroup.LayoutParams.MATCH_PARENT);
                cardView.setLayoutParams(lp);
            }

            // Re-layout back card
            cardView.post(() -> {
                StackedFormsLayout stackedFormsLayout = activity.getStackedLayout();
                if (stackedFormsLayout != null) {
                    stackedFormsLayout.getStackTransformer()
                            .setNumberOfStacked(stackedFormsLayout.getFormCount());
                    stackedFormsLayout.updateFormPositions();
                }
            });
        }
    }

    @Override
    public void formStatusModified() {

        StackedFormsLayout stackedFormsLayout = activity.getStackedLayout();

        if (scrollView != null && stackedFormsLayout != null) {
            // Scrolling is turned off whenever isFormInActive returns true for this fragment.
            scrollView.setScrollingEnabled(!stackedFormsLayout.isFormInActive(this));
        }
    }
}
