/*
 * Runs a one-time swipe tutorial on a single draft row. run opens the row's left edge, and once it
 * is open a tap target for the submit action appears after one second. Finishing that target opens
 * the right edge, which in the same way shows a target for the delete action after one second.
 * Finishing the delete target records the tour as done, closes the row, detaches its swipe
 * listeners and posts a RefreshDraftsEvent on the bus. The swipe layout, both action views and the
 * Activity are held from construction for these steps.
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
import group.cottrell.android.forms.presentation.events.RefreshDraftsEvent;

import jonathanfinerty.once.Once;

public class DraftTour {

    /**
     * Key under which Once records that the draft tour has been completed.
     */
    public static final String TAG_DRAFT_TOUR = "group.cottrell.android.forms.ui.FormCompletionTabActivity.DraftTour";
    /**
     * Used as the id of both tap targets.
     */
    private static final int DRAFT_SWIPE_LEFT_TUTORIAL = 1;
    private SwipeLayout swipeLayout;
    private View submitAction;
    private View deleteAction;
    private Activity activity;

    public DraftTour(SwipeLayout swipeLayout, View submitAction, View deleteAction, Activity activity) {
        this.swipeLayout = swipeLayout;
        this.submitAction = submitAction;
        this.deleteAction = deleteAction;
        this.activity = activity;
    }

    /**
     * Wrapped in TourUtil.listener, so the right-edge open runs once however the target is closed.
     */
    private void submitActionTour(View anchorView, Activity activity) {
        TapTargetView.showFor(activity,
                TapTarget.forView(anchorView, activity.getString(R.string.tour_swipe_draft_to_submit_title),
                        activity.getString(R.string.tour_swipe_draft_to_submit_description))
                        .textColor(android.R.color.black)
                        .targetRadius(80)
                        .id(DRAFT_SWIPE_LEFT_TUTORIAL)
                        .transparentTarget(true)
                        .outerCircleColor(R.color.colorOrange),
                TourUtil.listener(() -> swipeLayout.open(SwipeLayout.DragEdge.Right)));
    }

    private void deleteActionTour(View anchorView, Activity activity) {
        TapTargetView.showFor(activity,
                TapTarget.forView(anchorView, activity.getString(R.string.tour_swipe_draft_to_delete),
                        activity.getString(R.string.tour_swipe_draft_to_delete_description) +
                                "\n" + activity.getString(R.string.tour_swipe_tap_to_complete))
                        .textColor(android.R.color.black)
                        .targetRadius(80)
                        .id(DRAFT_SWIPE_LEFT_TUTORIAL)
                        .transparentTarget(true)
                        .outerCircleColor(R.color.colorRed),
                TourUtil.listener(() -> {
                    // Marking done only at this last step means a tour that stops earlier starts
                    // again on a later call to run.
                    Once.markDone(TAG_DRAFT_TOUR);
                    swipeLayout.close();
                    swipeLayout.removeAllSwipeListener();
                    BusProvider.getInstance().post(new RefreshDraftsEvent());
                }));
    }

    /**
     * Does nothing in test mode or when the tour is already recorded as done for this install.
     */
    public void run() {
        if (!FormsApplication.isTestMode() && !(Once.beenDone(Once.THIS_APP_INSTALL, TAG_DRAFT_TOUR))) {
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    // Only the left and right edges trigger a target; the one-second delay is
                    // posted on a Handler bound to the current thread's looper.
                    if (layout.getDragEdge() == SwipeLayout.DragEdge.Left) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> submitActionTour(submitAction, activity), 1000);
                    } else if (layout.getDragEdge() == SwipeLayout.DragEdge.Right) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> deleteActionTour(deleteAction, activity), 1000);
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
