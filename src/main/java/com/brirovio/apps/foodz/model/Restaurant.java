/*
 * Maps one row of the Restaurants table through ORMLite and derives typed values from some of its
 * text columns. The average price string, the latitude and longitude strings and the table
 * attributes are each converted on first request and cached in a field that is not persisted, so
 * later calls skip the parse. The lists of photos, opening days, events, zones and attributes, and
 * the wishList, favorite and beenThere counters, are not columns. They stay null or zero after a
 * database read.
 */
package com.brirovio.apps.foodz.model;

import com.brirovio.apps.foodz.viewmodel.TableAttributeViewModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Restaurants")
public class Restaurant {
    public static final String IS_PREMIUM = "IsPremium";
    public static final String CATEGORY = "Category";
    public static final String REGION = "Region";
    public static final String VILLE = "Ville";
    public static final String RANK = "Rank";
    public static final String IS_DINE_IN = "IsDineInAvailable";
    public static final String IS_HOME_DELIVERY = "IsHomeDelivery";
    public static final String IS_BAR_AVAILABLE = "IsBarAvailable";
    /**
     * The primary key column takes its name from the ID field.
     */
    public static final String ID_RESTAURANT = "ID";
    /**
     * Caches of the parsed coordinates, where 0 means not parsed yet.
     */
    private double latitudeD;
    private double longitudeD;
    /**
     * Plain lists that are not stored in this table; they are null unless set elsewhere.
     */
    public ArrayList<String> Photos;
    public List<PhotoWithThumb> PhotoThumbList;
    public List<ZoneActivity> ZoneActivity;
    public List<RestauOpen> RestauOpens;
    public ArrayList<String> ThumbsList;
    public List<Event> Events;
    public List<TableAttribute> TableAttributes;
    @DatabaseField(id = true)
    public int ID;
    @DatabaseField
    public String Email;
    @DatabaseField
    public String Fax;
    @DatabaseField
    public String Mobile;
    @DatabaseField
    public String Tel;
    @DatabaseField
    public String Tel2;
    @DatabaseField
    public String Name;
    @DatabaseField
    public String Address;
    @DatabaseField
    public String Ville;
    @DatabaseField
    public String Category;
    @DatabaseField
    public String Pays;
    @DatabaseField
    public String Region;
    @DatabaseField
    public String geolocalisationLatitude;
    @DatabaseField
    public String geolocalisationLongitude;
    @DatabaseField
    public String TelDelivery;
    @DatabaseField
    public String UserName;
    @DatabaseField
    public String Description;
    @DatabaseField
    public String Tags;
    @DatabaseField
    public String Cuisine;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DayOffFrom;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date DayOffTo;
    @DatabaseField
    public Boolean IsPremium;
    @DatabaseField
    public String Website;
    @DatabaseField
    public String MenuJour;
    @DatabaseField
    public String Cost;
    @DatabaseField
    public int Version;
    @DatabaseField
    public int OldVersion;
    @DatabaseField
    public int PremiumOrder;
    @DatabaseField
    public int ReviewCount;
    @DatabaseField
    public int Rank;
    @DatabaseField
    public String Horaires;
    @DatabaseField
    public Double Note;
    @DatabaseField
    public Double Distance;
    @DatabaseField
    public Double AverageNote;
    @DatabaseField
    public String PrixMoyen;
    @DatabaseField
    public String Logo;
    @DatabaseField
    public Boolean IsActive;
    @DatabaseField
    public Boolean IsFoodieLeaderboard;
    @DatabaseField
    public Boolean IsOutdoorSeating;
    @DatabaseField
    public Boolean IsPetFriendly;
    @DatabaseField
    public Boolean IsWifi;
    @DatabaseField
    public Boolean IsFridayBrunche;
    @DatabaseField
    public Boolean IsCreditCardSupported;
    @DatabaseField
    public Boolean IsLuxuryDining;
    @DatabaseField
    public Boolean IsRoofTop;
    @DatabaseField
    public Boolean IsFourFiveStarHotel;
    @DatabaseField
    public Boolean IsAfternoonTea;
    @DatabaseField
    public Boolean IsDessertsBakes;
    @DatabaseField
    public Boolean IsServeNoVegetarian;
    @DatabaseField
    public Boolean IsReservation;
    @DatabaseField
    public Boolean IsBarAvailable;
    @DatabaseField
    public Boolean IsDineInAvailable;
    @DatabaseField
    public Boolean IsHomeDelivery;
    @DatabaseField
    public Boolean IsTopRestaurant;
    @DatabaseField
    public int Etoile;
    /**
     * Cache for getPrixMoyen; only a positive value counts as cached.
     */
    public float prixMoyenFloat;
    private int wishList;
    private int favorite;
    private int beenThere;

