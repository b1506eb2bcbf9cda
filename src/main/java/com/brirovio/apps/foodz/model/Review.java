/*
 * Maps a review row of Reviews and its Gson form: fields marked @Expose take part in JSON, and
 * fields marked @DatabaseField are stored. getPicture turns the stored picture bytes into a Bitmap
 * on demand and keeps it in PictureBmp.
 */
package com.brirovio.apps.foodz.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Public Class Review
 */
@DatabaseTable(tableName = "Reviews")
public class Review {
    public final static String ID_REVIEW = "ID";
    public final static String ID_CLIENT = "IDClient";
    public final static String ID_RESTAURANT = "IDRestaurant";
    public final static String IS_DELETED = "IsDeleted";

    // general
    @Expose
    @DatabaseField(id = true)
    public int ID;
    @Expose
    @DatabaseField()
    public Double Note;
    @Expose
    @DatabaseField()
    public String Title;
    @Expose
    @DatabaseField()
    public String Name;
    @Expose
    @DatabaseField()
    public String Detail;
    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DateTime;
    @Expose
    @DatabaseField()
    public int IDClient;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public Client Client;
    @Expose
    @DatabaseField()
    public String RestaurantName;
    @Expose
    @DatabaseField()
    public String RestaurantAddress;

    @Expose
    @DatabaseField()
    public boolean IsDeleted;
    @Expose
    @DatabaseField()
    public Date UpdatedDate;
    @Expose
    @DatabaseField()
    public String UserName;
    @Expose
    public String UserPicture;
    @Expose
    @DatabaseField()
    public int IDRestaurant;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public Restaurant Restaurant;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] Picture;
    /**
     * Neither stored nor exposed; only getPicture fills it, as a cache of the decoded Picture.
     */
    public Bitmap PictureBmp;

    /**
     * Returns the cached Bitmap when there is one; otherwise it decodes Picture and caches the
     * result. Null or empty bytes give null. If decoding yields null, nothing is cached, so the
     * next call decodes again.
     */
    public Bitmap getPicture() {
        Bitmap picture = null;
        if (PictureBmp != null) {
            picture = PictureBmp;
        } else {
            if (Picture != null && Picture.length > 0) {
                picture = BitmapFactory.decodeByteArray(Picture, 0, Picture.length);
                PictureBmp = picture;
            }
        }

        return picture;
    }


}
