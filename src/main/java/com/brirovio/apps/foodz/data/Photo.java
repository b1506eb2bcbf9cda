package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;

/**
 * Represents a Photo object with all necessary information associated to it
 */
public final class Photo {
    public String Path; //Photo path
    public int idRestaurant; //To which the photo belongs
    public Bitmap Image; //Photo image
    public Restaurant Restaurant;
    public boolean isTopResto;

    /**
     * Path is stored as given, unlike the Restaurant constructor; idRestaurant stays 0.
     */
    public Photo(String path, Bitmap image) {
        this.Path = path;
        Image = image;
    }

    public Photo(int idRestaurant, String path) {
        this.idRestaurant = idRestaurant;
        this.Path = path;
    }

    public Photo(String path, Bitmap image, boolean isTOPResto) {
        this.Path = path;
        Image = image;
        this.isTopResto = isTOPResto;
    }

    /**
     * Spaces in the restaurant's path become %20 here, as in the adapter's image URL. The
     * restaurant and its path must be non-null.
     */
    public Photo(Restaurant restaurant,  Bitmap image, boolean isTopResto) {
        Image = image;
        Restaurant = restaurant;
        Path = restaurant.getPath().replace(" ", "%20");
        this.isTopResto = isTopResto;
    }
}
