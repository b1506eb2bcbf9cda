package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;

/**
 * Represents a collection of photos
 */
public class Album {
    /**
     * Plain holder; image stays null until a bitmap is assigned.
     */
    public String id;
    public String name;
    public long coverID;
    public int count;
    public Bitmap image;
}
