package group.cottrell.android.forms.presentation.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.presentation.views.ApplicationStateDialog;
import group.cottrell.android.forms.presentation.views.ApplicationStateDialogListener;
import group.cottrell.android.forms.presentation.views.CancelAssignmentDialog;

/**
 * The launcher and the root of the task. It sends the user to the screen for the current
 * application state and stays below it, so FormsApplication can restart here with CLEAR_TOP after
 * every state change. When the screen it started closes, it closes too and the app ends.
 *
 * It also holds the static UI helpers the rest of the code uses.
 */
public class BaseActivity extends Activity implements ApplicationStateDialogListener {

    /** Boolean extra set by FormsApplication.shutdown: finish at once, ending the app. */
    public static final String EXTRA_EXIT_APP =
            "group.cottrell.android.forms.presentation.activities.BaseActivity.exitApp";

    /** Prefix of the launch extras that MainActivity and UnassignedActivity read. */
    private static final String LAUNCH_ARGUMENTS_PREFIX = "group.cottrell.android.forms.LaunchArguments.";

    private static final int REQUEST_CODE_STATE_SCREEN = 1;
    private static final String SAVED_STATE_SCREEN_STARTED = "stateScreenStarted";

    /**
     * Launch extras not yet handed to a state screen. They are kept across the restart that a
     * state check causes (NO_STATE, CONFLICT), which brings a new intent without them.
     */
    private static Bundle pendingLaunchArguments;

    private CancelAssignmentDialog cancelAssignmentDialog;
    private boolean settingsActivityStarted;
    private boolean stateScreenStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance whose state screen is already above it does not route again.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(SAVED_STATE_SCREEN_STARTED)) {
            handleIntent(getIntent());
        } else {
            stateScreenStarted = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_STATE_SCREEN_STARTED, stateScreenStarted);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the settings opened by a failed state check: check again.
        if (settingsActivityStarted) {
            settingsActivityStarted = false;
            route();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The state screen was left with Back, so the app ends.
        if (requestCode == REQUEST_CODE_STATE_SCREEN) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (cancelAssignmentDialog != null) {
            cancelAssignmentDialog.unregister();
            cancelAssignmentDialog = null;
        }
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_EXIT_APP, false)) {
            finish();
            return;
        }
        keepLaunchArguments(intent);
        route();
    }

    private static void keepLaunchArguments(Intent intent) {
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        if (extras == null) {
            return;
        }
        Bundle launchArguments = new Bundle(extras);
        for (String key : extras.keySet()) {
            if (!key.startsWith(LAUNCH_ARGUMENTS_PREFIX)) {
                launchArguments.remove(key);
            }
        }
        if (!launchArguments.isEmpty()) {
            pendingLaunchArguments = launchArguments;
        }
    }

    private void route() {
        ApplicationState state = FormsApplication.getState();
        FormsLog.logInfo("BaseActivity", "routing for state " + state);
        switch (state) {
            case NO_STATE:
                ApplicationStateDialog.showNoState(this, this);
                break;
            case CONFLICT:
                ApplicationStateDialog.showConflict(this, this);
                break;
            case CANCEL_ASSIGMENT:
                if (cancelAssignmentDialog != null) {
                    cancelAssignmentDialog.unregister();
                }
                cancelAssignmentDialog = new CancelAssignmentDialog(this);
                break;
            case NOT_ASSIGNED:
            case SIGNING_UP:
            case REQUEST_ASSIGNMENT:
            case ASSIGNMENT_PENDING:
                startStateScreen(UnassignedActivity.class);
                break;
            case ASSIGNED:
                startStateScreen(MainActivity.class);
                break;
        }
    }

    private void startStateScreen(Class<? extends Activity> screen) {
        Intent intent = new Intent(this, screen);
        if (pendingLaunchArguments != null) {
            intent.putExtras(pendingLaunchArguments);
            pendingLaunchArguments = null;
        }
        startActivityForResult(intent, REQUEST_CODE_STATE_SCREEN);
        stateScreenStarted = true;
    }

    // ApplicationStateDialogListener. A check that changes the state restarts the activity stack
    // itself (CheckAssignmentTask), and a failure shows its own alert, so only a visit to the
    // settings needs handling here.

    @Override
    public void stateChangeSucceeded() {
    }

    @Override
    public void stateChangeFailed() {
    }

    @Override
    public void settingsActivityStarted() {
        settingsActivityStarted = true;
    }

    // Static helpers ----------------------------------------------------------------------------

    /**
     * Posts the runnable to the main thread's queue. Safe to call from any thread; it always
     * queues, even on the main thread.
     */
    public static void queueOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static ProgressDialog showProgressDialog(Context context, CharSequence title,
                                                    CharSequence message, boolean indeterminate) {
        return showProgressDialog(context, title, message, indeterminate, false);
    }

    /**
     * Same arguments as ProgressDialog.show, but a dialog that cannot be shown (a finishing
     * activity, a context without a window) is logged instead of throwing. The dialog is returned
     * either way.
     */
    public static ProgressDialog showProgressDialog(Context context, CharSequence title,
                                                    CharSequence message, boolean indeterminate,
                                                    boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        showDialog(dialog, "BaseActivity", "showProgressDialog");
        return dialog;
    }

    public static void showDialog(Dialog dialog, String className, String methodName) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.show();
        } catch (Exception e) {
            FormsLog.logErrorLocally(className, methodName, e);
        }
    }

    /**
     * Null-safe; a dialog that is not showing, or whose window is gone, is left alone.
     */
    public static void dismissDialog(Dialog dialog, String className, String methodName) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            FormsLog.logErrorLocally(className, methodName, e);
        }
    }

    /**
     * Unregisters the receiver, ignoring one that is not (or no longer) registered.
     */
    public static void safelyUnregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}
