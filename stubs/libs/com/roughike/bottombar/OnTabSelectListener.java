/*
 * Replacement for the OnTabSelectListener interface of the BottomBar library (com.roughike.bottombar),
 * which no registry here serves. Written for this project from its callers.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    /** Called with the id of the tab that became selected. */
    void onTabSelected(int tabId);
}
