/*
 * Maps one row of the Reservations table, and through Gson's @Expose markers the same object
 * serves for JSON. Most columns are exposed, but IsTable, Restaurant, Client and ValidationDate
 * are not, and attributes is exposed without being a column. getAttributesViewModel turns the
 * selected attributes into view-model objects and caches them.
 */
package com.brirovio.apps.foodz.model;

import com.google.gson.annotations.Expose;
import com.brirovio.apps.foodz.viewmodel.TableAttributeViewModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Reservations")
public class Reservation {
    /**
     * DATE is the DateTime column and DATE_RESERVATION is the ReservationDateTime column, two
     * separate dates.
     */
    public static final String DATE = "DateTime";
    public static final String ID_CLIENT = "IDClient";
    public static final String ID_RESTAURANT = "IDRestaurant";
    public static final String ID = "Id";
    public static final String DATE_RESERVATION = "ReservationDateTime";
    public static final String SEEN = "Seen";
    public static final String ETAT = "Etat";
    public static final String MONTH = "Month";
    public static final String YEAR = "Year";
    public static final String DAY = "Day";
    @Expose
    @DatabaseField(id = true)
    public int Id;
    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DateTime;
    @Expose
    @DatabaseField
    public int IDClient;
    @Expose
    @DatabaseField
    public int IDRestaurant;

    @Expose
    @DatabaseField
    public String RestaurantName;
    @Expose
    @DatabaseField
    public String Etat;
    @Expose
    @DatabaseField
    public int Year;
    @Expose
    @DatabaseField
    public int Month;
    @Expose
    @DatabaseField
    public Boolean Seen;
    @Expose
    @DatabaseField
    public String ResponseMessage;
    @Expose
    @DatabaseField
    public String ResponseMessages;
    @Expose
    @DatabaseField
    public Boolean IsEdited;
    @Expose
    @DatabaseField
    public int NombrePlace;
    @Expose
    @DatabaseField
    public int Day;

    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date ReservationDateTime;

    /**
     * Exposed to JSON but not stored, so it is null after a database read unless Gson or code
     * fills it.
     */
    @Expose
    public List<SelectedAttribute> attributes;

    @DatabaseField
    public Boolean IsTable;

    @Expose
    @DatabaseField
    public Boolean IsComptoir;

    @Expose
    @DatabaseField
    public Boolean IsFumeur;

    @Expose
    @DatabaseField
    public Boolean IsSiegeBebe;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public Restaurant Restaurant;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public Client Client;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date ValidationDate;


    public List<TableAttributeViewModel> attributesViewModel;

    /**
     * A non-empty cached list is returned as is. Otherwise each SelectedAttribute becomes a
     * TableAttributeViewModel built from its idAttr, idResto and name, and the list is cached. For
     * example, two attributes give a cached two-element list that later calls return even if
     * attributes changes. With no attributes, a fresh empty list is returned and not cached.
     */
    public List<TableAttributeViewModel> getAttributesViewModel() {
        if (attributesViewModel != null && attributesViewModel.size() > 0)
            return attributesViewModel;
        else if (attributes != null && attributes.size() > 0) {
            attributesViewModel = new ArrayList<>();
            for (SelectedAttribute att :
                    attributes) {
                attributesViewModel.add(new TableAttributeViewModel(att.idAttr, att.idResto, att.name));
            }
            return attributesViewModel;
        } else
            return new ArrayList<>();
    }
}
