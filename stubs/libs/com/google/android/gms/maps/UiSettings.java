/*
 * Plain stand-in for part of play-services-maps (the map renderer), which no registry here serves
 * in a form that fits this code (the served 17.0.0 is built on androidx). Written for this project
 * from its callers; it draws no map.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /** Nothing is drawn to scroll. */
    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
