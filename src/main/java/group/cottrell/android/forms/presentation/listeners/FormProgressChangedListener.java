package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface created to listen for changes in the progress of the form.
 */
public interface FormProgressChangedListener {
    /**
     * Receives the form's new progress value after a change.
     */
    void progressChanged(int progress);
}
