// Stand-in for the Google Maps SDK, used under Robolectric.
package com.google.android.gms.maps.model;

/**
 * Title, snippet and position are copied once from the options; unlike the SDK's Marker, this one
 * has no setters to change them later.
 */
public final class Marker {

    private final String title;
    private final String snippet;
    private final LatLng position;

    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }
}
