package group.cottrell.android.forms.presentation.listeners;

import android.view.MotionEvent;

/**
 * Interface created to listen for catchall events from a Fragment which would normally be tied to a Widget.
 */

public interface OnFragmentTouchListener {
    /**
     * Receives only the raw event, without the view that was touched.
     */
    void fragmentTouchedEvent(MotionEvent event);
}
