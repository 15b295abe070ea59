package group.cottrell.android.forms.presentation.listeners;

/**
 * An interface to manage Activity lifecycle events. Implemented as needed by classes that utilize AlertDialogs, wake locks, etc. Allows the delegate to mitigate leaks and other memory and resource issues.
 *
 */
public interface ActivityLifecycleListener {
    /**
     * Named after the Activity callbacks. Implementers release held dialogs or locks here.
     */
    void onDestroy();
    void onPause();
}
