/*
 * Runs the waiting screen between asking the server for a device assignment and that assignment
 * being granted or cancelled. On creation it reads the application state. REQUEST_ASSIGNMENT sends
 * a request, ASSIGNMENT_PENDING queues a check, and any other state hits an assertion. Every
 * server action follows one pattern: register a short-lived BroadcastReceiver for that task's
 * category, disable both buttons, show a progress text, then queue the task through
 * ServerConnector. The receiver unregisters itself on the first result that is not a start notice,
 * reports the outcome, re-enables the buttons and clears the text. A repeating Handler runnable
 * and push broadcasts both trigger fresh checks while the screen lives.
 */
package group.cottrell.android.forms.presentation.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.net.CancelAssignmentTask;
import group.cottrell.android.forms.net.CheckAssignmentTask;
import group.cottrell.android.forms.net.RequestAssignmentTask;
import group.cottrell.android.forms.net.ServerConnector;
import group.cottrell.android.forms.util.Utils;

@SuppressWarnings("WeakerAccess")
public class AssignmentPendingActivity extends BaseCompatActivity {
    /**
     * 1000 * 20 = 20000 ms, so the pending assignment is checked again every 20 seconds.
     */
    private static final int POLLING_TIME_MS = 1000 * 20;

    /**
     * Created in checkAssignmentPolling and kept so onDestroy can remove the pending callback;
     * otherwise the runnable would keep re-posting itself.
     */
    private Runnable pollingRunnable;
    private Handler pollingHandler;

    /**
     * The field name does not match the id: it is bound to R.id.update, opens the browser sign-in
     * page when clicked, and is hidden on white-label builds.
     */
    @BindView(R.id.update)
    Button adminSignInButton;

