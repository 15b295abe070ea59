/*
 * Builds TapTargetView listeners that run a given action at most once, whichever of the target
 * callbacks ends the hint.
 */
package group.cottrell.android.forms.presentation.tours;

import com.getkeepsafe.taptargetview.TapTargetView;

public class TourUtil {

    public static TapTargetView.Listener listener(Runnable r) {
        return new TapTargetView.Listener() {
            // Per-listener flag, so when several of the callbacks below fire for the same target
            // the action still runs only once.
            private boolean ran;

            private void runOnce() {
                if (ran) return;
                ran = true;
                r.run();
            }

            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                runOnce();
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);
                runOnce();
            }

            // Cancel, outer-circle click and dismissal also call dismiss(false) on the view before
            // running the action.
            @Override
            public void onTargetCancel(TapTargetView view) {
                super.onTargetCancel(view);
                view.dismiss(false);
                runOnce();
            }

            @Override
            public void onOuterCircleClick(TapTargetView view) {
                super.onOuterCircleClick(view);
                view.dismiss(false);
                runOnce();
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                super.onTargetDismissed(view, userInitiated);
                view.dismiss(false);
                runOnce();
            }
        };
    }
}
