/*
 * Opens a saved submission off the UI thread. A progress dialog shows before the work starts. The
 * background step clones each given Submission and passes it to the FormStore as the active
 * submission. The result then either launches the form completion screen or shows a failure alert.
 * The Activity given to the constructor is used for the dialog, the cloning, error logging and
 * starting the next screen.
 */
package group.cottrell.android.forms.presentation.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.util.Utils;

public class OpenSubmissionTask extends AsyncTask<Submission, Void, Boolean> {


    private ProgressDialog dialog;
    private Activity activity;

    public OpenSubmissionTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        this.dialog = BaseActivity.showProgressDialog(activity, null,
                activity.getText(R.string.saved_submission_opening_progress_message), true);
    }

    @Override
    protected Boolean doInBackground(Submission... params) {
        Boolean result;
        try {
            for (Submission s : params) {
                FormStore.getInstance().setActiveSubmission(s.clone(activity));
            }
            result = true;
        } catch (Exception e) {
            FormsLog.logError(activity, "OpenSubmissionTask", "doInBackground", e);
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean opened) {
        // The progress dialog is dismissed and cleared in both outcomes, before either the next
        // screen or the alert appears.
        BaseActivity.dismissDialog(
                dialog, "SavedSubmissionList.OpenSubmissionTask", "onPostExecute");
        dialog = null;
        // The null check guards the unboxing of the Boolean result.
        if (opened != null && opened) {
            Intent intent = Utils.getFormCompletionIntent(activity);
            activity.startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.saved_submission_opening_failed_title);
            builder.setMessage(R.string.saved_submission_opening_failed_message);
            // The button's listener is empty, so a tap only closes the alert.
            builder.setPositiveButton(R.string.saved_submission_opening_button, new
                    DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    });
            builder.show();
        }
    }
}
