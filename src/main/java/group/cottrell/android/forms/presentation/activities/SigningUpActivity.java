/*
 * Runs a two-step server sequence while the user waits: a sign-up request, then, once that
 * succeeds, an assignment check. Each step dismisses the previous progress dialog, shows a new
 * one, registers a receiver for that task's category and queues the task through ServerConnector.
 * The receivers turn the task's result broadcast into a call on the activity, which starts the
 * next step or shows a dialog offering retry or giving up. The back button is ignored, so leaving
 * goes through those dialogs' buttons.
 */
package group.cottrell.android.forms.presentation.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.net.CheckAssignmentTask;
import group.cottrell.android.forms.net.RequestSignUpTask;
import group.cottrell.android.forms.net.ServerConnector;
import group.cottrell.android.forms.util.Utils;

/**
 * Display the progress of the signing up action that talks to the server.
 */

public class SigningUpActivity extends Activity {
    /**
     * Filled from FormsApplication in onCreate and never read back by this class.
     */
    @BindView(R.id.email) EditText emailText;
    @BindView(R.id.organization_name) EditText orgNameText;

    /**
     * The single progress dialog for the current step; each step replaces it.
     */
    private ProgressDialog dialog;
    /**
     * The last receiver registered, kept so onDestroy can unregister it even when its task never
     * broadcast a result.
     */
    private BroadcastReceiver receiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.signing_up_activity_title);
        setContentView(R.layout.signing_up);
        ButterKnife.bind(this);

        emailText.setText(FormsApplication.getEmailAddress());
        orgNameText.setText(FormsApplication.getOrgName());

        // The request starts on creation, so each new instance of the activity sends another
        // sign-up.
        sendSignUpRequest();
    }

    /**
     * Skipping super.onBackPressed keeps back from closing the activity during either step.
     */
    @Override public void onBackPressed() {
        // Back is disabled while signing up.
    }

    private void sendSignUpRequest() {
        // Also reached from the retry button, so any dialog left from a previous attempt is
        // cleared before the new one appears.
        dismissDialogIfVisible();

        CharSequence message = getText(R.string.signing_up_sign_up_progress_message);
        dialog = BaseActivity.showProgressDialog(this, "", message, true, false);

        // The receiver is registered before the task is queued, so a result sent as soon as the
        // task runs is still received.
        SendReceiver sendReceiver = new SendReceiver(this);
        sendReceiver.register();
        // Overwriting is enough here: on every path into this method the earlier receiver has
        // already unregistered itself on its final broadcast.
        receiver = sendReceiver;

        ServerConnector.queueTask(this, new RequestSignUpTask());
    }

    private void sendAssignmentCheck() {
        dismissDialogIfVisible();

        CharSequence message = getText(R.string.signing_up_check_progress_message);
        dialog = BaseActivity.showProgressDialog(this, "", message, true, false);

        UpdateReceiver updateReceiver = new UpdateReceiver(this);
        updateReceiver.register();
        receiver = updateReceiver;

        ServerConnector.queueTask(this, new CheckAssignmentTask());
    }

    private void signUpSucceeded() {
        dismissDialogIfVisible();
        // Moves straight on to step two; sendAssignmentCheck dismisses again and shows its own
        // dialog.
        sendAssignmentCheck();
    }

    private void signUpFailedWithBadEmail() {
        // Reached for both the invalid-email and the too-short-email results.
        failWithErrorDialog(R.string.signing_up_bad_email_title, R.string.signing_up_bad_email_message);
    }

    private void signUpFailedWithEmailTaken() {
        failWithErrorDialog(R.string.signing_up_email_taken_title, R.string.signing_up_email_taken_message);
    }

    private void signUpFailedWithMissingOrg() {
        failWithErrorDialog(R.string.signing_up_org_missing_title, R.string.signing_up_org_missing_message);
    }

    /**
     * Unlike signUpFailed this offers no retry: its single button sets the state to NOT_ASSIGNED
     * and finishes.
     */
    private void failWithErrorDialog(@StringRes int title, @StringRes int message) {
        dismissDialogIfVisible();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(R.string.signing_up_error_button,
                                             (dialogInterface, button) -> {
                                                 FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
                                                 finish();
                                             });

        alertDialogBuilder.show();
    }

    /**
     * Generic sign-up failure: retry repeats the whole sign-up step with a new dialog and
     * receiver, while abandon sets NOT_ASSIGNED and finishes.
     */
    private void signUpFailed() {
        dismissDialogIfVisible();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.signing_up_failed_title);
        alertDialogBuilder.setMessage(R.string.signing_up_failed_message);

        alertDialogBuilder.setPositiveButton(R.string.signing_up_failed_retry,
                                             (dialogInterface, button) -> sendSignUpRequest());

        alertDialogBuilder.setNegativeButton(R.string.signing_up_failed_abandon,
                                             (dialogInterface, button) -> {
                                                 FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
                                                 finish();
                                             });

        // The result broadcast can arrive after the activity has begun finishing; the dialog is
        // then skipped.
        if (!isFinishing())
            alertDialogBuilder.show();
    }

    /**
     * Retry repeats only the assignment check, not the sign-up; abandon calls
     * FormsApplication.shutdown instead of returning to NOT_ASSIGNED.
     */
    private void assignmentCheckFailed() {
        dismissDialogIfVisible();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.signing_up_failed_title);
        alertDialogBuilder.setMessage(R.string.signing_up_failed_message);

        alertDialogBuilder.setPositiveButton(R.string.signing_up_failed_retry,
                                             (dialogInterface, button) -> sendAssignmentCheck());

        alertDialogBuilder.setNegativeButton(R.string.signing_up_failed_abandon,
                                             (dialogInterface, button) -> FormsApplication.shutdown());

        if (!isFinishing())
            alertDialogBuilder.show();
    }

    private void dismissDialogIfVisible() {
        BaseActivity.dismissDialog(dialog, "SigningUpActivity", "dismissDialogIfVisible");
        dialog = null;
    }

    @Override protected void onDestroy() {
        BaseActivity.dismissDialog(dialog, "SigningUpActivity", "onDestroy");
        // Covers the case where the current task never reported a result, so its receiver is still
        // registered.
        BaseActivity.safelyUnregisterReceiver(this, receiver);
        super.onDestroy();
    }

    @Override protected void onPause() {
        BaseActivity.dismissDialog(dialog, "SigningUpActivity", "onDestroy");
        super.onPause();
    }

    /**
     * One-shot handler for RequestSignUpTask results: TASK_STARTED is ignored, and any other
     * action unregisters the receiver before dispatching, so each attempt yields at most one
     * result callback. For example, EMAIL_TAKEN leads to signUpFailedWithEmailTaken, whose button
     * sets NOT_ASSIGNED and finishes.
     */
    class SendReceiver extends BroadcastReceiver {
        private SigningUpActivity activity;

        SendReceiver(SigningUpActivity activity) {
            this.activity = activity;
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"group.cottrell.android.forms.ACTION_TASK_STARTED".equals(action)) {
                BaseActivity.safelyUnregisterReceiver(activity, this);

                if ("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                    activity.signUpSucceeded();

                } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID".equals(action)) {
                    activity.signUpFailedWithBadEmail();

                } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT".equals(action)) {
                    activity.signUpFailedWithBadEmail();

                } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN".equals(action)) {
                    activity.signUpFailedWithEmailTaken();

                } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING".equals(action)) {
                    activity.signUpFailedWithMissingOrg();

                } else {
                    // Every other action in the filter was matched above, so only plain
                    // TASK_FAILED should reach here; the assertion checks this before treating it
                    // as a generic failure.
                    Utils.assertTrue("group.cottrell.android.forms.ACTION_TASK_FAILED".equals(action));
                    activity.signUpFailed();
                }
            }
        }

        /**
         * The filter lists TASK_STARTED and every action the dispatch checks, under the sign-up
         * category.
         */
        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("group.cottrell.android.forms.CATEGORY_REQUEST_SIGN_UP");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_STARTED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING");

            activity.registerReceiver(this, filter);
        }
    }

    /**
     * Same one-shot pattern for CheckAssignmentTask; on success it only unregisters and calls
     * nothing on the activity, and anything else must be TASK_FAILED and goes to
     * assignmentCheckFailed.
     */
    class UpdateReceiver extends BroadcastReceiver {
        private SigningUpActivity activity;

        UpdateReceiver(SigningUpActivity activity) {
            this.activity = activity;
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"group.cottrell.android.forms.ACTION_TASK_STARTED".equals(action)) {
                BaseActivity.safelyUnregisterReceiver(activity, this);

                if (!"group.cottrell.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                    Utils.assertTrue("group.cottrell.android.forms.ACTION_TASK_FAILED".equals(action));
                    activity.assignmentCheckFailed();
                }
            }
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("group.cottrell.android.forms.CATEGORY_ASSIGNMENT_CHECK");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_STARTED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED");

            activity.registerReceiver(this, filter);
        }
    }
}
