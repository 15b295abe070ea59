package group.cottrell.android.forms.presentation.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.controllers.QuestionController;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.fragments.FormsFragment;
import group.cottrell.android.forms.presentation.fragments.SubFormsFragment;
import group.cottrell.android.forms.presentation.listeners.ControllersAddedListener;
import group.cottrell.android.forms.presentation.listeners.FormProgressViewListener;
import group.cottrell.android.forms.presentation.listeners.FormStatusChangedListener;
import group.cottrell.android.forms.presentation.listeners.OnFormCompletedListener;
import group.cottrell.android.forms.presentation.listeners.OnFormValidationListener;
import group.cottrell.android.forms.presentation.listeners.OnFragmentSavedStateListener;
import group.cottrell.android.forms.presentation.listeners.OnWindowFocusChangedListener;
import group.cottrell.android.forms.presentation.tours.SubmissionTour;
import group.cottrell.android.forms.presentation.util.KeyboardUtil;
import group.cottrell.android.forms.presentation.util.SnackBarFactory;
import group.cottrell.android.forms.presentation.viewmodels.FormFragmentState;
import group.cottrell.android.forms.presentation.viewmodels.FormStateList;
import group.cottrell.android.forms.presentation.views.FormProgressCircle;
import group.cottrell.android.forms.presentation.views.StackedFormsLayout;
import group.cottrell.android.forms.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jonathanfinerty.once.Once;

/**
 * The form screen. It hosts the FormsFragment of the active submission (or of a new submission
 * of the form whose SQL key is in the intent, FormsFragment.INTENT_EXTRA_FORM_SQL_KEY), shows
 * the form's progress, and saves the submission as a draft or queues it for upload.
 *
 * In stacked mode (tablets) a repeat or sub-form opens as a SubFormsFragment card beside the
 * form, asked for by the controllers through the sub-forms broadcast.
 */
