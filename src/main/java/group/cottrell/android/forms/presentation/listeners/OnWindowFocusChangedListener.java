package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface created to handle notifications of onWindowFocusChanged
 */

public interface OnWindowFocusChangedListener {
    /**
     * hasFocus follows the Activity callback of the same name.
     */
    void onWindowFocusChanged(boolean hasFocus);
}
