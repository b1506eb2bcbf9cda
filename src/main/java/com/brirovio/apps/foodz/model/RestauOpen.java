/*
 * Maps one row of the RestaurantOpens table: a day given both as text and as an int, four int hour
 * columns and two flags, tied to a Restaurant that may not be null.
 */
package com.brirovio.apps.foodz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "RestaurantOpens")
public class RestauOpen {
    @DatabaseField(id = true)
    public int Id;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public Restaurant Restaurant;
    @DatabaseField
    public String Day;
    @DatabaseField
    public int DayInt;
    @DatabaseField
    public int H11;
    @DatabaseField
    public int H12;
    @DatabaseField
    public int H21;
    @DatabaseField
    public int H22;
    @DatabaseField
    public Boolean IsOpen;
    @DatabaseField
    public Boolean IsFirstTime;
}
