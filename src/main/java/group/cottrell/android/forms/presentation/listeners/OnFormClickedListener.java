package group.cottrell.android.forms.presentation.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Interface created to listen for catchall events from an activity which would normally be consumed by a fragment.
 */

public interface OnFormClickedListener {
    /**
     * Receives both the touched view and the raw motion event.
     */
    void formClicked(View view, MotionEvent event);
}
