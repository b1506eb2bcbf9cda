/*
 * Maps a city row of Villes; CODE and SELECTED name columns for queries.
 */
package com.brirovio.apps.foodz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Public Class Ville
 */
@DatabaseTable(tableName = "Villes")
public class Ville {

    public final static String CODE = "Code";
    public final static String SELECTED = "Selected";

    @DatabaseField(id = true)
    public int ID;
    @DatabaseField()
    public String Name;
    @DatabaseField()
    public String VilleInfo;
    @DatabaseField()
    public int Code;
    @DatabaseField()
    public Boolean Selected;

    /**
     * Returns Name, or null when it is unset, so anything that prints a Ville shows its name.
     */
    @Override
    public String toString() {
        return Name;
    }
}
