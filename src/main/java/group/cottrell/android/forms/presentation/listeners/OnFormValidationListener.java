package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface created to listen for button clicks in Activity's toolbar
 */
public interface OnFormValidationListener {
    /**
     * Takes no arguments, so the implementer validates its own current form.
     */
    void validateForm();
}
