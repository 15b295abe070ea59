package group.cottrell.android.forms.presentation.tours;

import com.getkeepsafe.taptargetview.TapTargetView;

public class TourUtil {

    /**
     * Every way a step can end runs r: target click, long click, cancel, outside tap or dismissal.
     * r must therefore handle being reached from any of them.
     */
    public static TapTargetView.Listener listener(Runnable r) {
        return new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                r.run();
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);
                r.run();
            }

            @Override
            public void onTargetCancel(TapTargetView view) {
                super.onTargetCancel(view);
                // Closes the view as not tapped before r runs.
                view.dismiss(false);
                r.run();
            }

            @Override
            public void onOuterCircleClick(TapTargetView view) {
                super.onOuterCircleClick(view);
                view.dismiss(false);
                r.run();
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                super.onTargetDismissed(view, userInitiated);
                view.dismiss(false);
                r.run();
            }
        };
    }
}
