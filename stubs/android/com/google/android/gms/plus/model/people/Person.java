// Stand-in for the Google Play services SDK, used under Robolectric.
package com.google.android.gms.plus.model.people;

/**
 * The signed-in person: name from the system property foodz.google.name, picture from
 * foodz.google.picture (optional). No profile page or location is shared.
 */
public class Person {

    public String getDisplayName() {
        return System.getProperty("foodz.google.name");
    }

    public Image getImage() {
        return new Image();
    }

    public String getUrl() {
        return null;
    }

    public String getCurrentLocation() {
        return null;
    }

    public static class Image {

        /**
         * The picture URL with the size parameter the service appends ("sz=50"), which callers
         * replace with their own size.
         */
        public String getUrl() {
            return System.getProperty("foodz.google.picture", "") + "?sz=50";
        }
    }
}
