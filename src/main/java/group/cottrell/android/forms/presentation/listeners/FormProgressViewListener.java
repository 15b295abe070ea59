package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface created to post event to and from Form Progress View
 */
public interface FormProgressViewListener {
    /**
     * Two separate events: the progress view closing and a request to submit.
     */
    void progressViewClosed();
    void submitForm();
}
