/*
 * Runs a swipe tutorial on one submission row in two steps. run opens the left edge; after it
 * opens, a target for the retry action shows one second later. Finishing that target opens the
 * right edge, whose target for the remove action follows after the same delay. Finishing the
 * remove target marks the tour tag, closes the row, drops its swipe listeners and posts a
 * RefreshSubmissionsEvent. The start condition counts how many times the tag has been marked
 * instead of checking a single done flag.
 */
package group.cottrell.android.forms.presentation.tours;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.events.BusProvider;
import group.cottrell.android.forms.presentation.events.RefreshSubmissionsEvent;

import jonathanfinerty.once.Amount;
import jonathanfinerty.once.Once;

public class SubmissionTour {

    /**
     * Once tag marked each time the remove step completes.
     */
    public static final String TAG_SUBMISSIONS_TOUR = "group.cottrell.android.forms.ui.FormCompletionTabActivity.SubmissionsTour";
    /**
     * Shared id of both tap targets.
     */
    private static final int SUBMISSION_SWIPE_LEFT_TUTORIAL = 1;
    private SwipeLayout swipeLayout;
    private View retryAction;
    private View removeAction;
    private Activity activity;

    public SubmissionTour(SwipeLayout swipeLayout, View retryAction, View removeAction, Activity activity) {
        this.swipeLayout = swipeLayout;
        this.retryAction = retryAction;
        this.removeAction = removeAction;
        this.activity = activity;
    }

    /**
     * TourUtil.listener ensures the right edge is opened only once per target, whichever way it
     * closes.
     */
    private void retryActionTour(View anchorView, Activity activity) {
        TapTargetView.showFor(activity,
                TapTarget.forView(anchorView, activity.getString(R.string.tour_swipe_upload_to_retry_title),
                        activity.getString(R.string.tour_swipe_upload_to_retry_description))
                        .textColor(android.R.color.black)
                        .targetRadius(80)
                        .id(SUBMISSION_SWIPE_LEFT_TUTORIAL)
                        .transparentTarget(true)
                        .outerCircleColor(R.color.colorOrange),
                TourUtil.listener(() -> swipeLayout.open(SwipeLayout.DragEdge.Right)));
    }

    private void removeActionTour(View anchorView, Activity activity) {
        TapTargetView.showFor(activity,
                TapTarget.forView(anchorView, activity.getString(R.string.tour_swipe_upload_to_remove),
                        activity.getString(R.string.tour_swipe_upload_to_remove_description) +
                                "\n" + activity.getString(R.string.tour_swipe_tap_to_complete))
                        .textColor(android.R.color.black)
                        .targetRadius(80)
                        .id(SUBMISSION_SWIPE_LEFT_TUTORIAL)
                        .transparentTarget(true)
                        .outerCircleColor(R.color.colorRed),
                TourUtil.listener(() -> {
                    // Each completed tour adds one mark to the tag count that run checks.
                    Once.markDone(TAG_SUBMISSIONS_TOUR);
                    swipeLayout.close();
                    swipeLayout.removeAllSwipeListener();
                    BusProvider.getInstance().post(new RefreshSubmissionsEvent());
                }));
    }

    public void run() {
        // The tour starts only outside test mode and only while Once reports exactly four marks of
        // the tag for this install; with three or five marks it does nothing.
        if (!FormsApplication.isTestMode() && Once.beenDone(Once.THIS_APP_INSTALL, TAG_SUBMISSIONS_TOUR, Amount.exactly(4))) {
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    // Only an opened left or right edge schedules a target, each one second later
                    // through a Handler on the current thread's looper.
                    if (layout.getDragEdge() == SwipeLayout.DragEdge.Left) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> retryActionTour(retryAction, activity), 1000);
                    } else if (layout.getDragEdge() == SwipeLayout.DragEdge.Right) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> removeActionTour(removeAction, activity), 1000);
                    }
                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });
            // The first open is queued on the view, so it runs from the message queue rather than
            // inside run.
            swipeLayout.post(() -> swipeLayout.open(SwipeLayout.DragEdge.Left));
        }
    }
}
