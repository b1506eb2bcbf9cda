/*
 * Maps one row of the Configs table, holding three interval settings and the DownloadOver3G flag,
 * linked to a Client that is stored by id.
 */
package com.brirovio.apps.foodz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Configs")
public class Config {
    /**
     * ORMLite names a foreign column after the field plus "_id", so this is the column that holds
     * the Client's ID.
     */
    public static final String ID_CLIENT = "Client_id";
    @DatabaseField(id = true)
    public int Id;
    @DatabaseField
    public int IntervalReservation;
    @DatabaseField
    public int IntervalEvent;
    @DatabaseField
    public int IntervalCampaign;
    @DatabaseField
    public Boolean DownloadOver3G;
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public Client Client;

}
