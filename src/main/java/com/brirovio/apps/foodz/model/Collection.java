/*
 * Maps one row of the Collections table through ORMLite, keeping a full image and a thumbnail as
 * byte blobs beside their paths. getImage and getThumb each decode their own bytes lazily and
 * cache the Bitmap in a field that is not persisted. RestaurantsId is also not stored in this
 * table.
 */
package com.brirovio.apps.foodz.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Collections")
public class Collection {

    public static final String IS_PREMIUM = "IsPremium";
    public static final String IS_ACTIVE = "IsActive";
    @DatabaseField(id = true)
    public int Id;
    @DatabaseField
    public String Title;
    @DatabaseField
    public int Count;
    @DatabaseField
    public String ImagePath;
    @DatabaseField
    public String ThumbPath;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] ImageByte;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] ThumbByte;
    @DatabaseField
    public Boolean IsPremium;
    @DatabaseField
    public int PremiumOrder;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date UpdateDate;
    @DatabaseField
    public Boolean IsActive;
    @DatabaseField
    public int Type;

    public Bitmap Image;
    public Bitmap Thumb;

    public List<RestaurantInCollection> RestaurantsId;

    /**
     * Decodes ImageByte only while Image is null, so a decode that fails or is skipped for empty
     * bytes is tried again on the next call. Once an image is cached, later changes to ImageByte
     * are not seen.
     */
    public Bitmap getImage() {
        if (Image != null)
            return Image;

        if (ImageByte != null && ImageByte.length > 0)
            Image = BitmapFactory.decodeByteArray(ImageByte, 0, ImageByte.length);

        return Image;
    }

    /**
     * Uses the same lazy decode and cache as getImage, reading ThumbByte into Thumb; the two
     * caches are independent.
     */
    public Bitmap getThumb() {
        if (Thumb != null)
            return Thumb;

        if (ThumbByte != null && ThumbByte.length > 0)
            Thumb = BitmapFactory.decodeByteArray(ThumbByte, 0, ThumbByte.length);

        return Thumb;
    }
}
