/*
 * Maps one client-restaurant pair in SocialInteractions, with three nullable flags and two dates,
 * both stored and exposed to JSON. Restaurant and Client rows are loaded when the row is read.
 */
package com.brirovio.apps.foodz.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Public Class SocialInteraction
 */
@DatabaseTable(tableName = "SocialInteractions")
public class SocialInteraction {

    /**
     * These name the foreign-key columns of the Restaurant and Client fields, not the plain
     * ClientId and RestaurantId columns.
     */
    public final static String ID_CLIENT = "Client_id";
    public final static String ID_RESTAURANT = "Restaurant_id";

    public final static String FAVORIS = "Favoris";
    public final static String WISH_LIST = "WishList";
    public final static String BEEN_THERE = "BeenThere";

    @Expose
    @DatabaseField(id = true)
    public int Id;

    @Expose
    @DatabaseField()
    public int ClientId;

    @Expose
    @DatabaseField()
    public int RestaurantId;

    /**
     * Boolean rather than boolean, so each flag can be null as well as true or false.
     */
    @Expose
    @DatabaseField()
    public Boolean Favoris;
    @Expose
    @DatabaseField()
    public Boolean WishList;
    @Expose@DatabaseField()
    public Boolean BeenThere;

    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DateTime;

    @Expose
    @DatabaseField()
    public String UserEmail;
    @Expose
    @DatabaseField()
    public Date UpdatedDate;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public Restaurant Restaurant;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public Client Client;

}
