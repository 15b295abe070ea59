package group.cottrell.android.forms.presentation.listeners;

/**
 * Simple interface to notify when a form has been submitted for completion.
 */
public interface OnFormCompletedListener {
    /**
     * Carries no form data. Listeners learn only that submission happened.
     */
    void formSubmitted();
}
