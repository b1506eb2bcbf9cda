/*
 * Maps one row of the Notes table: a Double value tied to a client id and a restaurant id, with a
 * timestamp and an email. Both ids are plain integer columns rather than foreign references.
 */
package com.brirovio.apps.foodz.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Notes")
public class Note {

    public static final String ID_RESTAURANT = "IdRestaurant";
    public static final String ID_CLIENT = "IdClient";
    @DatabaseField(id = true)
    public int Id;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DateTime;
    @DatabaseField
    public String UserEmail;
    @DatabaseField
    public int IdClient;
    @DatabaseField
    public int IdRestaurant;
    @DatabaseField
    public Double Value;
}
