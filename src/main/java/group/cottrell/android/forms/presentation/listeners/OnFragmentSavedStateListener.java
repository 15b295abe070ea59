package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface created to handle Fragment savedState Bundles.
 */
public interface OnFragmentSavedStateListener {
    /**
     * Each call carries one string key and one string value for saved state.
     */
    void onSavedState(String key, String value);
}
