/*
 * Shows forms in a grid backed by MainRecyclerAdapter and rebuilds its models from FormStore. In
 * the normal view only template forms are listed. While a search is loaded, dispatched forms,
 * saved drafts, upload-queue submissions and cached submission history are added as well. The
 * hosting MainActivity receives this fragment as its search listener and resource listener in
 * onAttach. The fragment adds itself as a FormStore listener in onResume and removes itself in
 * onDestroy; of those callbacks, only the ones for template add, remove and update change the
 * grid, and each posts its change to the UI thread.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.FormStoreListener;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.MainActivity;
import group.cottrell.android.forms.presentation.adapters.MainRecyclerAdapter;
import group.cottrell.android.forms.presentation.listeners.OnFormSearchListener;
import group.cottrell.android.forms.presentation.listeners.OnResourceUpdatedListener;
import group.cottrell.android.forms.presentation.util.LocationsUtil;
import group.cottrell.android.forms.presentation.viewmodels.AllListModel;
import group.cottrell.android.forms.presentation.viewmodels.FormType;
import group.cottrell.android.forms.presentation.views.AutofitRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AllFormFragment extends BaseFormFragment implements FormStoreListener, OnFormSearchListener, OnResourceUpdatedListener {

    @BindView(R.id.recycler_view)
    AutofitRecyclerView recyclerView;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    @BindView(R.id.form_count)
    TextView formCount;

    @BindView(R.id.empty_view)
    RelativeLayout emptyView;

    @BindView(R.id.empty_view_first_line)
    TextView emptyViewFirstLine;

    @BindView(R.id.empty_view_second_line)
    TextView emptyViewSecondLine;

    @BindView(R.id.empty_view_third_line)
    TextView emptyViewThirdLine;

    @BindView(R.id.empty_view_fourth_line)
    TextView emptyViewFourthLine;

    private MainRecyclerAdapter adapter;
    /**
     * Handed to the adapter when it is built; resourceUpdated clears this list directly before
     * reloading.
     */
    private List<AllListModel> models = new ArrayList<AllListModel>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_all, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter exists only from this point on, so the search, filter and reload methods
        // below require onViewCreated to have run.
        adapter = new MainRecyclerAdapter(this, getActivity(), models);
        adapter.setFormCount(formCount);
        adapter.shouldShowHeadersForEmptySections(true);
        // The cast requires the recycler view's layout manager to be a GridLayoutManager.
        adapter.setLayoutManager((GridLayoutManager)recyclerView.getLayoutManager());
        // A cache size of zero keeps no off-screen item views for reuse without rebinding, so
        // every item that scrolls back into view is bound again.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setAdapter(adapter);
        setSwipeRefreshLayout(swipeRefresh);
        // The first load lists templates only; the search sections are added by
        // loadFormSearchResults.
        getFormStoreData(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setSearchQueryListener(this);
        ((MainActivity) context).addResourceListener(this);
    }

    @Override
    void refreshDataSource() {
        // The rebuild changes the adapter, so it is queued onto the UI thread through BaseActivity
        // rather than run on the caller's thread.
        BaseActivity.queueOnUiThread(() -> {
            AllFormFragment.this.getFormStoreData(false);
        });
    }

    public void getFormStoreData(boolean searching) {

        // The adapter is emptied and notified before reloading, so the grid is cleared even when
        // the store returns no forms.
        adapter.removeAll();

        adapter.notifyDataSetChanged();

        List<Form> forms = FormStore.getInstance().getForms(this);

        for (Form form : forms) {
            AllListModel model = new AllListModel();
            model.setTitle(form.getTitle());
            // While the form's dependent resources are unavailable, this is the downloading text
            // rather than the form's own description.
            model.setDescription(getResourceStatusDescription(form));
            model.setFormType(FormType.Template);
            model.setLastError(form.getLastError());
            model.setSqlKey(form.getSqlKey());
            model.setIdentifier(form.getIdentifier());
            model.setFormState(form.getState());

            adapter.add(model);
        }

        // With searching true every kind of item is listed. For example, 3 templates, 1 dispatch,
        // 2 drafts, no uploads and 4 history entries give 10 models.
        if (searching) {
            List<Form> dispatches = FormStore.getInstance().getDispatchedForms(this);
            List<Submission> drafts = FormStore.getInstance().getSavedSubmissions(this);
            List<Submission> uploads = FormStore.getInstance().getUploadQueue(this);

            for (Form form : dispatches) {
                AllListModel model = new AllListModel();

                model.setSqlKey(form.getSqlKey());
                model.setFormType(FormType.Dispatch);
                model.setFormState(form.getState());
                model.setLastError(form.getLastError());
                model.setDescription(getResourceStatusDescription(form));
                model.setTitle(form.getTitle());
                model.setIdentifier(form.getIdentifier());

                adapter.add(model);
            }

            for (Submission submission : drafts) {
                AllListModel model = new AllListModel();

                model.setTitle(submission.getForm().getTitle());
                model.setIdToServer(submission.getIdToServer());
                model.setSqlKey(submission.getSqlKey());
                model.setProgressPercentage(calculateFormProgress(submission));
                model.setSubmissionValid(submission.validate());
                // The draft's own description is used when it is non-empty. Otherwise the form's
                // description is used, but only when the draft has never been updated; a draft
                // with a last-update time and no description gets no description.
                if (!TextUtils.isEmpty(submission.getDescription())) {
                    model.setDescription(submission.getDescription());
                } else if (submission.getLastUpdate() == null) {
                    model.setDescription(submission.getForm().getDescription());
                }
                model.setFormType(FormType.Draft);
                model.setLastUpdated(submission.getLastUpdate());

                adapter.add(model);
            }

            for (Submission submission : uploads) {
                AllListModel model = new AllListModel();
                model.setFormType(FormType.Upload);
                model.setUploadState(submission.getState());
                model.setIdToServer(submission.getIdToServer());
                // Upload items show the submission time as their last update and always take the
                // form's description.
                model.setLastUpdated(submission.getSubmittedAt());
                model.setTitle(submission.getForm().getTitle());
                model.setDescription(submission.getForm().getDescription());
                model.setSqlKey(submission.getSqlKey());
                model.setProgressPercentage(calculateFormProgress(submission));

                adapter.add(model);
            }

            // The history cache is built in BaseFormFragment.onCreate, and its models are added to
            // the adapter unchanged.
            final List<AllListModel> history = getSubmissionHistoryCache().getSubmissionAllList();

            for (AllListModel model: history) {
                adapter.add(model);
            }
        }
    }

    @Override
    public void formAdded(Form form) {
        BaseActivity.queueOnUiThread(() -> {
            // Looking up by identifier makes this an upsert: a repeated add for the same form
            // replaces the existing row instead of adding a duplicate.
            AllListModel result = adapter.getModelById(form.getIdentifier());

            AllListModel model = new AllListModel();
            model.setTitle(form.getTitle());
            model.setDescription(getResourceStatusDescription(form));
            model.setFormType(FormType.Template);
            model.setFormState(form.getState());
            model.setLastError(form.getLastError());
            model.setSqlKey(form.getSqlKey());
            model.setIdentifier(form.getIdentifier());

            if (result == null) {
                adapter.add(model);
            } else {
                adapter.update(result, model);
            }
        });
    }

    @Override
    public void formRemoved(Form form) {
        BaseActivity.queueOnUiThread(() -> {
            AllListModel model = adapter.getModelById(form.getIdentifier());
            // A form that is not in the grid is ignored.
            if (model != null) {
                adapter.remove(model);
            }
        });
    }

    @Override
    public void formUpdated(Form original, Form updated) {
        BaseActivity.queueOnUiThread(() -> {

            // The row is found by the original form's identifier; when none matches, the update is
            // dropped and nothing is added.
            AllListModel result = adapter.getModelById(original.getIdentifier());

            if (result != null) {
                AllListModel model = new AllListModel();
                model.setTitle(updated.getTitle());
                model.setDescription(getResourceStatusDescription(updated));
                model.setFormType(FormType.Template);
                model.setFormState(updated.getState());
                model.setLastError(updated.getLastError());
                model.setSqlKey(updated.getSqlKey());
                model.setIdentifier(updated.getIdentifier());

                adapter.update(result, model);
            }

        });
    }

    /**
     * The dispatch, draft and upload callbacks do nothing, so those sections change only when
     * getFormStoreData(true) rebuilds them.
     */
    @Override
    public void dispatchAdded(Form form) {

    }

    @Override
    public void dispatchRemoved(Form form) {

    }

    @Override
    public void dispatchUpdated(Form original, Form updated) {

    }

    @Override
    public void savedSubmissionAdded(Submission submission) {

    }

    @Override
    public void savedSubmissionRemoved(Submission submission) {

    }

    @Override
    public void savedSubmissionUpdated(Submission original, Submission updated) {

    }

    @Override
    public void uploadQueueSubmissionAdded(Submission submission) {
    }

    @Override
    public void uploadQueueSubmissionRemoved(Submission submission) {
    }

    @Override
    public void uploadQueueSubmissionChanged(Submission submission) {
    }

    @Override
    public void requiresLocationPermission() {
        LocationsUtil.runLocator(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FormStore.getInstance().removeListener(this);
    }

    @Override
    public void onFormSearchQuery(String query) {
        // The query is stored on the adapter first so that filter and option changes can reapply
        // it later.
        adapter.setSearching(true);
        adapter.setSearchQuery(query);
        adapter.getFilter().filter(query);
    }

    @Override
    public void onFilterOptionChanged(FormType formType) {
        // Reapplies the stored query under the new type filter, so the text search and the type
        // filter act together.
        adapter.setFilter(formType);
        adapter.getFilter().filter(adapter.getSearchQuery());
    }

    @Override
    public void onFormSearchClosed() {
        // Search mode is switched off and the query is cleared here, but the result list is not
        // reloaded; removeFormSearchResults does that.
        adapter.setSearching(false);
        formCount.setVisibility(View.GONE);
        adapter.setSearchQuery(null);
    }

    @Override
    public void loadFormSearchResults() {
        // Rebuilds with all sections so that search can match drafts, uploads, dispatches and
        // history as well as templates.
        getFormStoreData(true);
    }

    @Override
    public void removeFormSearchResults() {
        getFormStoreData(false);
    }

    @Override
    public void onFormSearchOpened() {
        // Reopening the search reapplies the last stored query rather than starting with an empty
        // one.
        adapter.setSearching(true);
        adapter.getFilter().filter(adapter.getSearchQuery());
    }

    /**
     * Only the first two empty-state lines are set, both to the no-results texts; the third and
     * fourth lines are left as they are.
     */
    public void emptyView(Boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);

            emptyViewFirstLine.setText(R.string.all_forms_fragment_search_no_results_line_one);
            emptyViewSecondLine.setText(R.string.all_forms_fragment_search_no_results_line_two);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void resourceUpdated() {
        // Descriptions depend on whether resources are available, so the list is cleared and
        // rebuilt after a resource change.
        models.clear();
        adapter.notifyDataSetChanged();
        getFormStoreData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on every resume and removed only in onDestroy.
        FormStore.getInstance().addListener(this);
    }
}
