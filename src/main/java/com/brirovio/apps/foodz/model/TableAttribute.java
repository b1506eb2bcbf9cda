/*
 * Maps a named attribute of a restaurant in TableAttributes, with equality and hashing based on Id
 * alone.
 */
package com.brirovio.apps.foodz.model;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Public Class TableAttribute
 */
@DatabaseTable(tableName = "TableAttributes")
public class TableAttribute {
    public final static String IS_ACTIVE = "IsActive";
    public final static String ID_RESTAURANT = "Restaurant_id";

    @DatabaseField(id = true)
    public int Id;
    @DatabaseField()
    public String AttributName;
    @DatabaseField()
    public Boolean IsActive;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public Restaurant Restaurant;

    /**
     * Two attributes with the same Id are equal whatever their names. An object of another type
     * fails the cast, which is logged and gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        if (obj != null) {
            try {
                ret = (Id == ((TableAttribute) obj).Id) ? true : false;
            } catch (Exception ex) {
                Log.e("", "", ex);
            }
        }
        return ret;
    }

    /**
     * Returns Id, so objects that are equal share a hash code.
     */
    @Override
    public int hashCode() {
        return Id;
    }
}
