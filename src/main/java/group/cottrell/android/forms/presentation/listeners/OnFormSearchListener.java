/*
 * Callbacks for form search: opening and closing it, query text, loading or removing results, and
 * FormType filter changes.
 */
package group.cottrell.android.forms.presentation.listeners;

import group.cottrell.android.forms.presentation.viewmodels.FormType;

public interface OnFormSearchListener {
    void loadFormSearchResults();
    void onFormSearchQuery(String query);
    void removeFormSearchResults();
    void onFormSearchClosed();
    void onFilterOptionChanged(FormType type);
    void onFormSearchOpened();
}
