/*
 * Plain stand-in for part of play-services-maps (the map renderer), which no registry here serves
 * in a form that fits this code (the served 17.0.0 is built on androidx). Written for this project
 * from its callers; it draws no map.
 * A camera move: a new target, and a new zoom unless it is NaN.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
