/*
 * Plain stand-in for part of play-services-maps (the map renderer), which no registry here serves
 * in a form that fits this code (the served 17.0.0 is built on androidx). Written for this project
 * from its callers; it draws no map.
 * A support-library fragment whose view is a MapView; getMapAsync hands on its map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) {
            mapView = new MapView(getActivity());
        }
        mapView.getMapAsync(callback);
    }
}
