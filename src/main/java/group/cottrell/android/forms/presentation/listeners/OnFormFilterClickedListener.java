/*
 * Callback that reports a filter option click, passing the clicked menu item as an int.
 */
package group.cottrell.android.forms.presentation.listeners;

public interface OnFormFilterClickedListener {
    void onFilterOptionClicked(int menuItem);
}
