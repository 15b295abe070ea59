package group.cottrell.android.forms.presentation.activities;

import android.content.Intent;
import android.util.SparseArray;

import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.presentation.listeners.ActivityLifecycleListener;
import group.cottrell.android.forms.presentation.listeners.FormActivityListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that host question controllers. It starts activities for the controllers
 * and hands each result to the listener and answer given at the start, and it passes its own
 * onPause and onDestroy on to the controllers that asked for them.
 */
public class FormTrackingActivity extends BaseCompatActivity {

    /** Request codes stay within the 16 bits FragmentActivity accepts. */
    private static final int FIRST_TRACKING_REQUEST_CODE = 0x4000;
    private static final int LAST_TRACKING_REQUEST_CODE = 0x7fff;

    private final SparseArray<TrackedActivity> trackedActivities = new SparseArray<>();
    private final List<ActivityLifecycleListener> lifecycleListeners = new ArrayList<>();
    private int nextRequestCode = FIRST_TRACKING_REQUEST_CODE;

    /**
     * Starts the intent for a result. When it arrives, the listener gets the result code, the
     * data, this activity and the answer.
     */
    public void startAndTrackActivity(Intent intent, FormActivityListener listener, Answer answer) {
        int requestCode = nextRequestCode;
        nextRequestCode = (nextRequestCode == LAST_TRACKING_REQUEST_CODE)
                ? FIRST_TRACKING_REQUEST_CODE : nextRequestCode + 1;
        trackedActivities.put(requestCode, new TrackedActivity(listener, answer));
        startActivityForResult(intent, requestCode);
    }

    public void addActivityDestroyedListener(ActivityLifecycleListener listener) {
        if (!lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TrackedActivity tracked = trackedActivities.get(requestCode);
        if (tracked != null) {
            trackedActivities.remove(requestCode);
            tracked.listener.activityResult(resultCode, data, this, tracked.answer);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        for (ActivityLifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (ActivityLifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onDestroy();
        }
        lifecycleListeners.clear();
        trackedActivities.clear();
        super.onDestroy();
    }

    private static final class TrackedActivity {
        final FormActivityListener listener;
        final Answer answer;

        TrackedActivity(FormActivityListener listener, Answer answer) {
            this.listener = listener;
            this.answer = answer;
        }
    }
}