    /**
     * Swaps the comma for a dot, strips "DA" and spaces, then parses PrixMoyen, caching the
     * result. For example "1500,50 DA" becomes "1500.50" and gives 1500.5. A value that fails to
     * parse, such as one with a space inside the number, prints the stack trace and returns 0
     * without caching, so each call parses again. A parsed value of 0 or below is returned but
     * never served from the cache.
     */
    public float getPrixMoyen() {
        float prix = 0;

        if (prixMoyenFloat > 0)
            return prixMoyenFloat;

        if (PrixMoyen != null && PrixMoyen.length() > 0) {
            try {
                prix = Float.parseFloat(PrixMoyen.replace(",", ".").replace("DA", "").trim());
                prixMoyenFloat = prix;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return prix;
    }

    public void setWishList(int wishList) {
        this.wishList = wishList;
    }

    public int getWishList() {
        return wishList;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setBeenThere(int beenThere) {
        this.beenThere = beenThere;
    }

    public int getBeenThere() {
        return beenThere;
    }

    /**
     * A non-zero cached value wins; otherwise geolocalisationLatitude is parsed and cached. A null
     * or empty string returns 0, and a latitude of exactly 0 is parsed again on every call. Text
     * that is not a number throws NumberFormatException to the caller, because nothing here
     * catches it.
     */
    public double getLatitudeD() {
        if (latitudeD != 0)
            return latitudeD;
        else if (geolocalisationLatitude != null && !geolocalisationLatitude.isEmpty()) {
            latitudeD = Double.parseDouble(geolocalisationLatitude);
        }
        return latitudeD;
    }

    /**
     * Replaces the parsed value; setting 0 makes the next getLatitudeD parse the string again.
     */
    public void setLatitudeD(double latitudeD) {
        this.latitudeD = latitudeD;
    }

    /**
     * Applies the same rules as getLatitudeD to geolocalisationLongitude.
     */
    public double getLongitudeD() {
        if (longitudeD != 0)
            return longitudeD;
        else if (geolocalisationLongitude != null && !geolocalisationLongitude.isEmpty()) {
            longitudeD = Double.parseDouble(geolocalisationLongitude);
        }
        return longitudeD;
    }

    public void setLongitudeD(double longitudeD) {
        this.longitudeD = longitudeD;
    }

    public List<TableAttributeViewModel> TableAttributesViewModel;

    /**
     * Builds one TableAttributeViewModel per TableAttribute from its Id, this restaurant's ID and
     * its AttributName, and caches the list. A non-empty cache is returned untouched even if
     * TableAttributes changes. With no attributes, a new empty list is returned and not cached.
     */
    public List<TableAttributeViewModel> getTableAttributeViewModel() {
        if (TableAttributesViewModel != null && TableAttributesViewModel.size() > 0)
            return TableAttributesViewModel;
        else if (TableAttributes != null && TableAttributes.size() > 0) {
            TableAttributesViewModel = new ArrayList<>();
            for (TableAttribute att :
                    TableAttributes) {
                TableAttributesViewModel.add(new TableAttributeViewModel(att.Id, this.ID, att.AttributName));
            }
            return TableAttributesViewModel;
        } else
            return new ArrayList<>();
    }
}
