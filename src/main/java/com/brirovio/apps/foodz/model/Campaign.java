/*
 * Maps one row of the Campaigns table through ORMLite. Each @DatabaseField member is a column
 * named after its field, and Id is the primary key. Restaurant is stored as the referenced
 * restaurant's id and refreshed when a campaign is read. The String constants repeat the column
 * names of the fields with the same names.
 */
package com.brirovio.apps.foodz.model;

import com.brirovio.apps.foodz.Helper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Campaigns")
public class Campaign {
    public static final String IS_DELETED = "IsDeleted";
    public static final String IS_PAUSED = "IsPaused";
    public static final String DATE_TO = "DateTo";
    public static final String DATE_FROM = "DateFrom";
    public static final String ID_RESTAURANT = "RestaurantId";
    @DatabaseField
    public int idCible;
    @DatabaseField
    public String RestaurantTel;
    @DatabaseField
    public String RestaurantAddress;
    @DatabaseField(id = true)
    public int Id;
    @DatabaseField
    public int IdCompagne;
    @DatabaseField
    public String title;
    @DatabaseField
    public String description;
    @DatabaseField
    public int RestaurantId;
    @DatabaseField
    public String RestaurantName;
    /**
     * DATE_LONG stores the Date as a count of milliseconds in a long column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DateFrom;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DateTo;
    @DatabaseField
    public Boolean IsDeleted;
    @DatabaseField
    public Boolean IsSeen;
    @DatabaseField
    public Boolean IsPaused;
    @DatabaseField
    public String RestaurantMobile;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] ImageByte;
    /**
     * Not a column, so it is null after a database read until something sets it.
     */
    public String DateToText;
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public Restaurant Restaurant;

    public String getDateToText() {
        // Text set on DateToText wins; a null or empty value falls back to formatting DateTo
        // through Helper.
        return DateToText != null && DateToText.length() > 0 ? DateToText : Helper.DateTimeToString(DateTo);
    }
}
