/*
 * Maps a named zone of a restaurant. canBeNull = false makes the Restaurant column NOT NULL, so a
 * row can only be saved with a Restaurant.
 */
package com.brirovio.apps.foodz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Public Class ZoneActivity
 */
@DatabaseTable(tableName = "ZoneActivities")
public class ZoneActivity {

    @DatabaseField(id = true)
    public int Id;
    @DatabaseField()
    public String Name;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
    public Restaurant Restaurant;
}
