/*
 * Groups restaurants under a titled collection with image paths and a premium flag, and decodes
 * stored image bytes into Bitmaps on first use. All fields are public, and no constructor sets
 * Thumb, ThumbByte, RestaurantCount or Restaurants.
 */
package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public final class RestaurantCollection
{
    public int id;

    public int RestaurantCount;

    public String Title;
    public String ImagePath;
    public String ThumbPath;
    public String UpdateDate;

    public boolean IsPremium;

    public Bitmap Thumb;
    public Bitmap Image;

    public byte[] ThumbByte;

    public byte[] ImageByte;

    /**
     * Constructors fill only the ids; Restaurants stays null unless a caller fills it, and
     * RestaurantCount is not derived from either list.
     */
    public ArrayList<Integer> RestaurantsId;
    public ArrayList<Restaurant> Restaurants;

    public RestaurantCollection()
    {
    }

    public RestaurantCollection(int id, String title, String imagePath, String thumbPath, String updateDate, boolean isPremium, byte[] imageByte, ArrayList<Integer> restaurantsId)
    {
        this.id = id;
        this.Title = title;
        this.ImagePath = imagePath;
        this.ThumbPath = thumbPath;
        this.UpdateDate = updateDate;

        this.ImageByte = imageByte;

        this.IsPremium = isPremium;
        this.RestaurantsId = restaurantsId;
    }

    public RestaurantCollection(int id, String title, String imagePath, String thumbPath, String updateDate, boolean isPremium, ByteArrayBuffer imageByte, ArrayList<Integer> restaurantsId)
    {
        this.id = id;
        this.Title = title;
        this.ImagePath = imagePath;
        this.ThumbPath = thumbPath;
        this.UpdateDate = updateDate;

        // A null buffer leaves ImageByte null; otherwise its contents become a plain byte array
        // through toByteArray.
        this.ImageByte = imageByte != null ? imageByte.toByteArray() : null;

        this.IsPremium = isPremium;
        this.RestaurantsId = restaurantsId;
    }

    public RestaurantCollection(int id, String title, String imagePath, String thumbPath, String updateDate)
    {
        this.id = id;
        this.Title = title;
        this.ImagePath = imagePath;
        this.ThumbPath = thumbPath;
        this.UpdateDate = updateDate;
    }

    /**
     * Returns the cached Bitmap, or decodes ThumbByte and keeps the result; with no bytes, or
     * bytes decodeByteArray cannot read, Thumb stays null and the next call tries again.
     */
    public Bitmap getThumb()
    {
        if (Thumb != null)
            return Thumb;
        else if (ThumbByte != null)
            Thumb = BitmapFactory.decodeByteArray(ThumbByte, 0, ThumbByte.length);

        return Thumb;
    }

    /**
     * Same caching and retry as getThumb, over ImageByte and Image.
     */
    public Bitmap getImage()
    {
        if (Image != null)
            return Image;
        else if (ImageByte != null)
            Image = BitmapFactory.decodeByteArray(ImageByte, 0, ImageByte.length);

        return Image;
    }
}
