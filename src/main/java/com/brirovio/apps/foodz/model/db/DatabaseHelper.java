/*
 * Opens the app's SQLite file foodzDb.db through ORMLite at schema version 25 and creates a table
 * for each of the eighteen model classes when the file is new. On upgrade it rebuilds two of those
 * tables. It also hands out one DAO per model. Android calls onCreate or onUpgrade when the
 * database is first opened, depending on the version stored in the file. Callers then use the
 * getters; each asks ORMLite for its DAO once and keeps it in its own field for later calls.
 */
package com.brirovio.apps.foodz.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirovio.apps.foodz.model.Campaign;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Collection;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.Event;
import com.brirovio.apps.foodz.model.Note;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.Region;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.RestauOpen;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.RestaurantInCollection;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.SelectedAttribute;
import com.brirovio.apps.foodz.model.SocialInteraction;
import com.brirovio.apps.foodz.model.TableAttribute;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.ZoneActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for the application
    private static final String DATABASE_NAME = "foodzDb.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 25;

    // cached DAO objects, created on first use
    private Dao<Restaurant, Integer> restaurantDao = null;
    private Dao<TableAttribute, Integer> tableAttributeDao = null;
    private Dao<ZoneActivity, Integer> zoneActivitieDao = null;
    private Dao<PhotoWithThumb, Integer> photoWithThumbDao = null;
    private Dao<Event, Integer> eventDao = null;
    private Dao<Campaign, Integer> campaignDao = null;
    private Dao<RestauOpen, Integer> restauOpenDao = null;
    private Dao<Collection, Integer> collectionDao = null;
    private Dao<Ville, Integer> villeDao = null;

    private Dao<SocialInteraction, Integer> socialInteractionDao = null;
    private Dao<Client, Integer> clientDao = null;
    private Dao<Review, Integer> reviewDao = null;
    private Dao<Reservation, Integer> reservationDao = null;
    private Dao<SelectedAttribute, Integer> selectedAttributeDao = null;
    private Dao<Region, Integer> regionDao = null;
    private Dao<Config, Integer> configDao = null;
    private Dao<RestaurantInCollection, Integer> restaurantInCollectionDao = null;
    private Dao<Note, Integer> noteDao = null;


    /**
     * Passing DATABASE_VERSION lets the framework compare it with the stored version, calling
     * onCreate for a new file and onUpgrade when the stored number is lower. The null argument
     * leaves the cursor factory at its default.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Any failure is logged and rethrown unchecked, so opening the database fails rather than
        // going on with a partial schema.
        try {
            // Tables are created one by one. A new model class needs a line here and a getter
            // below. Existing installs also need onUpgrade to add its table, because onCreate only
            // runs for a new database file.
            TableUtils.createTable(connectionSource, Restaurant.class);
            TableUtils.createTable(connectionSource, TableAttribute.class);
            TableUtils.createTable(connectionSource, ZoneActivity.class);
            TableUtils.createTable(connectionSource, PhotoWithThumb.class);
            TableUtils.createTable(connectionSource, RestauOpen.class);
            TableUtils.createTable(connectionSource, Collection.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, Campaign.class);
            TableUtils.createTable(connectionSource, Ville.class);
            TableUtils.createTable(connectionSource, SocialInteraction.class);
            TableUtils.createTable(connectionSource, Client.class);
            TableUtils.createTable(connectionSource, Reservation.class);
            TableUtils.createTable(connectionSource, SelectedAttribute.class);
            TableUtils.createTable(connectionSource, Review.class);
            TableUtils.createTable(connectionSource, Region.class);
            TableUtils.createTable(connectionSource, Config.class);
            TableUtils.createTable(connectionSource, RestaurantInCollection.class);
            TableUtils.createTable(connectionSource, Note.class);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // Only installs older than version 25 are touched. Collection and Restaurant are dropped,
        // losing their rows, and recreated from the current classes; every other table keeps its
        // old schema and data. For example, going from 24 to 25 rebuilds both tables, while
        // starting from 25 skips this block.
        if (oldVersion < 25) {
            try {
                // The true argument ignores errors from the drop, such as a table that does not
                // exist.
                TableUtils.dropTable(connectionSource, Collection.class, true);
                TableUtils.createTable(connectionSource, Collection.class);

                TableUtils.dropTable(connectionSource, Restaurant.class, true);
                TableUtils.createTable(connectionSource, Restaurant.class);

            } catch (Exception ex) {
                // An exception here is printed and swallowed, so the upgrade still finishes and
                // the log line below still reports the new version.
                ex.printStackTrace();
            }
        }

        Log.d("", "upgraded successfully to version " + newVersion);

    }

    /**
     * Returns the Database Access Object (DAO) for the Restaurant class. It will create it or just give the cached value.
     */
    public Dao<Restaurant, Integer> getRestaurantDao() throws SQLException {
        // Every getter below follows this lazy pattern. If getDao throws SQLException, the
        // exception reaches the caller and the field stays null, so the next call tries again.
        if (restaurantDao == null) {
            restaurantDao = getDao(Restaurant.class);
        }
        return restaurantDao;
    }

    public Dao<TableAttribute, Integer> getTableAttributeDao() throws SQLException {
        if (tableAttributeDao == null) {
            tableAttributeDao = getDao(TableAttribute.class);
        }
        return tableAttributeDao;
    }

    public Dao<ZoneActivity, Integer> getZoneActivitieDao() throws SQLException {
        if (zoneActivitieDao == null) {
            zoneActivitieDao = getDao(ZoneActivity.class);
        }
        return zoneActivitieDao;
    }

    public Dao<PhotoWithThumb, Integer> getPhotoWithThumbDao() throws SQLException {
        if (photoWithThumbDao == null) {
            photoWithThumbDao = getDao(PhotoWithThumb.class);
        }
        return photoWithThumbDao;
    }

    public Dao<RestauOpen, Integer> getRestauOpenDao() throws SQLException {
        if (restauOpenDao == null) {
            restauOpenDao = getDao(RestauOpen.class);
        }
        return restauOpenDao;
    }

    public Dao<Event, Integer> getEventDao() throws SQLException {
        if (eventDao == null) {
            eventDao = getDao(Event.class);
        }
        return eventDao;
    }
    public Dao<Campaign, Integer> getCampaignDao() throws SQLException {
        if (campaignDao == null) {
            campaignDao = getDao(Campaign.class);
        }
        return campaignDao;
    }

    /**
     * Collection here is the model class imported above, not java.util.Collection.
     */
    public Dao<Collection, Integer> getCollectionDao() throws SQLException {
        if (collectionDao == null) {
            collectionDao = getDao(Collection.class);
        }
        return collectionDao;
    }

    public Dao<Ville, Integer> getVilleDao() throws SQLException {
        if (villeDao == null) {
            villeDao = getDao(Ville.class);
        }
        return villeDao;
    }

    /**
     * SocialInteraction and Review both carry an UpdatedDate field, so these classes can be passed
     * to DbHelper.getMaxLastUpdatedDate.
     */
    public Dao<SocialInteraction, Integer> getSocialInteractionDao() throws SQLException {
        if (socialInteractionDao == null) {
            socialInteractionDao = getDao(SocialInteraction.class);
        }
        return socialInteractionDao;
    }
    public Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = getDao(Client.class);
        }
        return clientDao;
    }

    public Dao<Reservation, Integer> getReservationDao() throws SQLException {
        if (reservationDao == null) {
            reservationDao = getDao(Reservation.class);
        }
        return reservationDao;
    }
    /**
     * Reading a SelectedAttribute also refreshes its Reservation and Restaurant.
     * SelectedAttribute.ID_RESERVATION names the column for filtering by reservation.
     */
    public Dao<SelectedAttribute, Integer> getSelectedAttributeDao() throws SQLException {
        if (selectedAttributeDao == null) {
            selectedAttributeDao = getDao(SelectedAttribute.class);
        }
        return selectedAttributeDao;
    }

    /**
     * Loading a Review through this DAO also loads its Client and Restaurant rows, because both
     * foreign fields use foreignAutoRefresh.
     */
    public Dao<Review, Integer> getReviewDao() throws SQLException {
        if (reviewDao == null) {
            reviewDao = getDao(Review.class);
        }
        return reviewDao;
    }

    public Dao<Region, Integer> getRegionDao() throws SQLException {
        if (regionDao == null) {
            regionDao = getDao(Region.class);
        }
        return regionDao;
    }

    public Dao<Config, Integer> getConfigDao() throws SQLException {
        if (configDao == null) {
            configDao = getDao(Config.class);
        }
        return configDao;
    }

    public Dao<Note, Integer> getNoteDao() throws SQLException {
        if (noteDao == null) {
            noteDao = getDao(Note.class);
        }
        return noteDao;
    }

    /**
     * onUpgrade does not rebuild this table. After an upgrade from below 25, its rows keep their
     * ids while the Collection and Restaurant tables are recreated.
     */
    public Dao<RestaurantInCollection, Integer> getRestaurantInCollectionDao() throws SQLException {
        if (restaurantInCollectionDao == null) {
            restaurantInCollectionDao = getDao(RestaurantInCollection.class);
        }
        return restaurantInCollectionDao;
    }
}
