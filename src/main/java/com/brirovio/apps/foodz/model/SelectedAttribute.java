/*
 * Maps one row of SelectedAttributes: an attribute picked by id and name for a restaurant. It can
 * be tied to a Reservation and a Restaurant, which are loaded when the row is read.
 */
package com.brirovio.apps.foodz.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Public Class SelectedAttribute
 */
@DatabaseTable(tableName = "SelectedAttributes")
public class SelectedAttribute {

    /**
     * Matches the column ORMLite gives the Reservation foreign field, so queries can filter
     * attributes by reservation.
     */
    public final static String ID_RESERVATION = "Reservation_id";


    @Expose
    @DatabaseField(id = true)
    public int id;
    @Expose
    @DatabaseField()
    public int idAttr;
    @Expose
    @DatabaseField()
    public int idResto;
    @Expose
    @DatabaseField()
    public String name;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public Reservation Reservation;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public Restaurant Restaurant;

    public SelectedAttribute() {

    }

    public SelectedAttribute(int idAttr, int idResto, String name){
        this.idAttr = idAttr;
        this.idResto = idResto;
        this.name = name;
    }

}
