/*
 * Maps one row of the Regions table. It links to a Ville through a foreign reference and also
 * keeps the ville's name and id in plain columns.
 */
package com.brirovio.apps.foodz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Regions")
public class Region {
    public static final String VILLE_NAME = "VilleName";
    public static final String ID_VILLE = "IDVille";

    @DatabaseField(id = true)
    public int ID;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public Ville Ville;

    @DatabaseField
    public String VilleName;

    @DatabaseField
    public int IDVille;

    @DatabaseField
    public String RegionInfo;

    @DatabaseField
    public String Name;

    @DatabaseField
    public int Code;

    /**
     * Not a column; it holds selection state in memory only.
     */
    public boolean isChecked;
}
