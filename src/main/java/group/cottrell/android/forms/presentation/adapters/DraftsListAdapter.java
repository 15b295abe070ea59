/*
 * Shows saved drafts in a RecyclerView and wires each row's actions. Binding fills a row from its
 * model, sizes a progress bar to the draft's completion, and attaches click and swipe listeners.
 * Those listeners load the saved submission from the form store by its SQL key and then open it,
 * queue it for upload or delete it after confirmation. Upload and delete run as background tasks
 * that report back on the UI thread. The public add, remove, update and lookup methods change the
 * model list in place and notify the adapter, keeping it sorted by the drafts comparator.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.events.BottombarTabChangedEvent;
import group.cottrell.android.forms.presentation.events.BusProvider;
import group.cottrell.android.forms.presentation.tasks.OpenSubmissionTask;
import group.cottrell.android.forms.presentation.tours.DraftTour;
import group.cottrell.android.forms.presentation.util.DraftsListComparator;
import group.cottrell.android.forms.presentation.util.SnackBarFactory;
import group.cottrell.android.forms.presentation.viewmodels.DraftsModel;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for showing saved Drafts of submissions.
 */
public class DraftsListAdapter extends RecyclerView.Adapter<DraftsListAdapter.DraftsViewHolder> {

    /**
     * The same activity is kept as both context and activity; the list is shared with the caller
     * and mutated in place by the public methods.
     */
    private Context context;
    private List<DraftsModel> models;
    private Activity activity;

    public DraftsListAdapter(List<DraftsModel> models, Activity activity) {
        super();
        this.models = models;
        this.context = activity;
        this.activity = activity;
    }

