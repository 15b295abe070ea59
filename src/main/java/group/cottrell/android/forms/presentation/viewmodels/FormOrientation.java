/*
 * Reads an activity's current screen orientation and can request a fixed one.
 * resolveCurrentOrientation maps landscape to Landscape and every other configuration value to
 * Portrait, so it never returns ScreenRotation.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public enum FormOrientation {
    ScreenRotation,
    Landscape,
    Portrait;

    public static FormOrientation resolveCurrentOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Landscape;
        }
        return Portrait;
    }

    public static void setOrientation(Activity activity, FormOrientation orientation) {
        // ScreenRotation matches neither branch, so the requested orientation stays as it was; a
        // null argument throws at equals.
        if (orientation.equals(Landscape)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.equals(Portrait)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