public class FormCompletionActivity extends FormTrackingActivity
        implements OnFormCompletedListener,
                   ControllersAddedListener,
                   OnFragmentSavedStateListener,
                   FormProgressViewListener {

    public static final String ACTION_SUB_FORMS =
            "group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.Broadcast";
    public static final String EXTRA_SUB_FORMS_ANSWER_PATH =
            "group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.answerPath";
    public static final String EXTRA_SUB_FORMS_ANSWER_TITLE =
            "group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.answerTitle";
    public static final String EXTRA_SUB_FORMS_VALIDATING =
            "group.cottrell.android.forms.ui.FormCompletionTabActivity.SubForms.validating";

    /** The tag FormsFragment adds the submit sheet (FormProgressFragment) under. */
    private static final String FORM_PROGRESS_FRAGMENT_TAG =
            "group.cottrell.android.forms.ui.FormCompletionTabActivity.FormProgressFragment";
    private static final String FORMS_FRAGMENT_TAG =
            "group.cottrell.android.forms.presentation.activities.FormCompletionActivity.FormsFragment";
    private static final String SAVED_SUB_FORMS =
            "group.cottrell.android.forms.presentation.activities.FormCompletionActivity.subForms";


    private Toolbar toolbar;
    private FormProgressCircle progressCircle;
    private StackedFormsLayout stackedFormsLayout;
    private ImageView keyboardClose;
    private View coordinator;
    private boolean stackedMode;

    private OnFormValidationListener validationListener;
    private final List<FormStatusChangedListener> formStatusChangedListeners = new ArrayList<>();
    private final List<OnWindowFocusChangedListener> windowFocusChangedListeners = new ArrayList<>();
    /** Open sub-form cards, bottom to top. */
    private final List<SubForm> subForms = new ArrayList<>();

    private final BroadcastReceiver subFormsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addSubForm(intent.getStringExtra(EXTRA_SUB_FORMS_ANSWER_PATH),
                    intent.getStringExtra(EXTRA_SUB_FORMS_ANSWER_TITLE),
                    intent.getBooleanExtra(EXTRA_SUB_FORMS_VALIDATING, false),
                    null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_completion_activity);

        coordinator = findViewById(R.id.coordinator);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressCircle = (FormProgressCircle) findViewById(R.id.form_progress_circle);
        stackedFormsLayout = (StackedFormsLayout) findViewById(R.id.stacked_forms_layout);
        keyboardClose = (ImageView) findViewById(R.id.keyboard_close);
        setToolbar(toolbar);

        keyboardClose.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_keyboard_close)
                .colorRes(android.R.color.darker_gray).sizeDp(24));
        keyboardClose.setOnClickListener(v -> hideKeyboard());

        stackedMode = Utils.isStackedMode(this);
        View formContainer = findViewById(R.id.form_container);
        if (stackedMode) {
            // A card is as wide as its form, so the transformer can centre and overlap the cards.
            formContainer.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Only this app's own controllers send the sub-forms broadcast, so the receiver is not
        // exported where Android has the flag for it (13 and up).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(subFormsReceiver, new IntentFilter(ACTION_SUB_FORMS), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(subFormsReceiver, new IntentFilter(ACTION_SUB_FORMS));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // Committed now, so FormsFragment.onCreate runs here: when it finds no submission it
            // finishes this activity before any view of it is made.
            fragmentManager.beginTransaction()
                    .add(R.id.form_container, new FormsFragment(), FORMS_FRAGMENT_TAG)
                    .commitNow();
            if (isFinishing()) {
                return;
            }
        } else {
            // The form fragment comes back in its container. Sub-form cards are views made here, so
            // their restored fragments are dropped and the cards rebuilt from the saved list.
            FragmentTransaction dropSubForms = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof SubFormsFragment) {
                    forgetListeners(fragment);
                    dropSubForms.remove(fragment);
                }
            }
            dropSubForms.commitNow();
            FormStateList saved = savedInstanceState.getParcelable(SAVED_SUB_FORMS);
            if (saved != null) {
                for (FormFragmentState state : saved.getFormFragmentStates()) {
                    addSubForm(state.getAnswerKey(), state.getTitle(),
                            Boolean.TRUE.equals(state.getValidating()), state.getQuestionToMakeVisible());
                }
            }
        }

        if (stackedMode) {
            stackedFormsLayout.post(stackedFormsLayout::updateFormPositions);
        }
        showFormTitle();
        updateTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardUtil.registerFormKeyboardIconObserver(this);
    }

    @Override
    protected void onDestroy() {
        BaseActivity.safelyUnregisterReceiver(this, subFormsReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fragments save first; they report their top question through onSavedState.
        super.onSaveInstanceState(outState);
        FormStateList list = new FormStateList();
        for (SubForm subForm : subForms) {
            list.getFormFragmentStates().add(subForm.state);
        }
        outState.putParcelable(SAVED_SUB_FORMS, list);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (OnWindowFocusChangedListener listener : new ArrayList<>(windowFocusChangedListeners)) {
            listener.onWindowFocusChanged(hasFocus);
        }
    }

    void updateTheme() {
        Theme.configureProgressCircle(this, progressCircle);
        Theme.configureImageView(this, keyboardClose);
    }

    // Toolbar ---------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.form_validate, Menu.NONE, R.string.ui_act_form_validate)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.form_save_draft, Menu.NONE, R.string.ui_act_form_save_draft)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.form_validate:
                if (validationListener != null) {
                    validationListener.validateForm();
                }
                return true;
            case R.id.form_save_draft:
                saveDraft();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back (and Up) closes the submit sheet, then the top sub-form card, and then asks whether to
     * keep the answers as a draft before leaving the form.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag(FORM_PROGRESS_FRAGMENT_TAG) != null) {
            progressViewClosed();
        } else if (!subForms.isEmpty()) {
            removeSubForm(subForms.get(subForms.size() - 1).fragment);
        } else {
            confirmLeavingForm();
        }
    }

    private void confirmLeavingForm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ui_act_leave_form_title);
        builder.setMessage(R.string.ui_act_leave_form_message);
        builder.setPositiveButton(R.string.ui_act_form_save_draft, (dialog, which) -> saveDraft());
        builder.setNegativeButton(R.string.ui_act_leave_form_discard, (dialog, which) -> discardForm());
        builder.setNeutralButton(R.string.ui_act_leave_form_cancel, null);
        BaseActivity.showDialog(builder.create(), "FormCompletionActivity", "confirmLeavingForm");
    }

    // Save and submit -------------------------------------------------------------------------

    /**
     * Stores the active submission among the drafts and closes the form.
     */
    private void saveDraft() {
        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission != null) {
            try {
                FormStore.getInstance().saveSubmission(submission);
            } catch (FormException e) {
                FormsLog.logError(this, "FormCompletionActivity", "saveDraft", e);
                showMessage(R.string.ui_act_form_save_failed);
                return;
            }
        }
        FormStore.getInstance().clearActiveSubmission();
        finish();
    }

    private void discardForm() {
        FormStore.getInstance().clearActiveSubmission();
        finish();
    }

    /**
     * The submit sheet's button: a valid submission is queued for upload and the form closes; an
     * invalid one closes the sheet and shows the form's validation messages.
     */
    @Override
    public void submitForm() {
        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            finish();
            return;
        }
        if (!submission.validate()) {
            progressViewClosed();
            if (validationListener != null) {
                validationListener.validateForm();
            }
            showMessage(R.string.ui_act_form_invalid);
            return;
        }
        try {
            FormStore.getInstance().queueForUpload(submission);
        } catch (FormException e) {
            FormsLog.logError(this, "FormCompletionActivity", "submitForm", e);
            showMessage(R.string.ui_act_form_submit_failed);
            return;
        }
        FormStore.getInstance().clearActiveSubmission();
        // The submissions tour runs once this install has counted four submissions.
        Once.markDone(SubmissionTour.TAG_SUBMISSIONS_TOUR);
        FormsApplication.setFormJustSubmitted(true);
        formSubmitted();
    }

    @Override
    public void formSubmitted() {
        finish();
    }

    @Override
    public void progressViewClosed() {
        Fragment sheet = getSupportFragmentManager().findFragmentByTag(FORM_PROGRESS_FRAGMENT_TAG);
        if (sheet != null) {
            getSupportFragmentManager().beginTransaction().remove(sheet).commitAllowingStateLoss();
        }
    }

    private void showMessage(@StringRes int message) {
        SnackBarFactory.createSnackbar(this, coordinator, message).show();
    }

    // Fragment hooks ----------------------------------------------------------------------------

    @Override
    public void controllersAdded(Vector<QuestionController> controllers) {
        showFormTitle();
    }

    private void showFormTitle() {
        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission != null && submission.getForm() != null) {
            setTitle(submission.getForm().getTitle());
        }
    }

    /**
     * A fragment saving its state reports its answer path and top visible question; a sub-form
     * card scrolls back to it when rebuilt.
     */
    @Override
    public void onSavedState(String key, String value) {
        for (SubForm subForm : subForms) {
            if (subForm.state.getAnswerKey().equals(key)) {
                subForm.state.setQuestionToMakeVisible(value);
            }
        }
    }

    public void setValidationListener(OnFormValidationListener listener) {
        validationListener = listener;
    }

    public void addFormStatusChangedListener(FormStatusChangedListener listener) {
        if (!formStatusChangedListeners.contains(listener)) {
            formStatusChangedListeners.add(listener);
        }
    }

    public void notifyFormStatusChangedListeners() {
        for (FormStatusChangedListener listener : new ArrayList<>(formStatusChangedListeners)) {
            listener.formStatusModified();
        }
    }

    public void addWindowFocusChangedListener(OnWindowFocusChangedListener listener) {
        if (!windowFocusChangedListeners.contains(listener)) {
            windowFocusChangedListeners.add(listener);
        }
    }

    private void forgetListeners(Object fragment) {
        formStatusChangedListeners.remove(fragment);
        windowFocusChangedListeners.remove(fragment);
    }

    public FormProgressCircle getProgressCircle() {
        return progressCircle;
    }

    /**
     * The card stack, or null when sub-forms open in their own screen (not stacked mode).
     */
    public StackedFormsLayout getStackedLayout() {
        return stackedMode ? stackedFormsLayout : null;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        imm.hideSoftInputFromWindow(focus == null ? coordinator.getWindowToken() : focus.getWindowToken(), 0);
    }

    // Sub-form cards ----------------------------------------------------------------------------

    /**
     * Opens a card on top of the stack, unless there is no path or it is already open.
     */
    private void addSubForm(String answerPath, String title, boolean validating, String questionToMakeVisible) {
        if (answerPath == null || isFinishing()) {
            return;
        }
        for (SubForm open : subForms) {
            if (answerPath.equals(open.state.getAnswerKey())) {
                return;
            }
        }

        FormFragmentState state = new FormFragmentState(title, validating, answerPath);
        state.setQuestionToMakeVisible(questionToMakeVisible);

        Bundle arguments = new Bundle();
        arguments.putString(SubFormsFragment.BUNDLE_EXTRA_ANSWER_PATH_KEY, answerPath);
        arguments.putString(SubFormsFragment.BUNDLE_EXTRA_ANSWER_TITLE_KEY, title);
        arguments.putBoolean(SubFormsFragment.BUNDLE_EXTRA_VALIDATING_KEY, validating);
        arguments.putString(SubFormsFragment.BUNDLE_EXTRA_FIRST_VISIBLE_QUESTION_KEY, questionToMakeVisible);
        SubFormsFragment fragment = new SubFormsFragment();
        fragment.setArguments(arguments);

        FrameLayout card = new FrameLayout(this);
        card.setId(View.generateViewId());
        stackedFormsLayout.addForm(card);
        subForms.add(new SubForm(fragment, card, state));
        getSupportFragmentManager().beginTransaction()
                .add(card.getId(), fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Closes the sub-form's card and the cards opened on top of it.
     */
    public void removeSubForm(SubFormsFragment fragment) {
        int index = -1;
        for (int i = 0; i < subForms.size(); i++) {
            if (subForms.get(i).fragment == fragment) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        hideKeyboard();
        while (subForms.size() > index) {
            SubForm subForm = subForms.remove(subForms.size() - 1);
            forgetListeners(subForm.fragment);
            getSupportFragmentManager().beginTransaction()
                    .remove(subForm.fragment)
                    .commitAllowingStateLoss();
            stackedFormsLayout.removeForm(subForm.card);
        }
        notifyFormStatusChangedListeners();
    }

    private static final class SubForm {
        final SubFormsFragment fragment;
        final View card;
        final FormFragmentState state;

        SubForm(SubFormsFragment fragment, View card, FormFragmentState state) {
            this.fragment = fragment;
            this.card = card;
            this.state = state;
        }
    }
}
