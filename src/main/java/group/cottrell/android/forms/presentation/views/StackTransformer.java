/*
 * Shifts stacked form pages horizontally on tablets: each transformPage call either moves one view
 * by its position times an overlap factor, offset to centre the stack, or centres a single page on
 * the display. Flags set from outside steer the next transform and are cleared by it, and the
 * overlap factor falls back to its orientation default once the last page is transformed. In
 * portrait, the computed shifts are also reported to weakly held listeners.
 */
package group.cottrell.android.forms.presentation.views;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import group.cottrell.android.forms.presentation.listeners.OnScalePageCompletedListener;
import group.cottrell.android.forms.presentation.listeners.ShiftValueListener;
import group.cottrell.android.forms.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StackTransformer {

    private int numberOfStacked;

    private float overlapFactor;

    private float defaultOverlapFactor;

    private Boolean initialForm = false;

    private Boolean animateSingleForm = false;

    private Boolean isSwiped = false;

    private boolean redraw = false;

    private OnScalePageCompletedListener onScalePageCompletedListener;

    private List<WeakReference<ShiftValueListener>> valueListeners;

    private Activity context;

    public StackTransformer(int numberOfStacked, float overlapFactor, Activity context) {
        this.numberOfStacked = numberOfStacked;
        this.overlapFactor = overlapFactor;
        this.context = context;
        this.defaultOverlapFactor = DEFAULT_SWIPE_OVERLAY_FACTOR();
    }

    public void transformPage(View view, float position) {
        if (Utils.isTablet(context)) {
            int pageWidth = view.getWidth();

            // Initial or single-page layout centres the page on the display width; for example, a
            // 1600 px display and a 1000 px page give 300. Both flags then clear, so only this one
            // transform uses them.
            if (initialForm || numberOfStacked == 1) {
                int shiftFactor = (getParentWidth() - pageWidth) / 2;

                if (animateSingleForm) {
                    view.animate().translationX(shiftFactor);
                } else {
                    view.setTranslationX(shiftFactor);
                }
                initialForm = false;
                animateSingleForm = false;
            } else {
                // With the portrait overlap of 160 and three pages, center is 160*3*0.325/2 = 78,
                // so position 1 shifts by 82 and position 2 by 242; a swiped pass drops this
                // centring offset.
                float center = (overlapFactor * numberOfStacked) * 0.325f / 2;

                if (isSwiped) center = 0;

                float shiftTranslation = position * overlapFactor - center;

                // Listeners get the shift before the position-0 override, so in the example above
                // page 0 reports -78 while it is drawn at 0.
                if (!isSwiped) updateValueListeners(shiftTranslation);

                if (position == 0f) shiftTranslation = 0f;

                view.animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationX(shiftTranslation);

                // This is an exact float match, so the reset to the orientation default and the
                // clearing of the swipe flag happen only when an integral position equals the last
                // index.
                if (position == numberOfStacked - 1) {
                    overlapFactor = DEFAULT_SWIPE_OVERLAY_FACTOR() * multiplier();
                    isSwiped = false;
                }
            }
        }
    }

    public void scalePage(View view) {
        // scaleXBy adds 1 to the current scale, so a page at scale 1 animates to 2 before the
        // listener is notified.
        view.animate().scaleXBy(1f).scaleYBy(1f).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (onScalePageCompletedListener != null)
                    onScalePageCompletedListener.onScaleCompleted();
            }
        });
    }

    public void setNumberOfStacked(int numberOfStacked) {
        this.numberOfStacked = numberOfStacked;
    }

    public void setOverlapFactor(float overlapFactor) {
        this.overlapFactor = overlapFactor;
    }

    public float getDefaultOverlapFactor() {
        return defaultOverlapFactor;
    }

    public void setOnScalePageCompletedListener(OnScalePageCompletedListener onScalePageCompletedListener) {
        this.onScalePageCompletedListener = onScalePageCompletedListener;
    }

    public void setInitialForm(Boolean initialForm) {
        this.initialForm = initialForm;
    }

    public void setAnimateSingleForm(Boolean animateSingleForm) {
        this.animateSingleForm = animateSingleForm;
    }

    public void setSwiped(Boolean swiped) {
        isSwiped = swiped;
    }

    public void setRedraw(boolean redraw) {
        this.redraw = redraw;
    }

    public int multiplier() {
        return Utils.isPortrait(context) ? 4 : 6;
    }

    public void updateOverlayFactor() {
        overlapFactor = DEFAULT_SWIPE_OVERLAY_FACTOR() * multiplier();
    }

    /**
     * The base overlap is 40 in portrait and 80 otherwise; multiplied by multiplier(), the working
     * factor becomes 160 or 480.
     */
    public int DEFAULT_SWIPE_OVERLAY_FACTOR() {
        return Utils.isPortrait(context) ? 40 : 80;
    }

    public void updateValueListeners(float shift) {
        if (Utils.isPortrait(context)) {
            if (valueListeners != null) {
                for (WeakReference<ShiftValueListener> listenerWeakRef : valueListeners) {
                    // Weak references let listeners be collected; cleared entries are skipped but
                    // stay in the list.
                    if (listenerWeakRef.get() != null) {
                        listenerWeakRef.get().result((int)shift);
                    }
                }
            }
        }
    }

    public void addValueListener(ShiftValueListener listener) {
        if (valueListeners == null) {
            valueListeners = new ArrayList<>();
        }
        valueListeners.add(new WeakReference<ShiftValueListener>(listener));
    }

    private int getParentWidth() {
        // Uses the full width in pixels of the default display, not the width of any parent view.
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Replaces the activity used for the tablet and orientation checks and for the display width;
     * defaultOverlapFactor keeps the value computed at construction.
     */
    public void setContext(Activity activity){
        context = activity;
    }
}
