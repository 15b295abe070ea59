/*
 * Immutable event holding one view resource id, set in the constructor and read through getTabId.
 */
package group.cottrell.android.forms.presentation.events;

import android.support.annotation.IdRes;

public class BottombarTabChangedEvent {
    public BottombarTabChangedEvent(@IdRes int tabId) {
        this.tabId = tabId;
    }

    public int getTabId() {
        return tabId;
    }

    private int tabId;
}
