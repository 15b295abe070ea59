package group.cottrell.android.forms.data;

/**
 * Receives the changes to the FormStore's forms, dispatches (oneshot forms), saved submissions and
 * upload queue. FormStore holds its listeners weakly.
 */
public interface FormStoreListener {

    void formAdded(Form form);

    void formUpdated(Form original, Form updated);

    void formRemoved(Form form);

    void dispatchAdded(Form form);

    void dispatchUpdated(Form original, Form updated);

    void dispatchRemoved(Form form);

    void savedSubmissionAdded(Submission submission);

    void savedSubmissionUpdated(Submission original, Submission updated);

    void savedSubmissionRemoved(Submission submission);

    void uploadQueueSubmissionAdded(Submission submission);

    void uploadQueueSubmissionChanged(Submission submission);

    void uploadQueueSubmissionRemoved(Submission submission);

    /**
     * Called when a form that geostamps its answers changes state; such a form needs location
     * permission.
     */
    default void requiresLocationPermission() {
    }
}
