/*
 * Maps one row of the Events table through ORMLite: the event's date range, its weekly-repeat
 * settings, location names, and an image kept as a byte blob. The Restaurant reference is stored
 * as its id and refreshed on read. RestaurantId, RestaurantName and the phone and address fields
 * are separate plain columns. getImage turns imageByte into a cached Bitmap.
 */
package com.brirovio.apps.foodz.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Events")
public class Event {
    /**
     * Each constant repeats the column name of the field with the same name; for example
     * REGION_NAME is the Region column.
     */
    public static final String WEEK_DAY = "WeekDay";
    public static final String IS_ACTIVE = "IsActive";
    public static final String IS_WEEKLY = "IsWeekly";
    public static final String DATE_START = "DateStart";
    public static final String DATE_END = "DateEnd";
    public static final String ID_RESTAURANT = "RestaurantId";
    public static final String REGION_NAME = "Region";
    public static final String VILLE_NAME = "Ville";
    @DatabaseField(id = true)
    public int Id;
    @DatabaseField
    public int RestaurantId;
    @DatabaseField
    public String RestaurantName;
    @DatabaseField
    public String Title;
    @DatabaseField
    public String Description;
    @DatabaseField
    public String Region;
    @DatabaseField
    public String Ville;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DateStart;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DateEnd;
    @DatabaseField
    public Boolean IsActive;
    @DatabaseField
    public String ImageStr;
    @DatabaseField
    public Boolean IsWeekly;
    @DatabaseField
    public int WeekDay;
    @DatabaseField
    public String WeeklyDetail;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] imageByte;
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public Restaurant Restaurant;
    @DatabaseField
    public String RestaurantTel;
    @DatabaseField
    public String RestaurantAddress;

    public Bitmap Image;

    /**
     * Returns Image once it is set. Otherwise it decodes imageByte, and Image stays null when the
     * bytes are missing, empty or cannot be decoded, so decoding is tried again on the next call.
     */
    public Bitmap getImage() {
        if (Image != null)
            return Image;

        if (imageByte != null && imageByte.length > 0)
            Image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

        return Image;
    }
}
