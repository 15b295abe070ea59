package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface created to listen for Sub-Form Fragment deletions
 */

public interface OnSubFormRemovedListener {
    /**
     * position is the index of the removed sub-form fragment.
     */
    void subFormRemoved(int position);
}