    @BindView(R.id.cancel)
    Button cancelButton;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.info)
    TextView info;

    @BindView(R.id.info_text)
    TextView infoText;

    @BindView(R.id.logo)
    ImageView logo;

    /**
     * Non-null only between onResume and onPause, so push broadcasts reach this screen only while
     * it is in the foreground.
     */
    private PushNotificationReceiver pushReceiver;

    static {
        // Turns on AppCompat support for vector drawables referenced from resources. Being static,
        // it runs once when the class loads, before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.assignment_pending_activity_title);
        setContentView(R.layout.material_assignment_pending);
        ButterKnife.bind(this);
        setToolbar(toolbar);
        setToolbarBackButtonColorResource(R.color.colorPrimary, this);
        configureButtons();
        // The first server task starts right away; the polling loop set up next adds further
        // checks after each delay.
        runInitialServerTask();
        checkAssignmentPolling();
        if (FormsApplication.IS_WHITELABEL_BUILD) {
            adminSignInButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        if (pushReceiver != null) {
            // The receiver is nulled after unregistering because onResume registers a new one only
            // when the field is null.
            pushReceiver.unregister();
            pushReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pushReceiver == null) {
            pushReceiver = new PushNotificationReceiver(this);
            pushReceiver.register();
        }
    }

    @Override
    public void onBackPressed() {
        // Both buttons are disabled while a task is in flight, so back is ignored then. Otherwise
        // it shuts down the whole application rather than returning to the previous screen.
        if (cancelButton.isEnabled()) {
            FormsApplication.shutdown();
        }
    }

    void pushNotificationReceived() {
        // Push broadcasts trigger a check only while the state is still ASSIGNMENT_PENDING and are
        // ignored in any other state.
        if (FormsApplication.getState() == ApplicationState.ASSIGNMENT_PENDING) {
            updatePendingAssignment();
        }
    }

    private void checkAssignmentPolling() {
        pollingHandler = new Handler();
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                updatePendingAssignment();
                // The runnable re-posts itself after each check, giving a repeating 20-second loop
                // until onDestroy removes it.
                pollingHandler.postDelayed(this, POLLING_TIME_MS);
            }
        };
        // The first poll is delayed rather than immediate, because runInitialServerTask has just
        // run its own task.
        pollingHandler.postDelayed(pollingRunnable, POLLING_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void openSignInBrowserWindow() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.formsvendor.example/users/login"));
        startActivity(browserIntent);
    }

    private void configureButtons() {
        adminSignInButton.setOnClickListener(v -> openSignInBrowserWindow());

        cancelButton.setOnClickListener(v -> cancelPendingAssignment());
    }

    private void runInitialServerTask() {
        switch (FormsApplication.getState()) {
            case REQUEST_ASSIGNMENT:
                sendAssignmentRequest();
                break;

            case ASSIGNMENT_PENDING:
                updatePendingAssignment();
                break;
            default:
                // No state other than the two above is expected when this screen opens.
                Utils.assertError();
        }
    }

    //region Send assignment request

    private void sendAssignmentRequest() {
        // Each request gets a new receiver. Registering it before the task is queued means it is
        // already listening when the task broadcasts.
        SendReceiver receiver = new SendReceiver(this);
        receiver.register();
        disableButtons();
        infoText.setText(R.string.assignment_pending_info_sending);
        ServerConnector.queueTask(this, new RequestAssignmentTask());
    }

    private void badOrgKeyInAssignmentRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AssignmentPendingActivity.this);
        builder.setTitle(R.string.assignment_pending_dialog_bad_org_key_title);
        builder.setMessage(R.string.assignment_pending_dialog_bad_org_key_message);
        // The only button resets the state to NOT_ASSIGNED and closes this screen, so a wrong key
        // is not retried.
        builder.setPositiveButton(R.string.assignment_pending_dialog_bad_org_key_button, (dialog, which) -> {
            FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
            finish();
        });
        BaseActivity.showDialog(builder.create(), "AssignmentPendingActivity", "sendAssignmentRequest");
    }

    private void sendingAssignmentRequestFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AssignmentPendingActivity.this);
        builder.setTitle(R.string.assignment_pending_dialog_send_failed_title);
        builder.setMessage(R.string.assignment_pending_dialog_send_failed_message);
        builder.setPositiveButton(R.string.assignment_pending_dialog_send_failed_retry,
                (dialog, which) -> sendAssignmentRequest());
        builder.setNegativeButton(R.string.assignment_pending_dialog_send_failed_abandon, (dialog, which) -> {
            FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
            finish();
        });
        BaseActivity.showDialog(builder.create(), AssignmentPendingActivity.class.getName(), "sendingAssignmentRequestFailed");
    }

    //endregion

    //region Check assignment

    private void updatePendingAssignment() {
        // Called at start, by the poll loop, by push broadcasts and after a successful request.
        // Each call registers its own UpdateReceiver.
        UpdateReceiver receiver = new UpdateReceiver(this);
        receiver.register();
        disableButtons();
        infoText.setText(R.string.assignment_pending_info_updating);
        ServerConnector.queueTask(this, new CheckAssignmentTask());
    }

    private void updatingPendingAssignmentFailed() {
        // A failed check only shows a short toast; the poll loop tries again after the next delay.
        Toast.makeText(this, R.string.assignment_pending_update_failed, Toast.LENGTH_SHORT).show();
    }

    //endregion

    //region Cancel assignment

    private void cancelPendingAssignment() {
        CancelReceiver receiver = new CancelReceiver(this);
        receiver.register();
        disableButtons();
        infoText.setText(R.string.assignment_pending_info_canceling);
        ServerConnector.queueTask(this, new CancelAssignmentTask());
    }

    private void pendingAssignmentCancelled() {
        // A successful cancel closes the screen and changes no application state here.
        finish();
    }

    private void cancelingPendingAssignmentFailed() {
        Toast.makeText(this, R.string.assignment_pending_cancel_failed, Toast.LENGTH_SHORT).show();
    }

    //endregion

    //region Helpers

    private void disableButtons() {
        adminSignInButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    private void enableButtons() {
        adminSignInButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    private void resetInfoText() {
        // Clears the progress text once a task has finished.
        infoText.setText("");
    }

    //endregion

    /**
     * Handles push notification broadcasts
     */
    class PushNotificationReceiver extends BroadcastReceiver {

        AssignmentPendingActivity activity;

        PushNotificationReceiver(AssignmentPendingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.pushNotificationReceived();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            // An incoming broadcast matches when it has this action and carries no category other
            // than this one.
            filter.addCategory("group.cottrell.android.forms.CATEGORY_PUSH_NOTIFICATION");
            filter.addAction("group.cottrell.android.forms.ACTION_PUSH_RECEIVED");
            activity.registerReceiver(this, filter);
        }

        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }

    /**
     * Handles the broadcasts of the cancel assignment task
     */
    class CancelReceiver extends BroadcastReceiver {

        AssignmentPendingActivity activity;

        CancelReceiver(AssignmentPendingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The start notice is ignored and the receiver stays registered, so only a result
            // broadcast is handled.
            if ("group.cottrell.android.forms.ACTION_TASK_STARTED".equals(action)) {
                return;
            }
            // Unregistering before acting means each receiver handles at most one result.
            BaseActivity.safelyUnregisterReceiver(activity, this);
            if ("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                activity.pendingAssignmentCancelled();
            } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED".equals(action)) {
                activity.cancelingPendingAssignmentFailed();
            }
            // Buttons and text are restored after success, failure or any other matching action.
            activity.enableButtons();
            activity.resetInfoText();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("group.cottrell.android.forms.CATEGORY_CANCEL_ASSIGNMENT");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_STARTED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED");
            activity.registerReceiver(this, filter);
        }
    }

    /**
     * Handles the broadcasts of the assignment check task
     */
    class UpdateReceiver extends BroadcastReceiver {

        AssignmentPendingActivity activity;

        UpdateReceiver(AssignmentPendingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("group.cottrell.android.forms.ACTION_TASK_STARTED".equals(action)) {
                return;
            }
            BaseActivity.safelyUnregisterReceiver(activity, this);
            // A success needs no handling here beyond restoring the buttons and text.
            if ("group.cottrell.android.forms.ACTION_TASK_FAILED".equals(action)) {
                activity.updatingPendingAssignmentFailed();
            }
            activity.enableButtons();
            activity.resetInfoText();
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

    /**
     * Handles the broadcasts of the assignment request task
     */
    class SendReceiver extends BroadcastReceiver {

        AssignmentPendingActivity activity;

        SendReceiver(AssignmentPendingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("group.cottrell.android.forms.ACTION_TASK_STARTED".equals(action)) {
                return;
            }
            BaseActivity.safelyUnregisterReceiver(activity, this);
            if ("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                // On success the buttons stay disabled and the flow moves straight to a check,
                // whose own receiver restores them later.
                activity.updatePendingAssignment();
                return;
            } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID".equals(action)) {
                activity.badOrgKeyInAssignmentRequest();
            } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED".equals(action)) {
                activity.sendingAssignmentRequestFailed();
            }
            // After a failure dialog is shown, the buttons and text are restored behind it.
            activity.enableButtons();
            activity.resetInfoText();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("group.cottrell.android.forms.CATEGORY_REQUEST_ASSIGNMENT");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_STARTED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED");
            filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID");
            activity.registerReceiver(this, filter);
        }
    }
}