    @Override
    public DraftsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.drafts_row, parent, false);
        return new DraftsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DraftsViewHolder holder, int position) {

        // The model captured here is used by every listener set below, so each bind rebinds the
        // actions of a recycled row to its current draft.
        DraftsModel current = models.get(position);

        holder.title.setText(current.getTitle());
        Theme.configureTextView(context, holder.title);
        if (!TextUtils.isEmpty(current.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(current.getDescription());
        } else {
            holder.description.setVisibility(View.GONE);
        }

        //The progress bar width represents the percent complete for the draft:
        //First: set progress bar and its layout wrapper on the view to visible
        holder.progressBarContainer.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.VISIBLE);
        //Second: get width of layout wrapper for progress bar after it has been laid out
        holder.progressBarContainer.post(() -> {
            int containerWidth = holder.progressBarContainer.getWidth();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.progressBar.getLayoutParams();
            //width of progressbar is calculated by percentage of form completion and the total
            // width of this layout containing the progress bar
            layoutParams.width = (int) (current.getProgressPercentage() / 100.0 * containerWidth);
            holder.progressBar.setLayoutParams(layoutParams);
            //inserting tour view after sizing progress bar
                    if (models.indexOf(current) == 0) {
                        new DraftTour(holder.swipeLayout, holder.submitDraftSwipeAction, holder.deleteDraftSwipeAction, activity).run();
                    }

        });

        // Last saved is shown as full month name, day and four-digit year, then the time on a
        // 12-hour clock with an am/pm marker, both in the default locale.
        SimpleDateFormat lastDateFormat = new SimpleDateFormat("MMMM d, yyyy");
        String lastSavedDate = lastDateFormat.format(current.getLastUpdated());

        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa");
        String lastSavedTime = timeFormat.format(current.getLastUpdated());

        holder.status.setText(context.getString(R.string.last_saved) + " " + lastSavedDate + " " +
                context.getString(R.string.at) + " " + lastSavedTime);

        // Tapping the row loads the draft from the store and opens it; a failed load is only
        // logged, so the tap then does nothing visible.
        holder.formItemLayout.setOnClickListener(v -> {

            try {
                Submission submission = FormStore.getInstance().getSavedSubmission(current.getSqlKey());
                new OpenSubmissionTask(activity).execute(submission);
            } catch (FormException e) {
                FormsLog.logError(activity, "DraftsListAdapter", "OnClickListener", e);
            }

        });

        //Make swipe actions available for each row of drafts
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        //enable associated swipe actions here:
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.submitDraftSwipeAction);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.deleteDraftSwipeAction);

        //Queue for upload to server
        holder.submitDraftSwipeAction.setOnClickListener(view -> {
            // Only a valid draft is queued; otherwise the row closes and a dialog offers to open
            // the form for completion.
            if (current.isSubmissionValid()) {
                submitDraft(current.getSqlKey());
            } else {
                holder.swipeLayout.close();
                submitValidationFailed(current.getSqlKey());
            }
        });

        //Deletes
        holder.deleteDraftSwipeAction.setOnClickListener(view -> {
            deleteDraft(current.getSqlKey());
        });

        holder.statusImg.setImageDrawable(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_pencil)
                .colorRes(android.R.color.white)
                .sizeDp(25));

    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * The new model is appended and the list re-sorted, so the insert is reported at the model's
     * sorted position rather than at the end.
     */
    public void add(DraftsModel model) {
        models.add(model);
        Collections.sort(models, new DraftsListComparator());
        int position = models.indexOf(model);
        notifyItemInserted(position);
    }

    /**
     * The model must be in the list; if it is not, indexOf gives -1 and the removal throws.
     */
    public void remove(DraftsModel model) {
        int position = models.indexOf(model);
        models.remove(position);
        notifyItemRemoved(position);
    }

    public void removeAll() {
        if (!models.isEmpty()) {
            Iterator<DraftsModel> iter = models.iterator();
            while (iter.hasNext()) {
                DraftsModel current = iter.next();
                // Because each element is removed as it is reached, every lookup finds the current
                // element at index 0, so each removal is reported at position 0.
                int position = models.indexOf(current);
                iter.remove();
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Update a current row in View with changes to model
     */
    public void update(DraftsModel current, DraftsModel model) {
        // current must be in the list. After the replacement and the re-sort, the row is reported
        // as moved to the model's new position and changed there.
        int position = models.indexOf(current);
        models.set(position, model);
        Collections.sort(models, new DraftsListComparator());
        int newPosition = models.indexOf(model);
        // Moving first and then marking the new position changed lets the row animate to its new
        // place and then redraw with the new model's data.
        notifyItemMoved(position, newPosition);
        notifyItemChanged(newPosition);
    }

    /**
     * Finds the draft model with the given server id, or null if there is none
     */
    public DraftsModel getModelByIdToServer(String idToServer) {
        if (!models.isEmpty()) {
            for (DraftsModel model : models) {
                // Comparison is null-aware: a null id matches the first model whose server id is
                // also null, and otherwise the first model with an equal id is returned.
                if (idToServer == null ? model.getIdToServer() == null : idToServer.equals(model.getIdToServer())) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Alert shown when a draft fails validation on submit
     */
    private void submitValidationFailed(long sqlKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.form_completion_validation_error_title);
        builder.setMessage(R.string.form_completion_validation_error_message);
        // The positive button opens the draft so the user can finish the missing answers.
        builder.setPositiveButton(R.string.form_completion_open_form, (dialog, which) -> {
            openForm(sqlKey);
        });
        builder.setNegativeButton(R.string.form_completion_close, (dialogInterface, i) -> {
            //close dialog
        });
        builder.show();
    }

    /**
     * Loads the saved submission and opens it; load failures are logged and nothing is opened.
     */
    private void openForm(long sqlKey) {
        try {
            Submission submission = FormStore.getInstance().getSavedSubmission(sqlKey);
            new OpenSubmissionTask(activity).execute(submission);
        } catch (FormException e) {
            FormsLog.logError(activity, "DraftsListAdapter", "openForm", e);
        }

    }

    private void deleteDraft(Long sqlKey) {

        try {
            // The submission is loaded before the dialog is shown, so the confirm button deletes
            // that object; if loading fails, no dialog appears and the error is only logged.
            final Submission submission = FormStore.getInstance().getSavedSubmission(sqlKey);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

            alertBuilder.setTitle(R.string.saved_submission_delete_confirm_title);
            alertBuilder.setMessage(R.string.saved_submission_delete_confirm_message);
            alertBuilder.setPositiveButton(R.string.saved_submission_delete, (dialog, which) -> {
                new DeleteSubmissionTask().execute(submission);
            });
            alertBuilder.setNegativeButton(R.string.saved_submission_cancel_delete, (dialog, which) -> {

            });
            alertBuilder.show();


        } catch (Exception e) {
            FormsLog.logError(activity, "FormsFragment", "parseIntentData", e);
        }

    }

    /**
     * Loads the saved submission and queues it in the background; a load failure is logged and
     * nothing is queued.
     */
    private void submitDraft(Long sqlKey) {
        try {
            Submission submission = FormStore.getInstance().getSavedSubmission(sqlKey);
            new QueueSubmissionUploadTask().execute(submission);
        } catch (FormException e) {
            FormsLog.logError(activity, "DraftsListAdapter", "submitDraft", e);

        }
    }

    /**
     * Queues submissions for upload off the UI thread: a progress snackbar shows first, and the
     * result is either null on success or the FormException that stopped the loop.
     */
    class QueueSubmissionUploadTask extends AsyncTask<Submission, Void, FormException> {

        @Override
        protected void onPreExecute() {
            SnackBarFactory.createSnackbar(activity, activity.findViewById(android.R.id.content),
                    R.string
                            .form_completion_submit_progress_message)
                    .show();
        }

        @Override
        protected FormException doInBackground(Submission... params) {
            try {
                // The first failure ends the loop, so submissions after it are not queued.
                for (Submission submission : params) {
                    FormStore.getInstance().queueForUpload(submission);
                }
            } catch (FormException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(FormException exception) {
            if (exception == null) {
                // On success an event asks the bottom bar to switch to the submissions tab, where
                // the queued draft now appears.
                BusProvider.getInstance().post(new BottombarTabChangedEvent(R.id.submissions_tab));
            } else {
                FormsLog.logError(activity, "DraftsListAdapter.QueueSubmissionUploadTask",
                        "doInBackground", exception);
                SnackBarFactory.createSnackbar(activity, activity.findViewById(android.R.id.content),
                        R.string
                                .form_completion_save_error_message)
                        .show();
            }

        }
    }

    /**
     * Deletes saved submissions off the UI thread; any exception is logged and reported as false,
     * and the toast on the UI thread tells the user it failed.
     */
    class DeleteSubmissionTask extends AsyncTask<Submission, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Submission... params) {
            try {
                for (Submission submission : params) {
                    FormStore.getInstance().deleteSavedSubmission(submission);
                }
                return true;
            } catch (Exception e) {
                FormsLog.logError(activity, "DeleteSubmissionTask", "doInBackground", e);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean wasSuccessful) {
            // A null result is treated as failure, so the toast shows for both null and false.
            if (wasSuccessful == null || !wasSuccessful) {
                Toast.makeText(activity, R.string.saved_submission_delete_failed_toast, Toast
                        .LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Row holder whose view fields are filled by ButterKnife from the drafts row layout when the
     * holder is created; the generated binding assigns them directly, so they must stay
     * non-private.
     */
    public class DraftsViewHolder extends RecyclerView.ViewHolder {

        public DraftsViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @BindView(R.id.mini_form)
        ImageView miniForm;

        @BindView(R.id.status_img)
        ImageView statusImg;

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.description)
        TextView description;

        @BindView(R.id.status)
        TextView status;

        @BindView(R.id.form_item_layout)
        LinearLayout formItemLayout;

        @BindView(R.id.swipe_layout)
        com.daimajia.swipe.SwipeLayout swipeLayout;

        @BindView(R.id.submit_draft_swipe_action)
        RelativeLayout submitDraftSwipeAction;

        @BindView(R.id.delete_draft_swipe_action)
        RelativeLayout deleteDraftSwipeAction;

        @BindView(R.id.progress_bar_container)
        LinearLayout progressBarContainer;

        @BindView(R.id.progress_bar)
        View progressBar;
    }
}
