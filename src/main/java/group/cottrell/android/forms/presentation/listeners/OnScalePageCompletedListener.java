package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface to notify listening classes when scaling animation process has completed.
 */

public interface OnScalePageCompletedListener {
    /**
     * Signals the end of the scaling animation, not its start.
     */
    void onScaleCompleted();
}
