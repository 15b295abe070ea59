/*
 * Lists submissions in a recycler view, with pending uploads followed by cached submission
 * history, and shows a three-line empty-state panel when the list is empty. getFormStoreData
 * rebuilds the adapter contents from scratch and runs when the view is created, when a
 * RefreshSubmissionsEvent arrives, and when the base class asks for refreshDataSource. Of the
 * FormStoreListener callbacks, only the upload-queue ones act: each posts to the UI thread, finds
 * the adapter entry with the same server id, and adds, replaces or removes it before recomputing
 * the empty state. onDestroy removes this fragment from the FormStore's listeners.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.FormStoreListener;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.adapters.SubmissionsListAdapter;
import group.cottrell.android.forms.presentation.events.RefreshSubmissionsEvent;
import group.cottrell.android.forms.presentation.viewmodels.SubmissionsModel;
import group.cottrell.android.forms.presentation.views.AutofitRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SubmissionsFormFragment extends BaseFormFragment implements FormStoreListener{

    @BindView(R.id.recycler_view)
    AutofitRecyclerView recyclerView;

    @BindView(R.id.empty_view)
    RelativeLayout emptyView;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    @BindView(R.id.empty_view_second_line)
    TextView emptyViewSecondLine;

    @BindView(R.id.empty_view_third_line)
    TextView emptyViewThirdLine;

    @BindView(R.id.empty_view_fourth_line)
    TextView emptyViewFourthLine;

    private SubmissionsListAdapter adapter;

    /**
     * The list handed to the adapter at construction; the adapter's add, update and remove calls
     * change what is shown.
     */
    private List<SubmissionsModel> models = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submissions, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before getFormStoreData runs, because that method starts by
        // clearing it.
        adapter = new SubmissionsListAdapter(models, getActivity());

        recyclerView.setAdapter(adapter);
        setSwipeRefreshLayout(swipeRefresh);

        getFormStoreData();
    }

    /**
     * Queue entries are added first and history entries after them, so pending uploads appear
     * ahead of past submissions.
     */
    private void getFormStoreData() {
        // put the data in the models and then send it to the adapter.
        adapter.removeAll();

        List<Submission> uploads = FormStore.getInstance().getUploadQueue(this);
        for (Submission submission : uploads) {
            SubmissionsModel model = new SubmissionsModel();
            model.setUploadState(submission.getState());
            model.setIdToServer(submission.getIdToServer());
            model.setSqlKey(submission.getSqlKey());
            model.setTitle(submission.getForm().getTitle());
            model.setDescription(submission.getForm().getDescription());
            model.setProgressPercentage(calculateFormProgress(submission));
            // Here the date comes from the form's last update, whereas the upload callbacks fill
            // lastUpdated from the submission's submittedAt.
            model.setDateSubmitted(submission.getForm().getLastUpdate());
            adapter.add(model);
        }

        List<SubmissionsModel> history = getSubmissionHistoryCache().getSubmissionList();
        for (SubmissionsModel model : history) {
            adapter.add(model);
        }

        // The empty panel is decided only after both sources are added, so it shows only when
        // queue and history are both empty.
        if (adapter.getItemCount() == 0) {
            emptyView(true);
        } else {
            emptyView(false);
        }

    }

    /**
     * The three text lines are set each time the panel is shown.
     */
    public void emptyView(Boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            emptyViewSecondLine.setText(R.string.submission_empty_text_line_two);
            emptyViewThirdLine.setText(R.string.submission_empty_text_line_three);
            emptyViewFourthLine.setText(R.string.submission_empty_text_line_four);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    //region FormStoreListener implementation
    @Override
    public void formAdded(Form f) {

    }

    /**
     * These form, dispatch and saved-submission callbacks leave the list unchanged.
     */
    @Override
    public void formRemoved(Form f) {

    }

    @Override
    public void formUpdated(Form original, Form updated) {

    }

    @Override
    public void dispatchAdded(Form f) {

    }

    @Override
    public void dispatchRemoved(Form f) {

    }

    @Override
    public void dispatchUpdated(Form original, Form updated) {

    }

    @Override
    public void savedSubmissionAdded(Submission s) {

    }

    @Override
    public void savedSubmissionRemoved(Submission s) {

    }

    @Override
    public void savedSubmissionUpdated(Submission original, Submission updated) {

    }



    @Override
    public void uploadQueueSubmissionAdded(Submission submission) {
        BaseActivity.queueOnUiThread(() -> {
            // The lookup runs inside the posted task, so it sees the adapter state on the UI
            // thread; a match by server id is replaced in place, so repeated callbacks for one id
            // do not add duplicate rows.
            SubmissionsModel result = adapter.getModelByIdToServer(submission.getIdToServer());
            SubmissionsModel model  = new SubmissionsModel();
            model.setIdToServer(submission.getIdToServer());
            model.setSqlKey(submission.getSqlKey());
            model.setUploadState(submission.getState());
            model.setLastUpdated(submission.getSubmittedAt());
            model.setTitle(submission.getForm().getTitle());
            model.setDescription(submission.getForm().getDescription());
            model.setProgressPercentage(calculateFormProgress(submission));

            if (result == null) {
                adapter.add(model);
            } else {
                adapter.update(result, model);
            }
            if (adapter.getItemCount() == 0) {
                emptyView(true);
            } else {
                emptyView(false);
            }
        });
    }

    @Override
    public void uploadQueueSubmissionRemoved(Submission submission) {
        BaseActivity.queueOnUiThread(() -> {
            // The queue entry is swapped for the history entry with the same server id, if the
            // cache has one. Example: when id X leaves the queue and history holds X, the row for
            // X stays but now shows its history model.
            SubmissionsModel saved = getSubmissionHistoryCache().getSubmissionModelById(submission.getIdToServer());
            SubmissionsModel model = adapter.getModelByIdToServer(submission.getIdToServer());

            if (model != null) {
                adapter.remove(model);
            }
            if (saved != null) {
                adapter.add(saved);
            }
            emptyView(adapter.getItemCount() == 0);
        });
    }

    @Override
    public void uploadQueueSubmissionChanged(Submission submission) {
        BaseActivity.queueOnUiThread(() -> {
            // Same add-or-replace rule as uploadQueueSubmissionAdded.
            SubmissionsModel result = adapter.getModelByIdToServer(submission.getIdToServer());

            SubmissionsModel model  = new SubmissionsModel();
            model.setIdToServer(submission.getIdToServer());
            model.setUploadState(submission.getState());
            model.setLastUpdated(submission.getSubmittedAt());
            model.setSqlKey(submission.getSqlKey());
            model.setTitle(submission.getForm().getTitle());
            model.setDescription(submission.getForm().getDescription());
            model.setProgressPercentage(calculateFormProgress(submission));

            if (result == null) {
                adapter.add(model);
            } else {
                adapter.update(result, model);
            }
            emptyView(adapter.getItemCount() == 0);
        });
    }

    //endregion

    @Override
    public void onResume() {
        super.onResume();
        FormStore.getInstance().getUploadQueue(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops FormStore callbacks after the fragment is destroyed, since they would touch the
        // adapter and views.
        FormStore.getInstance().removeListener(this);
    }

    /**
     * This handles what happens when the refresh submission event is triggered
     */
    @Subscribe
    public void refreshSubmissions(RefreshSubmissionsEvent event) {
        getFormStoreData();
    }

    @Override
    void refreshDataSource(){
        getFormStoreData();
    }

}
