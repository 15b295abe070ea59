/*
 * Builds a frame animation from a numbered series of drawables that are looked up by resource name
 * at runtime.
 */
package group.cottrell.android.forms.presentation.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class AnimationUtils {

    // builds the loading animation from the dm_loading_40 .. dm_loading_50 drawables, 20 ms per frame
    public static AnimationDrawable getDeviceMagicLoadingAnimation(Context context) {
        AnimationDrawable animationDrawable = new AnimationDrawable();

        // Eleven frames, 40 through 50 inclusive, so one pass of the animation lasts 220 ms.
        for (int x = 40; x <= 50; x++) {
            // getIdentifier returns 0 for a missing name, and getDrawable then fails, so every
            // numbered drawable must exist.
            Drawable frame = ContextCompat.getDrawable(context, context.getResources()
                    .getIdentifier("dm_loading_" + x, "drawable", context.getPackageName()));
            animationDrawable.addFrame(frame, 20);
        }
        return animationDrawable;
    }
}
