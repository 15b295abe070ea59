/*
 * Lists saved draft submissions and keeps the list in step with FormStore. getFormStoreData clears
 * the adapter and rebuilds every DraftsModel row from the store's saved submissions; it runs when
 * the view is created, on refreshDataSource, and on a RefreshDraftsEvent from the bus. Between
 * rebuilds, savedSubmissionAdded and savedSubmissionRemoved patch single rows keyed by idToServer,
 * while the other store callbacks do nothing. The adapter is built in onViewCreated, so these
 * paths need the view to exist, and bus events arrive only between onStart and onStop.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import group.cottrell.android.forms.presentation.adapters.DraftsListAdapter;
import group.cottrell.android.forms.presentation.events.BusProvider;
import group.cottrell.android.forms.presentation.events.RefreshDraftsEvent;
import group.cottrell.android.forms.presentation.viewmodels.DraftsModel;
import group.cottrell.android.forms.presentation.views.AutofitRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DraftsFormFragment extends BaseFormFragment implements FormStoreListener {
    /**
     * Handed to the adapter's constructor; this class changes rows only through the adapter's
     * methods.
     */
    private List<DraftsModel> models = new ArrayList<>();
    private DraftsListAdapter adapter;

    @BindView(R.id.section_header)
    TextView sectionHeader;

    @BindView(R.id.section_header_layout)
    RelativeLayout sectionHeaderLayout;

    @BindView(R.id.recycler_view)
    AutofitRecyclerView recyclerView;

    @BindView(R.id.empty_view)
    RelativeLayout emptyView;

    @BindView(R.id.empty_view_second_line)
    TextView emptyViewSecondLine;

    @BindView(R.id.empty_view_third_line)
    TextView emptyViewThirdLine;

    @BindView(R.id.empty_view_fourth_line)
    TextView emptyViewFourthLine;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drafts, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before the first getFormStoreData call below, which dereferences it.
        adapter = new DraftsListAdapter(models, getActivity());
        recyclerView.setAdapter(adapter);

        setSwipeRefreshLayout(swipeRefresh);
        getFormStoreData();
    }

    private void getFormStoreData() {
        // Clearing first makes this a full rebuild, so a submission gone from the store loses its
        // row and none is listed twice.
        adapter.removeAll();
        List<Submission> drafts = FormStore.getInstance().getSavedSubmissions(this);

        for (Submission submission : drafts) {
            DraftsModel model = new DraftsModel();
            model.setTitle(submission.getForm().getTitle());
            model.setSqlKey(submission.getSqlKey());
            model.setProgressPercentage(calculateFormProgress(submission));
            model.setSubmissionValid(submission.validate());
            model.setIdToServer(submission.getIdToServer());

            // Description falls back in two steps: the submission's own text if non-empty, else
            // the form's description only when the submission has never been updated; an updated
            // draft with no text of its own gets no description set.
            if (!TextUtils.isEmpty(submission.getDescription())) {
                model.setDescription(submission.getDescription());
            } else if (submission.getLastUpdate() == null) {
                model.setDescription(submission.getForm().getDescription());
            }

            model.setLastUpdated(submission.getLastUpdate());
            adapter.add(model);
        }
        // An empty store shows the placeholder text; one or more drafts hide it.
        if(adapter.getItemCount() == 0) {
            emptyView(true);
        } else {
            emptyView(false);
        }
    }

    /**
     * Shows the placeholder with the three drafts text lines, or hides it with GONE so it takes no
     * layout space.
     */
    public void emptyView(Boolean show) {
        if(show) {
            emptyView.setVisibility(View.VISIBLE);
            emptyViewSecondLine.setText(R.string.drafts_empty_text_line_two);
            emptyViewThirdLine.setText(R.string.drafts_empty_text_line_three);
            emptyViewFourthLine.setText(R.string.drafts_empty_text_line_four);

        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
    @Override
    public void formAdded(Form f) {

    }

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
    public void savedSubmissionAdded(Submission submission) {
        BaseActivity.queueOnUiThread(() -> {
            DraftsModel result = this.adapter.getModelByIdToServer(submission.getIdToServer());
            // Adds a row only when no row has this idToServer, so repeated add callbacks do not
            // duplicate it. This row gets no progress or validity, unlike rows built
            // in getFormStoreData.
            if (result==null || result.getIdToServer()!=submission.getIdToServer()) {
                DraftsModel model = new DraftsModel();
                model.setTitle(submission.getForm().getTitle());
                model.setSqlKey(submission.getSqlKey());
                model.setIdToServer(submission.getIdToServer());

                if (!TextUtils.isEmpty(submission.getDescription())) {
                    model.setDescription(submission.getDescription());
                } else if (submission.getLastUpdate() == null) {
                    model.setDescription(submission.getForm().getDescription());
                }

                model.setLastUpdated(submission.getLastUpdate());
                this.adapter.add(model);
                if (this.adapter.getItemCount() == 0) {
                    emptyView(true);
                } else {
                    emptyView(false);
                }
            }
        });
    }

    @Override
    public void savedSubmissionRemoved(Submission s) {
        BaseActivity.queueOnUiThread(() -> {
            // Looks the row up by idToServer; a removal for a submission with no row leaves the
            // list unchanged but still rechecks the placeholder.
            DraftsModel model = this.adapter.getModelByIdToServer(s.getIdToServer());
            if (model != null) {
                this.adapter.remove(model);
            }
            if(this.adapter.getItemCount() == 0) {
                emptyView(true);
            } else {
                emptyView(false);
            }
        });
    }

    @Override
    public void savedSubmissionUpdated(Submission original, Submission updated) {

    }

    @Override
    public void uploadQueueSubmissionAdded(Submission s) {

    }

    @Override
    public void uploadQueueSubmissionRemoved(Submission s) {

    }

    @Override
    public void uploadQueueSubmissionChanged(Submission s) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls getSavedSubmissions with this fragment and ignores the returned list; the adapter
        // is not rebuilt here.
        FormStore.getInstance().getSavedSubmissions(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this fragment from the store's listeners when it is destroyed.
        FormStore.getInstance().removeListener(this);
    }

    @Override
    void refreshDataSource() {
        // Does the full rebuild directly on the calling thread, unlike the dispatch list, which
        // queues it.
        getFormStoreData();
    }

    @Subscribe
    public void refreshDrafts(RefreshDraftsEvent event){
        getFormStoreData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so RefreshDraftsEvent rebuilds happen only while
        // the fragment is started.
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }
}
