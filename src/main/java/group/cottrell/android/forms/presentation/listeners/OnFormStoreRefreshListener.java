/*
 * Callback interface with a single no-argument method, onRefresh.
 */
package group.cottrell.android.forms.presentation.listeners;

public interface OnFormStoreRefreshListener {
    void onRefresh();
}
