/*
 * Runs an assignment cancellation on the server behind a progress dialog and reacts to the task's
 * broadcast result. The constructor shows the dialog, registers this receiver for the
 * cancel-assignment category and then queues a CancelAssignmentTask, in that order. On success it
 * dismisses the dialog, unregisters and resets the activity stack. On failure it dismisses and
 * unregisters, then offers retry, which builds a fresh instance, or abandon, which calls
 * FormsApplication.stateIsUnrecognized.
 */
package group.cottrell.android.forms.presentation.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.net.CancelAssignmentTask;
import group.cottrell.android.forms.net.ServerConnector;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

public class CancelAssignmentDialog extends BroadcastReceiver {
    /**
     * Kept for unregistering, which has to use the same context the receiver was registered on.
     */
    private Context context;
    private Dialog cancelDialog;

    public CancelAssignmentDialog(Context context) {
        this.context = context;

        CharSequence message = context.getResources().getText(R.string.cancel_assignment_state_dialog_message);
        cancelDialog = BaseActivity.showProgressDialog(context, "", message, true);

        IntentFilter filter = new IntentFilter();
        filter.addCategory("group.cottrell.android.forms.CATEGORY_CANCEL_ASSIGNMENT");
        filter.addAction("group.cottrell.android.forms.ACTION_TASK_STARTED");
        filter.addAction("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED");
        filter.addAction("group.cottrell.android.forms.ACTION_TASK_FAILED");
        context.registerReceiver(this, filter);

        ServerConnector.queueTask(context, new CancelAssignmentTask());
    }

    /**
     * ACTION_TASK_STARTED also passes the filter but matches neither branch, so it is ignored.
     */
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("group.cottrell.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
            BaseActivity.dismissDialog(cancelDialog, "CancelAssignmentDialog", "onReceive");
            // On success the dialog dismisses itself, unregisters and resets the activity stack.
            unregister();
            FormsApplication.resetActivityStack();
        } else if ("group.cottrell.android.forms.ACTION_TASK_FAILED".equals(action)) {
            BaseActivity.dismissDialog(cancelDialog, "CancelAssignmentDialog", "onReceive");
            unregister();
            cancelFailed();
        }
    }

    private void cancelFailed() {
        // Uses the progress dialog's context for the alert, and retry passes that same context on
        // to the new instance.
        AlertDialog.Builder builder = new AlertDialog.Builder(cancelDialog.getContext());
        builder.setTitle(R.string.cancel_assignment_state_dialog_failed_title);
        builder.setMessage(R.string.cancel_assignment_state_dialog_failed_message);
        builder.setPositiveButton(
                R.string.cancel_assignment_state_dialog_failed_retry,
                (d,w) -> new CancelAssignmentDialog(cancelDialog.getContext()));
        builder.setNegativeButton(
                R.string.cancel_assignment_state_dialog_failed_abandon,
                (d,w) -> FormsApplication.stateIsUnrecognized());
        builder.show();
    }

    /**
     * Called once for each outcome in onReceive; because it is public, other code can also call
     * it.
     */
    public void unregister() {
        BaseActivity.safelyUnregisterReceiver(context, this);
    }
}
