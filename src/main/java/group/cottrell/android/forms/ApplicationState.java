package group.cottrell.android.forms;

/**
 * Identifies the possible states of the app.
 */
public enum ApplicationState {
    /**
     * Stored by name; renaming a constant breaks restoring saved state.
     */
    NO_STATE,
    NOT_ASSIGNED,
    SIGNING_UP,
    REQUEST_ASSIGNMENT,
    ASSIGNMENT_PENDING,
    ASSIGNED,
    CANCEL_ASSIGMENT,
    CONFLICT
}
