// Stand-in for the Google Maps SDK, used under Robolectric.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
