package group.cottrell.android.forms.presentation.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.tours.SubmissionTour;
import group.cottrell.android.forms.presentation.util.SubmissionDateComparator;
import group.cottrell.android.forms.presentation.util.SubmissionStateComparator;
import group.cottrell.android.forms.presentation.viewmodels.SubmissionViewType;
import group.cottrell.android.forms.presentation.viewmodels.SubmissionsModel;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An adapter, used between the recyclerview and a collection of objects.
 * <p/>
 * This is used to get data from the forms module and display the objects in a
 * humanly readable format in the recyclerview, while allowing users to submit an
 * action to individual objects.
 */
public class SubmissionsListAdapter
        extends RecyclerView.Adapter<SubmissionsListAdapter.SubmissionsViewHolder>
{

    /**
     * This is the caller's list itself, not a copy. Sorting and every add/remove/update here
     * reorder or change that list for the caller too.
     */
    private List<SubmissionsModel> models;
    private Activity context;

    /**
     * Constructor
     *
     * @param models SubmissionsModel list to display
     */
    public SubmissionsListAdapter(final List<SubmissionsModel> models,
                                  Activity context)
    {
        this.models = models;
        this.context = context;

        // The rows must be in sorted order before the first bind, because positions are list
        // indexes.
        sort();
    }

    /**
     * Sort the list of SubmissionsModels. This will sort by state first
     * and then by date.
     */
    private void sort()
    {
        // Collections.sort is stable, so sorting by date first and then by state makes state the
        // main order, with date breaking ties within a state. Swapping these two calls would swap
        // that priority.
        Collections.sort(models,
                new SubmissionDateComparator());
        Collections.sort(models,
                new SubmissionStateComparator());
    }

    /**
     * Create a ViewHolder for the given viewType.
     *
     * @param parent   ViewGroup to append View to
     * @param viewType Type of View to inflate
     * @return SubmissionsViewHolder holding the inflated View
     */
    @Override
    public SubmissionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view =
                LayoutInflater.from(context).inflate(R.layout.submissions_row, parent, false);


        return new SubmissionsViewHolder(view);
    }

    /**
     * Bind the SubmissionsModel at the given position to the holder.
     * <p/>
     * This provides logic to show/hide the retry and delete/remove options
     * depending on the SubmissionsModel's progress or current state.
     */
    @Override
    public void onBindViewHolder(final SubmissionsViewHolder holder, int position)
    {
        // A null entry is skipped, so none of the holder's views are touched for that position.
        final SubmissionsModel model = models.get(position);

        if(model != null) {
            holder.title.setText(model.getTitle());
            holder.title.setTextColor(ContextCompat.getColor(context,
                    R.color.upload_status_background_color));
            Theme.configureTextView(context, holder.title);

            SubmissionViewType viewType =
                    AdapterCommons.getSubmissionStateStyle(context, model.getUploadState());

            // Both branches set visibility because holders are recycled. A row reused from one
            // that had a description must hide it again.
            if(!TextUtils.isEmpty(model.getDescription())) {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(model.getDescription());
            } else {
                holder.description.setVisibility(View.GONE);
            }


            // SAVED rows show the last-updated time in the default locale: full month name,
            // unpadded day and four-digit year, then a 12-hour clock with an AM/PM marker.
            if(model.getUploadState().equals(Submission.State.SAVED)) {
                String dateValue = new SimpleDateFormat("MMMM d, yyyy").format(
                        model.getLastUpdated());

                String timeValue = new SimpleDateFormat("h:mm aa").format(
                        model.getLastUpdated());

                holder.status.setText(context.getString(R.string.submitted_at) +
                        " " + dateValue + " " + context.getString(R.string.at) + " " + timeValue);
            } else {
                holder.status.setText(viewType.getDescription());
            }

            holder.statusImg.setImageDrawable(
                    new IconicsDrawable(context, viewType.getIconDrawableId())
                            .colorRes(android.R.color.white)
                            .sizeDp(25));

            holder.statusImgLayout.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.upload_status_background_color));


            // Swipe state and action visibility are set in both branches so a recycled row never
            // keeps the other state's settings.
            if(model.getUploadState().equals(Submission.State.SAVED)) {
                // If the submission is saved, then it should not allow swipe
                // action
                holder.swipeLayout.setRightSwipeEnabled(false);
                holder.swipeLayout.setLeftSwipeEnabled(false);
                holder.deleteSubmissionSwipeAction.setVisibility(View.GONE);
                holder.retrySwipeAction.setVisibility(View.GONE);
            } else {
                holder.swipeLayout.setRightSwipeEnabled(true);
                holder.swipeLayout.setLeftSwipeEnabled(true);
                holder.deleteSubmissionSwipeAction.setVisibility(View.VISIBLE);
                holder.retrySwipeAction.setVisibility(View.VISIBLE);
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left,
                        holder.retrySwipeAction);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
                        holder.deleteSubmissionSwipeAction);

                // Listeners are replaced on every bind and capture this bind's model, so a
                // recycled row acts on the submission it now shows. Retry closes the row at once.
                // Delete leaves it open while the confirmation dialog is up.
                holder.retrySwipeAction.setOnClickListener(view -> {
                    retryFormUpload(model.getSqlKey());
                    holder.swipeLayout.close(true);
                });

                holder.deleteSubmissionSwipeAction.setOnClickListener(view -> {
                    removeFormUploadQueue(model.getSqlKey());
                });
            }


            AdapterCommons.rotateSubmissionStateIcon(holder.statusImg, model.getUploadState());

            // If the upload failed and this is the first item in the list,
            // run the tour.
            if(model.getUploadState().equals(Submission.State.UPLOAD_FAILED) &&
                    (models.indexOf(model) == 0)) {
                (new SubmissionTour(holder.swipeLayout,
                        holder.retrySwipeAction,
                        holder.deleteSubmissionSwipeAction,
                        context)).run();
            }

            if(model.getUploadState().equals(Submission.State.UPLOADING)) {
                // Set View to make progress bar visible
                holder.progressBarContainer.setVisibility(View.VISIBLE);

                // Show the material progress bar on Lollipop and up
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.materialProgress.setVisibility(View.VISIBLE);
                    // The scale only stretches the drawn bar to three times its height. Layout
                    // size is unchanged.
                    holder.materialProgress.setScaleY(3f);
                } else {
                    holder.progress.setVisibility(View.VISIBLE);
                }
            } else {
                holder.progressBarContainer.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public int getItemCount()
    {
        return models.size();
    }

    /**
     * Get the SubmissionsModel that exists in the dataset by its server id
     *
     * @param idToServer server id of the SubmissionsModel
     * @return SubmissionsModel
     */
    public SubmissionsModel getModelByIdToServer(String idToServer)
    {

        // Only models with a non-empty server id are compared. A null idToServer never matches, so
        // the result is null. The first match in sorted order wins.
        if(!models.isEmpty()) {
            for(SubmissionsModel model : models) {
                if(model != null && !TextUtils.isEmpty(model.getIdToServer())) {
                    if(model.getIdToServer().equals(idToServer)) {
                        return model;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Add SubmissionsModel item to the dataset.
     *
     * @param model Model to add
     */
    public void add(SubmissionsModel model)
    {

        models.add(model);

        sort();

        // The position is read after sorting. indexOf uses equals, so if an equal model is already
        // present, the earlier one's index is reported.
        int addedIndex = models.indexOf(model);
        notifyItemInserted(addedIndex);
    }

    /**
     * Remove specific SubmissionsModel item from the dataset.
     *
     * @param model Model to remove
     */
    public void remove(SubmissionsModel model)
    {
        // The model must be in the list. Otherwise indexOf gives -1 and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = models.indexOf(model);
        models.remove(position);

        notifyItemRemoved(position);
    }

    /**
     * Remove all SubmissonsModel items from the dataset.
     */
    public void removeAll()
    {
        if(!models.isEmpty()) {
            Iterator<SubmissionsModel> iterator = models.iterator();
            while(iterator.hasNext()) {
                SubmissionsModel model = iterator.next();

                // The position must be read before iterator.remove(). Each element is removed as
                // it is reached, so every step finds it at index 0. A list of three gives three
                // removals at position 0.
                int position = models.indexOf(model);
                iterator.remove();
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Update a SubmissionsModel found in the dataset by replacing it with a
     * new SubmissionsModel.
     *
     * @param oldModel Existing SubmissionsModel to replace
     * @param newModel New SubmissionsModel to replace old model with
     */
    public void update(SubmissionsModel oldModel, SubmissionsModel newModel)
    {
        // oldModel must be in the list, or set(-1) throws IndexOutOfBoundsException.
        int position = models.indexOf(oldModel);
        models.set(position, newModel);

        sort();

        // The re-sort may move the model, so the move and a change at its new index are reported.
        int newPosition = models.indexOf(newModel);
        notifyItemMoved(position, newPosition);
        notifyItemChanged(newPosition);
    }

    /**
     * Submit submission to retry for uploading.
     *
     * @param sqlKey sql ID of the submission
     */
    private void retryFormUpload(Long sqlKey)
    {
        // The lookup runs on the calling thread. Only retryUpload runs in the background. A
        // FormException is only logged, and the user sees nothing.
        try {
            Submission submission =
                    FormStore.getInstance().getUploadQueueSubmission(sqlKey);

            (new RetryUpload()).execute(submission);
        } catch(FormException e) {
            FormsLog.logError(context,
                    "SubmissionsListAdapter",
                    "retryFormUpload",
                    e);
        }
    }

    /**
     * Remove the submission from the upload queue
     *
     * @param sqlKey sql ID of the submission
     */
    private void removeFormUploadQueue(Long sqlKey)
    {
        try {
            // The submission is read before the dialog opens, so the confirm button removes that
            // exact object.
            Submission submission =
                    FormStore.getInstance().getUploadQueueSubmission(sqlKey);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.upload_queue_remove_confirm_title);
            builder.setMessage(R.string.upload_queue_remove_confirm_message);

            builder.setPositiveButton(R.string.upload_queue_remove,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            (new RemoveFromQueue()).execute(submission);
                        }
                    });
            builder.setNegativeButton(R.string.upload_queue_cancel_remove,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Nothing to do; the dialog dismisses itself
                        }
                    });
            builder.show();
        } catch(FormException e) {
            FormsLog.logError(context,
                    "SubmissionsListAdapter",
                    "removeFormUploadQueue",
                    e);
        }
    }

    /**
     * Async to call FormsStore retryUpload on a background worker
     */
    class RetryUpload extends AsyncTask<Submission, Void, Void>
    {
        @Override
        protected Void doInBackground(Submission... submissions)
        {

            // The try surrounds the whole loop, so the first failure skips any remaining
            // submissions.
            try {
                for(Submission submission : submissions) {
                    FormStore.getInstance().retryUpload(submission);
                }

            } catch(Exception e) {
                FormsLog.logError(context,
                        "RemoveFromQueue",
                        "doInBackground",
                        e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Async to call FormsStore removeFromUploadQueue on a background worker
     */
    class RemoveFromQueue extends AsyncTask<Submission, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Submission... submissions)
        {

            try {
                // Only the first submission is removed. Empty input falls through to false.
                if(0 < submissions.length) {
                    Submission submission = submissions[0];
                    return FormStore.getInstance()
                            .removeFromUploadQueue(submission);
                }
            } catch(Exception e) {
                FormsLog.logError(context,
                        "RemoveFromQueue",
                        "doInBackground",
                        e);
            }
            // Reached on an exception or on empty input. Both make onPostExecute show the failure
            // toast.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            // If it failed to remove the submission from the queue, notify
            // the user
            if(status == null || !status) {
                Toast.makeText(context,
                        R.string.upload_queue_remove_failed_toast,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * RecyclerView View Holder
     */
    public static class SubmissionsViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.delete_submission_swipe_action)
        RelativeLayout deleteSubmissionSwipeAction;

        @BindView(R.id.retry_swipe_action)
        RelativeLayout retrySwipeAction;

        @BindView(R.id.progress_bar)
        View progressBar;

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
        SwipeLayout swipeLayout;

        @BindView(R.id.progress_bar_container)
        LinearLayout progressBarContainer;

        @BindView(R.id.status_icon_layout)
        RelativeLayout statusImgLayout;

        @BindView(R.id.progress)
        ProgressBar progress;

        @BindView(R.id.progress_app_compat)
        ProgressBar materialProgress;

        public SubmissionsViewHolder(View itemView)
        {
            super(itemView);

            // ButterKnife fills each @BindView field from itemView. The fields must not be private
            // so the binding class can assign them.
            ButterKnife.bind(this, itemView);
        }
    }
}
