/*
 * Abstract base for the form list fragments. When attached it takes the host MainActivity as its
 * refresh listener and keeps the activity, and in onCreate it builds a SubmissionHistoryCache. It
 * provides a progress percentage and a description helper to subclasses. A swipe gesture notifies
 * the refresh listener and then calls the subclass's refreshDataSource.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.ResourceStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.presentation.activities.MainActivity;
import group.cottrell.android.forms.presentation.listeners.OnFormStoreRefreshListener;
import group.cottrell.android.forms.util.SubmissionHistoryCache;

public abstract class BaseFormFragment extends Fragment {
    SwipeRefreshLayout swipeRefreshLayout;
    private OnFormStoreRefreshListener onFormStoreRefreshListener;
    private SubmissionHistoryCache submissionHistoryCache;

    private Activity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so getActivity already returns the host at this point.
        submissionHistoryCache = new SubmissionHistoryCache(this.getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the host to be MainActivity.
        setOnFormStoreRefreshListener((MainActivity) context);
        activity = (Activity)context;
    }

    /**
     * Sums the total and completed question counts over every answer and truncates the ratio to a
     * percentage. For example, answers of 3/4 and 2/6 give 5/10, which is 50. A null submission
     * gives 0. With zero questions 0/0 is NaN, and casting NaN to int also gives 0.
     */
    public int calculateFormProgress(Submission submission) {

        double formCompleteness = 0;
        if (submission == null) {
            return (int)formCompleteness;
        }

        double numberOfQuestion = 0;
        double questionsCompleted = 0;

        for (Answer answer: submission) {
            numberOfQuestion += answer.getFormCompletion().getTotalQuestions();
            questionsCompleted += answer.getFormCompletion().getQuestionsCompleted();
        }

        formCompleteness = (questionsCompleted / numberOfQuestion) * 100;

        return (int)formCompleteness;
    }

    abstract void refreshDataSource();

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;

        // The refresh listener is notified first, and then the subclass reloads its own data.
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            if (BaseFormFragment.this.onFormStoreRefreshListener != null) {
                BaseFormFragment.this.onFormStoreRefreshListener.onRefresh();
            }

            BaseFormFragment.this.refreshDataSource();

            // The spinner is hidden after a fixed 2000 ms whether or not the reload has finished;
            // Handler() binds to the looper of the thread that runs this listener.
            new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 2000);
        });
    }

    public void setOnFormStoreRefreshListener(OnFormStoreRefreshListener onFormStoreRefreshListener) {
        this.onFormStoreRefreshListener = onFormStoreRefreshListener;
    }

    /**
     * Returns the form's description when its dependent resources are available, otherwise the
     * downloading text. Before onAttach has set the activity, the fallback is an empty string.
     */
    public String getResourceStatusDescription(Form form){
        if (ResourceStore.getInstance().dependentResourcesAreAvailable(form)){
            return form.getDescription();
        }

        if (activity != null) {
            return activity.getString(R.string.resource_downloading_description);
        }

        return "";
    }

    public SubmissionHistoryCache getSubmissionHistoryCache() {
        return submissionHistoryCache;
    }
}
