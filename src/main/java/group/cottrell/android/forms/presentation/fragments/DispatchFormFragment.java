/*
 * Shows dispatched forms in a list and keeps that list current from several sources.
 * getFormStoreData reads FormStore's dispatched forms into DispatchModel rows held by the adapter,
 * either rebuilding the whole list or, during polling, merging into it. The dispatch callbacks of
 * FormStoreListener patch single rows, while resourceUpdated and refreshDataSource rebuild. A
 * DispatchNotificationEvent from the bus starts a timed polling run on refreshHandler. The adapter
 * is created in onViewCreated, so these data paths need that step to have run, and the store
 * listener is added in onResume and dropped in onDestroy.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import group.cottrell.android.forms.presentation.activities.MainActivity;
import group.cottrell.android.forms.presentation.adapters.DispatchListAdapter;
import group.cottrell.android.forms.presentation.events.BusProvider;
import group.cottrell.android.forms.presentation.events.DispatchNotificationEvent;
import group.cottrell.android.forms.presentation.listeners.OnResourceUpdatedListener;
import group.cottrell.android.forms.presentation.viewmodels.DispatchModel;
import group.cottrell.android.forms.presentation.views.AutofitRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DispatchFormFragment extends BaseFormFragment implements FormStoreListener, OnResourceUpdatedListener {
    /**
     * List handed to the adapter's constructor; this class itself changes rows only through the
     * adapter's add, update, remove and removeAll.
     */
    private List<DispatchModel> models = new ArrayList<>();
    private DispatchListAdapter adapter;
    /**
     * Delay before each polling run; with REFRESH_LIMIT at 5, one notification leads to six runs
     * spaced 3000 ms apart.
     */
    private static int REFRESH_INTERVAL_MILLISECONDS = 3000;
    private static int REFRESH_LIMIT = 5;
    /**
     * Shared by every polling chain, so onDestroy can cancel all pending runs with a single
     * removeCallbacksAndMessages(null) call.
     */
    private final Handler refreshHandler = new Handler();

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
        View view = inflater.inflate(R.layout.fragment_dispatch, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter exists only from here on; getFormStoreData and every store callback
        // dereference it, so they must not run before this point.
        adapter = new DispatchListAdapter(getActivity(), models);
        recyclerView.setAdapter(adapter);

        setSwipeRefreshLayout(swipeRefresh);
        getFormStoreData();
    }

    @Override
    public void onAttach(Context activity) {
        // The host must be a MainActivity, or the cast below throws ClassCastException;
        // registering makes resourceUpdated rebuild the list.
        super.onAttach(activity);
        ((MainActivity)activity).addResourceListener(this);
    }

    @Override
    void refreshDataSource() {
        // Hands the rebuild to BaseActivity.queueOnUiThread instead of running it directly in the
        // caller's frame.
        BaseActivity.queueOnUiThread(() -> {
            getFormStoreData();
        });
    }

    private void getFormStoreData(){
        getFormStoreData(false, true);
    }

    /**
     * refreshAdapter clears all rows first and isFormReady selects the polling merge. The default
     * call passes (false, true): the adapter is emptied, so every form becomes a new row. Polling
     * passes (true, false): existing rows stay, unseen forms are added, and only rows whose state
     * is not READY are replaced with fresh data.
     */
    private void getFormStoreData(boolean isFormReady, boolean refreshAdapter){
        if (refreshAdapter) {
            adapter.removeAll();
        }

        List<Form> dispatches = FormStore.getInstance().getDispatchedForms(this);

        for(Form form : dispatches){
            // Looked up before the new model is built; a null result means no row yet exists for
            // this identifier.
            DispatchModel result = this.adapter.getModelById(form.getIdentifier());
            DispatchModel model = new DispatchModel();
            model.setIdentifier(form.getIdentifier());
            model.setSqlKey(form.getSqlKey());
            model.setDescription(getResourceStatusDescription(form));
            model.setTitle(form.getTitle());
            model.setFormState(form.getState());
            model.setLastError(form.getLastError());

            if(isFormReady){
                // Forms that are already ready are left untouched during a polling refresh
                if(result == null) {
                    this.adapter.add(model);
                } else if (!result.getFormState().equals(Form.State.READY)) {
                    this.adapter.update(result, model);
                }
            } else if (result == null) {
                this.adapter.add(model);
            } else {
                this.adapter.update(result, model);
            }
        }

        // Rechecked after every pass, so an empty store shows the placeholder and any row hides
        // it.
        if(this.adapter.getItemCount() == 0) {
            emptyView(true);
        } else {
            emptyView(false);
        }
    }

    /**
     * Shows the placeholder with its three dispatch text lines, or hides it with GONE so it takes
     * no layout space.
     */
    public void emptyView(Boolean show) {
        if(show) {
            emptyView.setVisibility(View.VISIBLE);
            emptyViewSecondLine.setText(R.string.dispatch_empty_text_line_two);
            emptyViewThirdLine.setText(R.string.dispatch_empty_text_line_three);
            emptyViewFourthLine.setText(R.string.dispatch_empty_text_line_four);

        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void formAdded(Form f) {

    }

    @Override
    public void formRemoved(Form form) {

    }

    @Override
    public void formUpdated(Form original, Form updated) {

    }

    @Override
    public void dispatchAdded(Form form) {
        // Adds the form as a new row, or replaces the row with the same identifier, so a repeated
        // notice for one form does not create a second row.
        BaseActivity.queueOnUiThread(() -> {
            DispatchModel result = this.adapter.getModelById(form.getIdentifier());
            DispatchModel model = new DispatchModel();
            model.setSqlKey(form.getSqlKey());
            model.setDescription(getResourceStatusDescription(form));
            model.setTitle(form.getTitle());
            model.setIdentifier(form.getIdentifier());
            model.setFormState(form.getState());
            model.setLastError(form.getLastError());

            if(result == null) {
                this.adapter.add(model);
            } else {
                this.adapter.update(result, model);
            }
            if(this.adapter.getItemCount() == 0) {
                emptyView(true);
            } else {
                emptyView(false);
            }
        });
    }

    @Override
    public void dispatchRemoved(Form form) {
        BaseActivity.queueOnUiThread(() -> {
            DispatchModel model = this.adapter.getModelById(form.getIdentifier());
            if(model != null) {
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
    public void dispatchUpdated(Form original, Form updated) {
        BaseActivity.queueOnUiThread(() -> {
            // Finds the row by the original form's identifier but fills the model from updated, so
            // a row whose identifier changes is re-keyed; if no row matches, the update is added
            // as a new row.
            DispatchModel result = this.adapter.getModelById(original.getIdentifier());
            DispatchModel model = new DispatchModel();
            model.setTitle(updated.getTitle());
            model.setDescription(getResourceStatusDescription(updated));
            model.setSqlKey(updated.getSqlKey());
            model.setFormState(updated.getState());
            model.setLastError(updated.getLastError());
            model.setIdentifier(updated.getIdentifier());

            if(result == null) {
                this.adapter.add(model);
            } else {
                this.adapter.update(result, model);
            }
            if(this.adapter.getItemCount() == 0) {
                emptyView(true);
            } else {
                emptyView(false);
            }
        });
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
    public void uploadQueueSubmissionAdded(Submission s) {

    }

    @Override
    public void uploadQueueSubmissionRemoved(Submission s) {

    }

    @Override
    public void uploadQueueSubmissionChanged(Submission s) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onResume; clearing the handler also stops any polling chain
        // that would keep calling getFormStoreData after destruction.
        FormStore.getInstance().removeListener(this);
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void updateDispatches(DispatchNotificationEvent event){
        manuallyRefreshDispatchesHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        FormStore.getInstance().addListener(this);
    }

    @Override
    public void resourceUpdated() {
        getFormStoreData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so DispatchNotificationEvent polling starts
        // only while the fragment is started.
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

    // Polls the form store a limited number of times after a dispatch notification
    public void manuallyRefreshDispatchesHandler() {
        // One-element array so the anonymous Runnable can change the counter; each call gets its
        // own counter, so overlapping notifications run separate chains on the same handler.
        final int[] count = {0};

        // The shared no-argument Handler binds to the Looper of the thread that created the
        // fragment, so every run executes on that thread.
        final Handler handler = refreshHandler;
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Merges without clearing, so rows stay in place between runs and rows already
                // READY keep their data.
                getFormStoreData(true, false);
                count[0]++;
                // Checked after incrementing: runs 1 to 5 reschedule themselves, run 6 sees 6 and
                // stops, giving six refreshes after an initial 3 s delay, roughly 18 s in all.
                if (count[0] <= DispatchFormFragment.REFRESH_LIMIT) {
                    handler.postDelayed(this, DispatchFormFragment.REFRESH_INTERVAL_MILLISECONDS);
                } else {
                    handler.removeCallbacks(this);
                    count[0] = 0;
                }
            }
        };
        handler.postDelayed(refreshRunnable, DispatchFormFragment.REFRESH_INTERVAL_MILLISECONDS);
    }
}
