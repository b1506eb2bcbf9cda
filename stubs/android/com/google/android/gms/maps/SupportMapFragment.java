// Stand-in for the Google Maps SDK, used under Robolectric.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows its map as text: the camera target "lat, lon" and the marker titles, one a line. As with the
 * SDK, a map belongs to one view of the fragment: a new view gets a new, empty map.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map = new GoogleMap();
    private boolean viewMade;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        if (viewMade)
            map = new GoogleMap();
        viewMade = true;
        map.setView(view);
        return view;
    }
}
