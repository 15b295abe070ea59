package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface which denotes an Activity as a listener for said resource being updated.
 */

public interface OnResourceUpdatedListener {
    /**
     * The call does not say which resource changed, so the listener must re-read it.
     */
    void resourceUpdated();
}
