/*
 * Runs a server assignment check behind a progress dialog and reacts to the check's broadcast
 * outcome. Each instance starts working as soon as it is built: show displays the progress dialog,
 * registers the instance as a receiver, then queues a CheckAssignmentTask. The outcome broadcast
 * unregisters the receiver, dismisses the dialog and then informs the listener. A failure also
 * raises an alert whose retry button calls show again on the same instance, repeating the cycle.
 * The two factories differ only in which string resources they pass.
 */
package group.cottrell.android.forms.presentation.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.net.CheckAssignmentTask;
import group.cottrell.android.forms.net.ServerConnector;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.SettingsActivity;

public class ApplicationStateDialog extends BroadcastReceiver {
    private CharSequence message;
    private Dialog dialog;

    /**
     * Resource ids for the failure alert, kept in fields because the alert is rebuilt after every
     * failed attempt, including retries.
     */
    int failedTitleTextId;
    int failedMessageTextId;
    int failedButtonTextId;

    private ApplicationStateDialogListener listener;

    /**
     * Private, so instances come only from the two factories. message must be resolved before show
     * runs at the end, because show puts it into the progress dialog. listener may be null, and
     * every callback checks for that.
     */
    private ApplicationStateDialog(Context context,
                                   ApplicationStateDialogListener listener,
                                   int messageTextId,
                                   int failedTitleTextId,
                                   int failedMessageTextId,
                                   int failedButtonTextId) {
        this.listener = listener;

        Resources resources = context.getResources();
        message = resources.getText(messageTextId);

        this.failedTitleTextId = failedTitleTextId;
        this.failedMessageTextId = failedMessageTextId;
        this.failedButtonTextId = failedButtonTextId;

        show(context);
    }

    public static void showNoState(Context context, ApplicationStateDialogListener listener) {
        new ApplicationStateDialog(context,
                listener,
                R.string.no_state_dialog_message,
                R.string.no_state_dialog_failed_title,
                R.string.no_state_dialog_failed_message,
                R.string.no_state_dialog_failed_button);
    }

    public static void showConflict(Context context, ApplicationStateDialogListener listener) {
        new ApplicationStateDialog(context,
                listener,
                R.string.conflict_state_dialog_message,
                R.string.conflict_state_dialog_failed_title,
                R.string.conflict_state_dialog_failed_message,
                R.string.conflict_state_dialog_failed_button);
    }

    /**
     * ACTION_TASK_STARTED also passes the filter but matches neither branch, so it is ignored.
     * Each outcome unregisters first, so this instance receives nothing more until show registers
     * it again.
     */
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
            BaseActivity.safelyUnregisterReceiver(context, this);
            BaseActivity.dismissDialog(dialog, "ApplicationStateDialog", "onReceive");
            if (listener != null) {
                listener.stateChangeSucceeded();
            }
        } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED".equals(action)) {
            BaseActivity.safelyUnregisterReceiver(context, this);
            BaseActivity.dismissDialog(dialog, "ApplicationStateDialog", "onReceive");
            if (listener != null) {
                listener.stateChangeFailed();
            }
            // Runs after the listener callback, so stateChangeFailed fires before the user chooses
            // retry or settings.
            showFailedTask(context);
        }
    }

    /**
     * Each call creates a new progress dialog and overwrites the dialog field, which is the one
     * onReceive later dismisses.
     */
    void show(Context context) {
        dialog = BaseActivity.showProgressDialog(context, "", message, true);
        register(context);
        // Queued only after registering, so the outcome broadcast cannot arrive before the
        // receiver is listening.
        ServerConnector.queueTask(context, new CheckAssignmentTask());
    }

    void register(Context context) {
        IntentFilter filter = new IntentFilter();
        // An intent that carries any category other than this one fails to match, even when its
        // action is one of those below.
        filter.addCategory("group.cottrell.android.forms.CATEGORY_ASSIGNMENT_CHECK");
        filter.addAction("group.cottrell.android.forms.ACTION_TASK_STARTED");
        filter.addAction("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED");
        filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED");
        context.registerReceiver(this, filter);
    }

    void showFailedTask(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(failedTitleTextId);
        builder.setMessage(failedMessageTextId);
        builder.setPositiveButton(
                failedButtonTextId,
                (d,w) -> show(context));
        builder.setNeutralButton(
                R.string.app_state_dialog_settings_button,
                (d,w) -> {
                    context.startActivity(new Intent(context, SettingsActivity.class));
                    if (listener != null) {
                        // Opening settings does not register the receiver again, so no stateChange
                        // callback follows this one.
                        listener.settingsActivityStarted();
                    }
                });
        builder.show();
    }
}
