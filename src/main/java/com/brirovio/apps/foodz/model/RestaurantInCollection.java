/*
 * Maps one row of RestaurantInCollections, linking a restaurant id to a collection id.
 * ID_COLLECTION and ID_RESTAURANT hold the matching column names for queries.
 */
package com.brirovio.apps.foodz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Public Class RestaurantInCollection
 */
@DatabaseTable(tableName = "RestaurantInCollections")
public class RestaurantInCollection {

    public final static String ID_COLLECTION = "IdCollection";
    public final static String ID_RESTAURANT = "IdRestaurant";

    @DatabaseField(id = true)
    public int Id;

    @DatabaseField()
    public int IdRestaurant;
    @DatabaseField()
    public int IdCollection;
    /**
     * ORMLite stores this as the collection's id in its own column, and foreignAutoRefresh loads
     * the Collection whenever the row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public Collection Collection;

    public RestaurantInCollection() {

    }

    public RestaurantInCollection(int idRestaurant, int idCollection){
        this.IdRestaurant = idRestaurant;
        this.IdCollection = idCollection;
    }

}
