/*
 * Callbacks for the outcome of an application-state check and for opening settings.
 */
package group.cottrell.android.forms.presentation.views;

public interface ApplicationStateDialogListener {
    void stateChangeSucceeded();
    void stateChangeFailed();
    void settingsActivityStarted();
}
