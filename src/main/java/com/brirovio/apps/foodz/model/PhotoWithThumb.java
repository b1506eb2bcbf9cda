/*
 * Maps one row of the RestaurantPhotos table, holding a photo and its thumbnail both as paths and
 * as byte blobs, tied to a Restaurant stored by id. getPhoto and getThumb each lazily decode their
 * own blob into a Bitmap cached in a field that is not persisted.
 */
package com.brirovio.apps.foodz.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "RestaurantPhotos")
public class PhotoWithThumb {

    public static final String IS_FIRST_PAGE = "IsFirstPage";
    @DatabaseField(id = true)
    public int IdPhoto;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public Restaurant Restaurant;

    /**
     * Unlike the Boolean columns elsewhere, this primitive cannot hold null and is false until
     * set.
     */
    @DatabaseField
    public boolean IsFirstPage;

    @DatabaseField
    public String PhotoPath;

    @DatabaseField
    public String ThumbPath;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] PhotoByte;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] ThumbByte;

    /**
     * Restaurant_id is the column ORMLite derives for the Restaurant foreign field, which is the
     * field name plus "_id".
     */
    public static final String ID_RESTAURANT = "Restaurant_id";
    public static final String THUMB_PATH = "ThumbPath";
    public static final String PHOTO_BYTE = "PhotoByte";
    public Bitmap PhotoBmp;
    public Bitmap ThumbBmp;


    /**
     * Returns null when PhotoByte is null or empty; getThumb follows the same rule for ThumbByte.
     */
    public Bitmap getPhoto() {
        if(PhotoBmp != null)
            return  PhotoBmp;

        if(PhotoByte != null && PhotoByte.length > 0) {
            PhotoBmp = BitmapFactory.decodeByteArray(PhotoByte, 0, PhotoByte.length);
        }
        return PhotoBmp;
    }

    public Bitmap getThumb() {
        if(ThumbBmp != null)
            return  ThumbBmp;

        if(ThumbByte != null && ThumbByte.length > 0) {
            ThumbBmp = BitmapFactory.decodeByteArray(ThumbByte, 0, ThumbByte.length);
        }
        return ThumbBmp;
    }
}
