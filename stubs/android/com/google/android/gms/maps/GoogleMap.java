// Stand-in for the Google Maps SDK, used under Robolectric.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera target and the markers, and writes them into the view of its fragment.
 */
public class GoogleMap {

    private LatLng cameraPosition;
    private final List<Marker> markers = new ArrayList<>();
    private TextView view;

    GoogleMap() {
    }

    /**
     * The stand-in draws no location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.target;
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    public LatLng getCameraPosition() {
        return cameraPosition;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    void setView(TextView view) {
        this.view = view;
        show();
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (cameraPosition != null) {
            text.append(cameraPosition.latitude).append(", ").append(cameraPosition.longitude);
        }
        for (Marker marker : markers) {
            text.append('\n').append(marker.getTitle());
        }
        view.setText(text);
    }
}
