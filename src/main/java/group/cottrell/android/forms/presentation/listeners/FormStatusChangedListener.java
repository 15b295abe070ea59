package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface created to listen for Submission and Draft deletions and submits
 */

public interface FormStatusChangedListener {
    /**
     * Carries no details, so implementers must re-read submissions and drafts themselves.
     */
    void formStatusModified();
}
