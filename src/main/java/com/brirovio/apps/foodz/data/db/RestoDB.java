/*
 * Maps the app's model objects to and from a local SQLite database. Each write turns an object
 * into ContentValues for one table, and each read walks a Cursor through a private cursorTo mapper
 * that builds the object back. open() has to run before any other data method, because they all go
 * through the database handle it stores; close() releases that handle. Restaurants span several
 * tables: CreateRestaurant and updateRestaurant also write attribute, opening-hour and photo rows,
 * and cursorToRestaurant queries those three tables again for every restaurant row it maps. Most
 * updates, lookups and deletes key on id columns copied from the model (idServer, resServerId,
 * compagneServerId and similar), while the local _id mainly serves to read back a row just
 * inserted. List fields are flattened into ';'-separated text, booleans are stored as 1 or 0, and
 * many lookups return null for missing or invalid input.
 */
package com.brirovio.apps.foodz.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.data.Compagne;
import com.brirovio.apps.foodz.data.Event;
import com.brirovio.apps.foodz.data.NoteRestaurant;
import com.brirovio.apps.foodz.data.Region;
import com.brirovio.apps.foodz.data.Reservation;
import com.brirovio.apps.foodz.data.RestauOpen;
import com.brirovio.apps.foodz.data.Restaurant;
import com.brirovio.apps.foodz.data.RestaurantAttributs;
import com.brirovio.apps.foodz.data.RestaurantCollection;
import com.brirovio.apps.foodz.data.RestaurantPhotoThumb;
import com.brirovio.apps.foodz.data.Review;
import com.brirovio.apps.foodz.data.Socialinteraction;
import com.brirovio.apps.foodz.data.User;
import com.brirovio.apps.foodz.data.Ville;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RestoDB {

    /**
     * Projection for CreateRestaurant's read-back of the row it just inserted. It has to name
     * every column cursorToRestaurant reads, because Cursor.getColumnIndex returns -1 for a column
     * that is absent from the projection, and the typed getters then fail on that index. Other
     * restaurant reads use "Select *" and are not limited by this list.
     */
    private String[] allRestaurantColumns = {"_id", "idServer", "name", "description", "Address", "cuisine", "Ville",
            "Region", "Horaires", "PrixMoyen", "Note", "Etoile", "AverageNote", "WebSite", "Email", "Tel", "Tel2",
            "Fax", "Mobile", "IsHomeDelivery", "IsDineInAvailable", "IsServeNoVegetarian", "IsBarAvailable",
            "IsTopRestaurant", "IsFoodieLeader", "IsFridayBrunches", "IsFourFiveStarHorel", "Tags", "Longitude",
            "Latitude", "Image", "imagePaths", "cost", "ReviewCount", "favorie", "beenThere", "isPremium", "wishList",
            "zoneActivity", "Logo", "isReservation", "menuDate", "menuDetails", "restauCategory", "restauKeyWords",
            "telDelivery", "restauIsWifi", "restauIsOutDoorSeating", "restauAfternoonTea", "restauRoofTop",
            "restauLuxuryDining", "restauPetFriendly", "restauDessertsBakes", "restoDayOffFrom", "restoDayOffTo"};

    /**
     * Projection for CreateVille's read-back; it holds the five columns cursorToVille reads, plus
     * _id.
     */
    private String[] allVilleColumns = {
            "_id", "idServer", "name", "villeInfo", "villeCode", "selected"};

    /**
     * Projection for CreateRegion's read-back; cursorToRegion reads every name here except _id.
     */
    private String[] allRegionColumns = {"_id", "idServer", "name", "regionInfo", "regionCode", "villeName", "villeId"};

    /**
     * Projection for CreateReview's read-back. CreateReview also writes reviewUserEmail and
     * reviewRestoId, which are not listed here. cursorToReview does not read them, so the returned
     * Review carries neither.
     */
    private String[] allReviewColumns = {
            "_id", "reviewServerId", "reviewText", "reviewDateTime", "reviewNote", "reviewUserId", "reviewTelId",
            "reviewRestoName", "reviewRestoAddress", "reviewRestoPic"};

    /**
     * Projection for CreateUser's read-back, matching the columns cursorToUser reads.
     */
    private String[] allUserColumns = {"_id", "userServerId", "userRegId", "userName", "userEmail", "userPassword",
            "userAddress", "userTel", "userIsLogged", "userDateLogin", "userPicture", "userToken", "userDeviceId",
            "userExpire", "userLanguage", "userDownloadImageMobileData"};

    /**
     * Projection used only by the query AddInteraction issues after its insert.
     */
    private String[] allInteractionColumns = {
            "_id", "interactionIdResto", "interactionIdUser", "interactionType"};

    /**
     * Projection for socialInteractionTable reads. It has no _id, so cursorToSocialInteraction
     * identifies a row only by idServer, email and restaurant id.
     */
    private String[] allSocialInteractionColumns = {"idServer", "socialInteractionRestaurantId",
            "socialInteractionEmail", "socialInteractionBeenThere", "socialInteractionWishList",
            "socialInteractionFavoris"};

    /**
     * Projection for CreateReservation's read-back. It lists every column cursorToReservation
     * reads, including reservationTableAttribute with its id-name pairs.
     */
    private String[] allReservationColumns = {
            "_id", "resServerId", "reservationIdResto", "reservationIdUser",
            "reservationDateTime", "reservationDate", "reservationDateMs", "resValidationDateTime", "reservationPeople",
            "reservationIsFumeur", "reservationSiegeBebe", "reservationIsTable", "reservationIsComptoir",
            "reservationEtat", "reservationResponseMessage", "reservationUserEmail", "reservationRestoName",
            "reservationDay", "reservationMonth", "reservationYear", "reservationIsEdited", "reservationTableAttribute"};

    /**
     * Projection for CreateCompagne's read-back. cursorToCompagne reads each of these, _id
     * included, so the returned Compagne has both its local row id and compagneServerId.
     */
    private String[] allCompagneColumns = {
            "_id", "compagneServerId", "compagneCibleId", "compagneRestaurantId",
            "compagneUserEmail", "compagneDescription", "compagneTitle", "compagneFrom", "compagneTo", "compagneToMS",
            "compagneSeen", "compagneRestaurantName", "compagneRestaurantAddress", "compagneRestaurantTel",
            "compagneRestaurantMobile"};
    /**
     * Projection for attribute reads. cursorToAttribute maps all four columns, so a returned
     * RestaurantAttributs carries both the local _id and restoAttrServerId.
     */
    private String[] allRestoAttrColumns = {
            "_id", "restoAttrServerId", "restoAttrRestoId", "restoAttrName"};
    /**
     * Projection for the event reads made through database.query: the read-back in addEvent and
     * the region and town filters. cursorToEvent needs every listed column.
     */
    private String[] allEventColumn = {
            "_id", "_idEventServer", "_idEventRestau", "eventTitle", "eventDescription",
            "eventImage", "eventRestoName", "eventRestoAddr", "eventRestoTel", "eventRegion", "eventIsActive",
            "eventVille"};

    /**
     * Projection for restauOpenTable, whose row key is restauOpenId rather than _id;
     * CreateRestauOpen reads back by that column.
     */
    private String[] allRestauOpenColumn = {
            "restauOpenId", "restauOpenDay", "restauOpenDayInt", "restauOpenIsOpen",
            "restauOpenH11", "restauOpenH12", "restauOpenH21", "restauOpenH22", "restauOpenRestauId"};

    /**
     * Projection for photo reads. It includes both blob columns, so each row read with it loads
     * the full photo and thumbnail bytes.
     */
    private String[] allRestaurantPhotoColumn = {
            "_id", "idRestaurant", "restaurantPhotoIdServer",
            "restaurantPhotoThumbBmp", "restaurantPhotoBmp", "restauPhotoPath", "restauPhotoThumb"};

    /**
     * Projection used only by the query createRestaurantNote issues after inserting.
     */
    private String[] allNoteRestaurantColumn = {
            "_id", "value", "emailClient", "idRestaurant"};

    /**
     * Projection for collection rows. It has no _id, so cursorToCollection identifies a collection
     * only by restaurantListIdServer, which is also the key of every update, lookup and delete of
     * collections here.
     */
    private String[] allRestaurantListColumn = {
            "restaurantListTitle", "restaurantListIdServer",
            "restaurantListImagePath", "restaurantListThumbPath", "restaurantListDate", "restaurantListThumb",
            "restaurantListImage", "restaurantCollectionCount", "restaurantCollectionPremium"};

    /**
     * Projection for the join table that links collection ids to restaurant ids, one row per
     * membership.
     */
    private String[] allRestaurantInCollectionColumn = {
            "_id", "restaurantInCollectionIdRestaurant",
            "restaurantInCollectionIdCollection"};

    /**
     * Source of the database handle: open() asks it for a writable database and close() closes it.
     */
    private SqliteDbHelper dbHelper;
    /**
     * Null until open() runs. Every data method dereferences it, so calls made before open() or
     * after close() fail.
     */
    private SQLiteDatabase database;

    /**
     * Only builds the helper; no database is opened until open().
     */
    public RestoDB(Context context) {
        dbHelper = new SqliteDbHelper(context);
    }

    /**
     * Must be called before any other data method, since they all use the handle stored here.
     * Calling it again replaces the handle with whatever the helper returns.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper and with it the handle from open(). open() has to run again before this
     * object is used further.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts one restaurant row and its child rows, then returns the row as read back from the
     * database. Attributes (restoAttrTable) and opening hours (restauOpenTable) are written before
     * the restaurant insert, and photos (restaurantPhotoTable) after it. No existing row is
     * checked for, so calling this twice for one idServer leaves two rows, and the idServer
     * lookups then return whichever row the cursor yields last.
     */
    public Restaurant CreateRestaurant(Restaurant resto) {
        ContentValues values = new ContentValues();
        values.put("idServer", resto.getId());
        values.put("name", resto.getName());
        values.put("description", resto.getDescription());
        values.put("Address", resto.getAddress());
        values.put("cuisine", resto.getCuisines());
        values.put("Ville", resto.getVille());
        values.put("Region", resto.getRegion());
        values.put("Horaires", resto.getHoraires());
        values.put("PrixMoyen", resto.getPrixMoyen());
        values.put("Note", resto.getNote());
        values.put("Etoile", resto.getEtoile());
        values.put("AverageNote", resto.getAverageNote());
        values.put("ReviewCount", resto.getReviewCount());
        values.put("cost", resto.getCost());
        values.put("WebSite", resto.getWebSite());
        values.put("Email", resto.getEmail());
        values.put("Tel", resto.getTel());
        values.put("Tel2", resto.getTel2());
        values.put("Mobile", resto.getMobile());
        values.put("Fax", resto.getFax());
        values.put("telDelivery", resto.getTelDelivery());
        values.put("favorie", resto.getFavorite());
        values.put("beenThere", resto.getBeenThere());
        values.put("wishList", resto.getWishList());
        values.put("Tags", resto.getTags());
        values.put("Longitude", resto.getLongitude());
        values.put("Latitude", resto.getLatitude());
        values.put("IsBarAvailable", resto.getIsBarAvailable());
        values.put("IsDineInAvailable", resto.getIsDineInAvailable());
        values.put("IsHomeDelivery", resto.getIsHomeDelivery());
        values.put("IsServeNoVegetarian", resto.getIsServeNoVegetarian());
        values.put("isPremium", resto.getIsPremium());
        values.put("isReservation", resto.getIsReservation());
        values.put("restauIsWifi", resto.IsWifi);
        values.put("restauIsOutDoorSeating", resto.IsOutdoorSeating);
        values.put("restauRoofTop", resto.IsRoofTop);
        values.put("restauAfternoonTea", resto.IsAfternoonTea);
        values.put("restauLuxuryDining", resto.IsLuxuryDining);
        values.put("restauDessertsBakes", resto.IsDessertsBakes);
        values.put("restauPetFriendly", resto.IsPetFriendly);
        values.put("IsTopRestaurant", resto.getIsTopRestaurant());
        values.put("IsFoodieLeader", resto.getIsFoodieLeaderboard());
        values.put("IsFridayBrunches", resto.getIsFridayBrunches());
        values.put("IsFourFiveStarHorel", resto.getIsFourFiveStarHotel());
        values.put("menuDate", resto.getMenuDate());
        values.put("menuDetails", resto.getMenuDetail());
        values.put("restoDayOffFrom", resto.DayOffFrom);
        values.put("restoDayOffTo", resto.DayOffTo);
        // Paths are joined with a ';' after each one, so ["a.jpg", "b.jpg"] is stored as
        // "a.jpg;b.jpg;". cursorToRestaurant splits on ';', and String.split drops the trailing
        // empty piece, which gives back the two paths. A path containing ';' would come back as
        // two entries. A null or empty list leaves the column unset.
        if (resto.getImagesPath() != null && resto.getImagesPath().size() > 0) {
            String imagesPath = "";
            for (String s : resto.getImagesPath()) {
                imagesPath += s + ";";
            }
            values.put("imagePaths", imagesPath);
        }
        // Stored in the same trailing-';' format as imagePaths and split back the same way in
        // cursorToRestaurant.
        if (resto.getZoneActivity() != null && resto.getZoneActivity().size() > 0) {
            String zoneActivity = "";
            for (String s : resto.getZoneActivity()) {
                zoneActivity += s + ";";
            }
            values.put("zoneActivity", zoneActivity);
        }
        // Each attribute is copied with its own restaurant id, not resto.getId().
        // getRestaurantAttributes finds the copies later only if that id equals the restaurant's
        // idServer.
        if (resto.getAttributs() != null && resto.getAttributs().size() > 0) {
            for (RestaurantAttributs attributs : resto.getAttributs()) {
                RestaurantAttributs attr = new RestaurantAttributs(attributs.getIdAttr(), attributs.getIdResto(), attributs.getName());
                CreateRestaurantAttribute(attr);
            }
        }
        values.put("Logo", resto.getPath());
        // The temporary image takes precedence over byteLogo. With neither set, the Image column
        // stays empty and cursorToRestaurant decodes no bitmap.
        if (resto.getTmpImage() != null) {
            values.put("Image", resto.getTmpImage().toByteArray());
        } else if (resto.byteLogo != null) {
            values.put("Image", resto.byteLogo);
        }

        // Opening-hour rows are keyed by each RestauOpen's own IdRestaurant, which
        // GetRestauOpenByRestaurant later matches against the restaurant's idServer.
        if (resto.RestauOpens != null && resto.RestauOpens.size() > 0) {
            for (RestauOpen ro : resto.RestauOpens) {
                CreateRestauOpen(ro);
            }
        }

        // insert returns the new local _id, or -1 if the insert fails; in that case the read-back
        // below finds no row.
        long insertId = database.insert("restaurantTab", null, values);
        // Photos are linked by resto.getId(), the idServer value that getRestaurantPhoto filters
        // on. createRestaurantPhoto returns 1 per photo, so added counts the photos handed over: 3
        // for a list of three.
        if (resto.PhotoList != null && resto.PhotoList.size() > 0) {

            int added = 0;
            for (RestaurantPhotoThumb rt : resto.PhotoList) {
                added += createRestaurantPhoto(rt, resto.getId());
                Log.e("", "photo for resto " + resto.getId());
            }
            Log.d("", "added " + added);
        }
        // Reading back by local _id returns the row as stored. cursorToRestaurant also queries
        // attributes, hours and photos again, so the returned Restaurant reflects the tables
        // rather than the passed object.
        Cursor cursor = database.query("restaurantTab", allRestaurantColumns,
                "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Restaurant newResto = cursorToRestaurant(cursor);
        cursor.close();
        return newResto;
    }

    /**
     * Writes only the menu text of rows whose idServer equals idRestaurant and returns how many
     * rows changed. A null or empty menu returns 0 without touching the database, so this cannot
     * clear a stored menu.
     */
    public int updateMenuRestaurant(int idRestaurant,String menuDetail) {
        int result = 0;
        if (menuDetail == null || menuDetail.length() <= 0)
            return result;

        ContentValues values = new ContentValues();
        values.put("menuDetails", menuDetail);
        result = database.update("restaurantTab", values, "idServer = " + idRestaurant, null);
        return result;
    }

    /**
     * Updates the row whose idServer equals resto.getId(), rewrites its child tables and returns
     * the count of restaurant rows changed (0 also for null). Columns not put here, such as
     * favorie, beenThere, wishList, zoneActivity and Logo, keep their stored values. Child tables
     * are written before the restaurant update, so they change even when no restaurant row matches
     * and the result is 0.
     */
    public int updateRestaurant(Restaurant resto) {
        int result = 0;
        if (resto == null)
            return result;
        ContentValues values = new ContentValues();
        values.put("Note", resto.getNote());
        values.put("name", resto.getName());
        values.put("description", resto.getDescription());
        values.put("Address", resto.getAddress());
        values.put("cuisine", resto.getCuisines());
        values.put("Ville", resto.getVille());
        values.put("Region", resto.getRegion());
        values.put("Horaires", resto.getHoraires());
        values.put("PrixMoyen", resto.getPrixMoyen());
        values.put("Note", resto.getNote());
        values.put("Etoile", resto.getEtoile());
        values.put("AverageNote", resto.getAverageNote());
        values.put("ReviewCount", resto.getReviewCount());
        values.put("cost", resto.getCost());
        values.put("WebSite", resto.getWebSite());
        values.put("Email", resto.getEmail());
        values.put("Tel", resto.getTel());
        values.put("Tel2", resto.getTel2());
        values.put("Mobile", resto.getMobile());
        values.put("Fax", resto.getFax());
        values.put("telDelivery", resto.getTelDelivery());
        values.put("Tags", resto.getTags());
        values.put("Longitude", resto.getLongitude());
        values.put("Latitude", resto.getLatitude());
        values.put("IsBarAvailable", resto.getIsBarAvailable());
        values.put("IsDineInAvailable", resto.getIsDineInAvailable());
        values.put("IsHomeDelivery", resto.getIsHomeDelivery());
        values.put("IsServeNoVegetarian", resto.getIsServeNoVegetarian());
        values.put("isPremium", resto.getIsPremium());
        values.put("isReservation", resto.getIsReservation());
        // Menu date and details are written only when non-empty, so an update carrying no menu
        // keeps the stored one.
        if (resto.getMenuDate() != null && resto.getMenuDate().length() > 0) {
            values.put("menuDate", resto.getMenuDate());

        }
        if (resto.getMenuDetail() != null && resto.getMenuDetail().length() > 0) {
            values.put("menuDetails", resto.getMenuDetail());
        }
        // Opening hours are replaced as a whole only when a non-empty list is given; a null or
        // empty list leaves the stored hours in place.
        if (resto.RestauOpens != null && resto.RestauOpens.size() > 0) {
            deleteAllRestauOpenByRestaurant(resto.getId());
            for (RestauOpen ro : resto.RestauOpens) {
                CreateRestauOpen(ro);
            }
        }

        values.put("IsTopRestaurant", resto.getIsTopRestaurant());
        values.put("IsFoodieLeader", resto.getIsFoodieLeaderboard());
        values.put("IsFridayBrunches", resto.getIsFridayBrunches());
        values.put("IsFourFiveStarHorel", resto.getIsFourFiveStarHotel());
        values.put("restoDayOffFrom", resto.DayOffFrom);
        values.put("restoDayOffTo", resto.DayOffTo);
        // Unlike hours, attributes are deleted unconditionally before they are reinserted, so an
        // update with a null or empty attribute list leaves the restaurant with none.
        // deleteAttributeByResto returns -1 and deletes nothing when the id is 0 or below.
        int deletedCount = deleteAttributeByResto(resto.getId());
        if (resto.getAttributs() != null && resto.getAttributs().size() > 0) {
            for (RestaurantAttributs attributs : resto.getAttributs()) {
                RestaurantAttributs attr = new RestaurantAttributs(attributs.getIdAttr(), attributs.getIdResto(), attributs.getName());
                CreateRestaurantAttribute(attr);
            }
        }

        values.put("restoDayOffFrom", resto.DayOffFrom);
        values.put("restoDayOffTo", resto.DayOffTo);

        values.put("restauIsWifi", resto.IsWifi);
        values.put("restauIsOutDoorSeating", resto.IsOutdoorSeating);
        values.put("restauRoofTop", resto.IsRoofTop);
        values.put("restauAfternoonTea", resto.IsAfternoonTea);
        values.put("restauLuxuryDining", resto.IsLuxuryDining);
        values.put("restauDessertsBakes", resto.IsDessertsBakes);
        values.put("restauPetFriendly", resto.IsPetFriendly);

        values.put("cuisine", resto.getCuisines());
        // Written only for a non-empty list, in the same trailing-';' format CreateRestaurant
        // uses; an empty list keeps the stored paths.
        if (resto.getImagesPath() != null && resto.getImagesPath().size() > 0) {
            String imagesPath = "";
            for (String s : resto.getImagesPath()) {
                imagesPath += s + ";";
            }
            values.put("imagePaths", imagesPath);
        }

        // Only byteLogo is considered here; an update does not write the temporary image that
        // CreateRestaurant prefers.
        if (resto.byteLogo != null)
            values.put("Image", resto.byteLogo);


        // Photos are reconciled rather than replaced. Stored photos missing from the incoming list
        // are deleted, and incoming photos missing from storage are inserted; List.contains
        // decides both, through RestaurantPhotoThumb.equals. Example: stored {A, B} and incoming
        // {B, C} deletes A, inserts C and keeps B. A null or empty incoming list leaves all stored
        // photos untouched.
        if (resto.PhotoList != null && resto.PhotoList.size() > 0) {

            int deletedPhoto = 0, addedPhoto = 0;
            ArrayList<RestaurantPhotoThumb> dbPhotos = getRestaurantPhoto(resto.getId());

            if (dbPhotos != null && dbPhotos.size() > 0) {
                for (RestaurantPhotoThumb toDeletePhoto : dbPhotos) {
                    if(resto.PhotoList.contains(toDeletePhoto))
                        continue;
                    // deleteRestaurantPhoto matches by IdServer alone, so it removes every photo
                    // row with that IdServer, whichever restaurant it belongs to.
                    deletedPhoto += deleteRestaurantPhoto(toDeletePhoto);
                }
                for (RestaurantPhotoThumb toAddPhoto : resto.PhotoList) {
                    if(dbPhotos.contains(toAddPhoto))
                        continue;
                    addedPhoto += createRestaurantPhoto(toAddPhoto, resto.getId());
                }
            }
            else
            {
                // With nothing stored yet, every incoming photo is inserted.
                for (RestaurantPhotoThumb ph : resto.PhotoList) {
                    addedPhoto += createRestaurantPhoto(ph,resto.getId());
                }
            }
            Log.d("",deletedPhoto+" deleted "+addedPhoto+" added");
        }

        // Runs last, after all child-table writes; its count is the method's result.
        result = database.update("restaurantTab", values, "idServer = " + resto.getId(), null);
        return result;
    }

    /**
     * An empty where clause deletes every restaurant row. Attribute, opening-hour and photo rows
     * are kept, and they attach again to any restaurant later inserted with the same idServer.
     */
    public void deleteRestaurant() {
        database.delete("restaurantTab", "", null);
    }

    /**
     * Same lookup as getRestaurantById. It returns null for ids of 0 or below or when no row
     * matches; if several rows share the idServer, it returns the last one the cursor yields. The
     * returned object is fully loaded, child tables and decoded image included.
     */
    public Restaurant IsRestaurantExist(int restoId) {
        Restaurant resto = null;
        if (restoId <= 0) {
            return resto;
        }

        String queryString = "Select * from restaurantTab Where idServer = " + restoId;
        Cursor cursor = database.rawQuery(queryString, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                resto = cursorToRestaurant(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return resto;
    }

    /**
     * Loads every restaurant. cursorToRestaurant runs three more queries per row (attributes,
     * opening hours, photos) and decodes the stored image, so the cost grows with the table size.
     */
    public ArrayList<Restaurant> getRestaurants() {
        ArrayList<Restaurant> restos = new ArrayList<Restaurant>();
        String queryString = "Select * from restaurantTab";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Restaurant resto = cursorToRestaurant(cursor);
                restos.add(resto);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restos;
    }

    /**
     * Returns the restaurants whose Ville matches city, optionally narrowed by filter, ordered by
     * ascending note. filter 1 keeps home delivery, 2 keeps dine-in and 3 keeps bar; any other
     * value adds no condition.
     */
    public ArrayList<Restaurant> getRestaurantsFiltered(int filter, String city) {
        ArrayList<Restaurant> restos = new ArrayList<Restaurant>();

        // The city is pasted into a quoted SQL literal, so each single quote is doubled to stay
        // part of the text: x'y becomes x''y. A null city is concatenated as the text null.
        if (city != null && city.contains("'")) {
            city = city.replace("'", "''");
        }
        // LIKE without wildcards works as an equality test that SQLite by default applies
        // case-insensitively to ASCII letters. A '%' or '_' inside city acts as a wildcard.
        String queryString = "Select * from restaurantTab Where Ville like '" + city + "' ";
        switch (filter) {
            case 1:
                queryString += " And IsHomeDelivery = 1";
                break;
            case 2:
                queryString += " And IsDineInAvailable = 1";
                break;
            case 3:
                queryString += " And IsBarAvailable = 1";
                break;
        }

        queryString += " Order by idServer";
        Cursor c = database.rawQuery(queryString, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Restaurant resto = cursorToRestaurant(c);
                restos.add(resto);
                c.moveToNext();
            }
            c.close();
        }

        // Lowest notes come first. Collections.sort is stable, so restaurants with equal notes
        // keep the idServer order from the SQL ORDER BY.
        Collections.sort(restos, new Comparator<Restaurant>() {

            @Override
            public int compare(Restaurant lhs, Restaurant rhs) {
                return lhs.getNote().compareTo(rhs.getNote());
            }
        });


        return restos;
    }

    /**
     * Matches only rows storing exactly 1 in isPremium.
     */
    public ArrayList<Restaurant> getPremiumResto() {
        ArrayList<Restaurant> restos = new ArrayList<Restaurant>();
        String queryString = "Select * from restaurantTab Where isPremium = 1";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Restaurant resto = cursorToRestaurant(cursor);
                restos.add(resto);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restos;
    }

    /**
     * Exact match on Ville among premium rows. String.valueOf turns a null ville into the text
     * "null".
     */
    public ArrayList<Restaurant> getPremiumRestoByVille(String ville) {
        ArrayList<Restaurant> restos = new ArrayList<Restaurant>();
        String queryString = "Select * from restaurantTab Where isPremium = 1 and Ville = ?";
        Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(ville)});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Restaurant resto = cursorToRestaurant(cursor);
                restos.add(resto);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restos;
    }

    /**
     * Joins restaurants to socialInteractionTable on idServer = socialInteractionRestaurantId for
     * one user email, keeping rows where the flag chosen by action is above zero. A restaurant
     * appears once per matching interaction row.
     */
    public ArrayList<Restaurant> getInteractionByUser(String userEmail, Helper.ACTION action) {
        ArrayList<Restaurant> restos = new ArrayList<Restaurant>();
        // The query ends with the table name so that each action case below can append ".column >
        // 0" to complete it. For example, FAVORITE yields
        // socialInteractionTable.socialInteractionFavoris > 0.
        String queryString = "SELECT "
                + "restaurantTab.* "
                + "FROM restaurantTab JOIN socialInteractionTable ON "
                + "restaurantTab.idServer = "
                + "socialInteractionTable.socialInteractionRestaurantId "
                + "WHERE socialInteractionTable.socialInteractionEmail = ? "
                + "AND socialInteractionTable";

        switch (action) {
            case FAVORITE:
                queryString += ".socialInteractionFavoris > 0";
                break;
            case WISHLIST:
                queryString += ".socialInteractionWishList > 0";
                break;
            case BEENTHERE:
                queryString += ".socialInteractionBeenThere > 0";
                break;
            default:
                break;
        }

        Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(userEmail)});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Restaurant resto = cursorToRestaurant(cursor);
                restos.add(resto);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restos;
    }

    /**
     * Reads interactionTable, not socialInteractionTable, so it sees only rows written by
     * AddInteraction. In those rows interactionIdUser holds the email, and 'FAV' is the type
     * AddInteraction stores for FAVORITE.
     */
    public ArrayList<Restaurant> getFavoriteResto(String userEmail) {
        ArrayList<Restaurant> restos = new ArrayList<Restaurant>();
        String queryString = "SELECT "
                + "restaurantTab.* "
                + "FROM restaurantTab JOIN interactionTable ON "
                + "restaurantTab.idServer = "
                + "interactionTable.interactionIdResto "
                + "WHERE interactionTable.interactionIdUser = ? "
                + "AND interactionTable.interactionType = 'FAV'";
        Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(userEmail)});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Restaurant resto = cursorToRestaurant(cursor);
                restos.add(resto);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restos;
    }

    /**
     * Uses the wishList flag on the restaurant row itself, so the result is not filtered by user.
     * CreateRestaurant sets that flag and updateRestaurant does not rewrite it.
     */
    public ArrayList<Restaurant> getWishListResto() {
        ArrayList<Restaurant> restos = new ArrayList<Restaurant>();
        String queryString = "Select * from restaurantTab Where wishList = 1";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Restaurant resto = cursorToRestaurant(cursor);
                restos.add(resto);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restos;
    }

    /**
     * Same as getWishListResto, but on the beenThere flag of the restaurant row.
     */
    public ArrayList<Restaurant> getBeenThereResto() {
        ArrayList<Restaurant> restos = new ArrayList<Restaurant>();
        String queryString = "Select * from restaurantTab Where beenThere = 1";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Restaurant resto = cursorToRestaurant(cursor);
                restos.add(resto);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restos;
    }

    /**
     * Returns null unless both coordinates are strictly positive, so a zero or negative latitude
     * or longitude yields no list at all. Otherwise every restaurant is loaded, given the distance
     * Helper.distanceKm computes from the given point, and sorted nearest first: distances 3.2,
     * 0.8 and 1.5 come out as 0.8, 1.5, 3.2.
     */
    public ArrayList<Restaurant> getNearByRestaurant(double lat, double longi) {
        ArrayList<Restaurant> result = null;
        if (lat > 0 && longi > 0) {
            result = getRestaurants();
            for (Restaurant res : result) {
                res.setDistance(Helper.distanceKm(lat, longi, res.getLatitudeD(), res.getLongitudeD()));
            }
            Collections.sort(result, new Comparator<Restaurant>() {
                @Override
                public int compare(Restaurant lhs, Restaurant rhs) {
                    return lhs.getDistance().compareTo(rhs.getDistance());
                }
            });
            Log.d("com.brirovio.apps.foodz", "sorted successfully");
        }
        return result;
    }

    /**
     * Exact match on name; null or empty names return null, and with duplicates the last row the
     * cursor yields wins.
     */
    public Restaurant getRestaurantByName(String name) {
        Restaurant resto = null;
        if (name == null || name.isEmpty())
            return resto;

        String queryString = "Select * from restaurantTab where name = ?";
        Cursor cursor = database.rawQuery(queryString, new String[]{name});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                resto = cursorToRestaurant(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return resto;
    }

    /**
     * Returns null for ids of 0 or below or when no row has this idServer.
     * getRestaurantInCollection uses it to resolve each member id.
     */
    public Restaurant getRestaurantById(int restoId) {
        Restaurant resto = null;
        if (restoId <= 0) {
            return resto;
        }
        String queryString = "Select * from restaurantTab where idServer = " + restoId;
        Cursor cursor = database.rawQuery(queryString, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                resto = cursorToRestaurant(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return resto;
    }

    /**
     * Matches the town as given or in a capitalised form: the first character upper-cased and the
     * rest lower-cased, so "nEW TOWN" is also tried as "New town". The argument must be non-null
     * and non-empty, since substring(0, 1) throws on an empty string.
     */
    public ArrayList<Restaurant> getRestaurantsByVille(String ville) {
        ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
        String ville2 = ville.toUpperCase().substring(0, 1) + ville.substring(1).toLowerCase();
        String queryString = "Select * from restaurantTab Where Ville = ?  or Ville = ?";
        Cursor cursor = database.rawQuery(queryString, new String[]{ville, ville2});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Restaurant res = cursorToRestaurant(cursor);
            restaurants.add(res);
            cursor.moveToNext();
        }
        cursor.close();
        return restaurants;
    }

    /**
     * Same two-form match as getRestaurantsByVille, on the Region column.
     */
    public ArrayList<Restaurant> getRestaurantsByRegion(String region) {
        ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
        String region2 = region.toUpperCase().substring(0, 1) + region.substring(1).toLowerCase();
        String queryString = "Select * from restaurantTab Where Region = ?  or Region = ?";
        Cursor cursor = database.rawQuery(queryString, new String[]{region, region2});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Restaurant res = cursorToRestaurant(cursor);
            restaurants.add(res);
            cursor.moveToNext();
        }
        cursor.close();
        return restaurants;
    }

    /**
     * Counts the rows of a cursor over an _id-only query rather than running a COUNT statement.
     */
    public int getRestaurantCount() {
        Cursor cursor = database.query("restaurantTab",
                new String[]{"_id"}, null, null, null, null, null);
        return cursor.getCount();
    }

    /**
     * Maps the cursor's current row without moving it, then issues three queries keyed by the
     * row's idServer to fill attributes, opening hours and photos. Callers position the cursor and
     * advance it themselves.
     */
    private Restaurant cursorToRestaurant(Cursor cursor) {
        Restaurant res = new Restaurant();

        res.setId(cursor.getInt(cursor.getColumnIndex("idServer")));
        res.setName(cursor.getString(cursor.getColumnIndex("name")));
        res.setCategory(cursor.getString(cursor.getColumnIndex("restauCategory")));
        res.setKeyWords(cursor.getString(cursor.getColumnIndex("restauKeyWords")));
        res.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        res.setCuisines(cursor.getString(cursor.getColumnIndex("cuisine")));
        res.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
        res.setVille(cursor.getString(cursor.getColumnIndex("Ville")));
        res.setRegion(cursor.getString(cursor.getColumnIndex("Region")));
        res.setHoraires(cursor.getString(cursor.getColumnIndex("Horaires")));
        res.setCost(cursor.getString(cursor.getColumnIndex("cost")));
        res.setWebSite(cursor.getString(cursor.getColumnIndex("WebSite")));
        res.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
        res.setTel(cursor.getString(cursor.getColumnIndex("Tel")));
        res.setTel2(cursor.getString(cursor.getColumnIndex("Tel2")));
        res.setMobile(cursor.getString(cursor.getColumnIndex("Mobile")));
        res.setFax(cursor.getString(cursor.getColumnIndex("Fax")));
        res.setTelDelivery(cursor.getString(cursor.getColumnIndex("telDelivery")));
        res.setFavorite(cursor.getInt(cursor.getColumnIndex("favorie")));
        res.setBeenThere(cursor.getInt(cursor.getColumnIndex("beenThere")));
        res.setWishList(cursor.getInt(cursor.getColumnIndex("wishList")));
        res.setIsBarAvailable(cursor.getInt(cursor.getColumnIndex("IsBarAvailable")));
        res.setIsDineInAvailable(cursor.getInt(cursor.getColumnIndex("IsDineInAvailable")));
        res.setIsHomeDelivery(cursor.getInt(cursor.getColumnIndex("IsHomeDelivery")));
        res.setIsServeNoVegetarian(cursor.getInt(cursor.getColumnIndex("IsServeNoVegetarian")));
        res.IsWifi = cursor.getInt(cursor.getColumnIndex("restauIsWifi"));
        res.IsOutdoorSeating = cursor.getInt(cursor.getColumnIndex("restauIsOutDoorSeating"));
        res.IsRoofTop = cursor.getInt(cursor.getColumnIndex("restauRoofTop"));
        res.IsAfternoonTea = cursor.getInt(cursor.getColumnIndex("restauAfternoonTea"));
        res.IsLuxuryDining = cursor.getInt(cursor.getColumnIndex("restauLuxuryDining"));
        res.IsPetFriendly = cursor.getInt(cursor.getColumnIndex("restauPetFriendly"));
        res.IsDessertsBakes = cursor.getInt(cursor.getColumnIndex("restauDessertsBakes"));
        res.DayOffFrom = cursor.getString(cursor.getColumnIndex("restoDayOffFrom"));
        res.DayOffTo = cursor.getString(cursor.getColumnIndex("restoDayOffTo"));
        // Day-off strings are parsed into dates only when non-empty; otherwise the Date fields
        // keep whatever the new Restaurant starts with.
        if (res.DayOffFrom != null && res.DayOffFrom.length() > 0) {
            res.DayOffFromDate = Helper.getDateTimeFromString(res.DayOffFrom);
        }
        if (res.DayOffTo != null && res.DayOffTo.length() > 0) {
            res.DayOffToDate = Helper.getDateTimeFromString(res.DayOffTo);
        }
        res.setIsTopRestaurant(cursor.getInt(cursor.getColumnIndex("IsTopRestaurant")));
        res.setIsFoodieLeaderboard(cursor.getInt(cursor.getColumnIndex("IsFoodieLeader")));
        res.setIsFridayBrunches(cursor.getInt(cursor.getColumnIndex("IsFridayBrunches")));
        res.setIsFourFiveStarHotel(cursor.getInt(cursor.getColumnIndex("IsFourFiveStarHorel")));
        res.setIsPremium(cursor.getInt(cursor.getColumnIndex("isPremium")));
        res.setIsReservation(cursor.getInt(cursor.getColumnIndex("isReservation")));
        res.setNote(cursor.getDouble(cursor.getColumnIndex("Note")));
        res.setAverageNote(cursor.getDouble(cursor.getColumnIndex("AverageNote")));
        res.setPrixMoyen(cursor.getString(cursor.getColumnIndex("PrixMoyen")));
        res.setEtoile(cursor.getInt(cursor.getColumnIndex("Etoile")));
        res.setReviewCount(cursor.getInt(cursor.getColumnIndex("ReviewCount")));
        res.setTags(cursor.getString(cursor.getColumnIndex("Tags")));
        res.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
        res.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
        res.setMenuDate(cursor.getString(cursor.getColumnIndex("menuDate")));
        res.setMenuDetail(cursor.getString(cursor.getColumnIndex("menuDetails")));
        // Splitting "a.jpg;b.jpg;" yields two paths. A doubled separator such as "a.jpg;;b.jpg"
        // keeps an empty entry between them, since split drops only trailing empties.
        String imagesPath = cursor.getString(cursor.getColumnIndex("imagePaths"));
        if (imagesPath != null && !imagesPath.isEmpty()) {
            ArrayList<String> listImagePath = new ArrayList<String>();
            String[] pathArray = imagesPath.split(";");
            for (int i = 0; i < pathArray.length; i++) {
                listImagePath.add(pathArray[i]);
            }
            res.setImagesPath(listImagePath);
        }

        String zoneActivity = cursor.getString(cursor.getColumnIndex("zoneActivity"));
        if (zoneActivity != null && !zoneActivity.isEmpty()) {
            ArrayList<String> listZone = new ArrayList<String>();
            String[] pathArray = zoneActivity.split(";");
            for (int i = 0; i < pathArray.length; i++) {
                listZone.add(pathArray[i]);
            }
            res.setZoneActivity(listZone);
        }

        // getRestaurantAttributes returns null rather than an empty list when idServer is 0 or
        // below, so the attributes on the result can be null.
        res.setAttributs(getRestaurantAttributes(res.getId()));

        res.setPath(cursor.getString(cursor.getColumnIndex("Logo")));
        // The raw bytes are kept in byteLogo next to the decoded bitmap, so updateRestaurant can
        // write them back unchanged. inSampleSize 1 decodes at full size. decodeByteArray returns
        // null for bytes it cannot decode, which leaves the image null.
        byte[] smallImageBlob = cursor.getBlob(cursor.getColumnIndex("Image"));
        if (smallImageBlob != null && smallImageBlob.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;

            res.byteLogo = smallImageBlob;
            res.setImage(BitmapFactory.decodeByteArray(smallImageBlob, 0, smallImageBlob.length, options));

        }

        // Both lists are looked up by idServer, the same value CreateRestaurant and
        // updateRestaurant use when writing them.
        res.RestauOpens = GetRestauOpenByRestaurant(res.getId());

        res.PhotoList = getRestaurantPhoto(res.getId());

        return res;
    }

    /**
     * Inserts one photo linked to idRestaurant and returns 1, or -1 for null. The insert's own
     * outcome does not change the return value, so callers that sum the results count attempts.
     */
    public int createRestaurantPhoto(RestaurantPhotoThumb restaurantPhotoThumb, int idRestaurant) {
        if (restaurantPhotoThumb == null)
            return -1;

        ContentValues values = new ContentValues();

        values.put("restaurantPhotoIdServer", restaurantPhotoThumb.IdServer);
        values.put("restauPhotoPath", restaurantPhotoThumb.PhotoPath);
        values.put("restauPhotoThumb", restaurantPhotoThumb.ThumbPath);
        values.put("idRestaurant", idRestaurant);
        values.put("restaurantPhotoBmp", restaurantPhotoThumb.getPhotoByte());
        values.put("restaurantPhotoThumbBmp", restaurantPhotoThumb.getThumbByte());
        long insertId = database.insert("restaurantPhotoTable", null, values);
        Cursor cursor = database.query(
                "restaurantPhotoTable", allRestaurantPhotoColumn,
                "_id = " + insertId, null, null, null, null);
        cursor.close();
        return 1;
    }

    /**
     * Writes only the non-null fields of the photo, so a null path or blob keeps the stored value.
     * The row is chosen by the local id, not by IdServer as in deleteRestaurantPhoto. If every
     * field is null the ContentValues is empty, which SQLiteDatabase.update rejects with an
     * IllegalArgumentException.
     */
    public int updateRestaurantPhoto(RestaurantPhotoThumb restaurantPhotoThumb) {
        if (restaurantPhotoThumb == null)
            return -1;
        ContentValues values = new ContentValues();

        if (restaurantPhotoThumb.PhotoPath != null)
            values.put("restauPhotoPath", restaurantPhotoThumb.PhotoPath);
        if (restaurantPhotoThumb.ThumbPath != null)
            values.put("restauPhotoThumb", restaurantPhotoThumb.ThumbPath);
        if (restaurantPhotoThumb.getThumbByte() != null)
            values.put("restaurantPhotoThumbBmp", restaurantPhotoThumb.getThumbByte());
        if (restaurantPhotoThumb.getPhotoByte() != null)
            values.put("restaurantPhotoBmp", restaurantPhotoThumb.getPhotoByte());
        return database.update("restaurantPhotoTable", values, "_id = " + restaurantPhotoThumb.id, null);
    }

    /**
     * Returns every photo of one restaurant; the list may be empty but is never null. If mapping a
     * row fails, the error is logged and the rows read so far are returned.
     */
    public ArrayList<RestaurantPhotoThumb> getRestaurantPhoto(int idRestaurant) {
        String selectQuery = "SELECT * FROM restaurantPhotoTable WHERE idRestaurant = " + idRestaurant + ";";
        Cursor cursor = database.rawQuery(selectQuery, null);
        ArrayList<RestaurantPhotoThumb> restaurantPhotoList = new ArrayList<RestaurantPhotoThumb>();
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {

                RestaurantPhotoThumb restaurantPhoto = cursorToRestaurantPhoto(cursor);
                restaurantPhotoList.add(restaurantPhoto);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
        cursor.close();
        return restaurantPhotoList;
    }

    /**
     * Reads all photo rows with both blobs; if mapping a row fails, the error is logged and the
     * partial list is returned.
     */
    public ArrayList<RestaurantPhotoThumb> getAllRestauantPhoto() {
        ArrayList<RestaurantPhotoThumb> restaurantPhotoThumbs = new ArrayList<>();

        Cursor c = database.query("restaurantPhotoTable", allRestaurantPhotoColumn, "", null, null, null, null);
        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                RestaurantPhotoThumb restaurantPhotoThumb = cursorToRestaurantPhoto(c);
                restaurantPhotoThumbs.add(restaurantPhotoThumb);
                c.moveToNext();
            }
            c.close();

        } catch (Exception e) {
            Log.e("", "", e);
        }
        return restaurantPhotoThumbs;

    }

    /**
     * Returns -1 for null, otherwise the number of rows deleted; the match is on IdServer alone,
     * across all restaurants.
     */
    public int deleteRestaurantPhoto(RestaurantPhotoThumb restaurantPhotoThumb) {
        if (restaurantPhotoThumb == null)
            return -1;
        return database.delete("restaurantPhotoTable", "restaurantPhotoIdServer =?",
                new String[]{"" + restaurantPhotoThumb.IdServer});
    }

    /**
     * The empty where clause removes every photo row of every restaurant.
     */
    public int deleteAllRestaurantPhoto() {
        return database.delete("restaurantPhotoTable", "", null);
    }

    /**
     * Fills both the local id, which updateRestaurantPhoto keys on, and IdServer, which
     * deleteRestaurantPhoto keys on.
     */
    private RestaurantPhotoThumb cursorToRestaurantPhoto(Cursor cursor) {
        RestaurantPhotoThumb restaurantPhoto = new RestaurantPhotoThumb();
        restaurantPhoto.id = cursor.getInt(cursor.getColumnIndex("_id"));
        restaurantPhoto.IdServer = cursor.getInt(cursor.getColumnIndex("restaurantPhotoIdServer"));
        restaurantPhoto.idRestaurant = cursor.getInt(cursor.getColumnIndex("idRestaurant"));
        restaurantPhoto.ThumbPath = cursor.getString(cursor.getColumnIndex("restauPhotoThumb"));
        restaurantPhoto.PhotoPath = cursor.getString(cursor.getColumnIndex("restauPhotoPath"));
        restaurantPhoto.setPhotoByte(cursor.getBlob(cursor.getColumnIndex("restaurantPhotoBmp")));
        restaurantPhoto.setThumbByte(cursor.getBlob(cursor.getColumnIndex("restaurantPhotoThumbBmp")));
        return restaurantPhoto;
    }

    /**
     * Inserts a rating row and returns 1, or -1 for null. No existing rating for the same
     * restaurant and email is checked, so repeated calls add rows, and getNoteRestaurant then
     * returns the last one the cursor yields.
     */
    public int createRestaurantNote(NoteRestaurant noteRestaurant) {
        if (noteRestaurant == null)
            return -1;

        ContentValues values = new ContentValues();
        values.put("idRestaurant", noteRestaurant.ID_Restaurant);
        values.put("emailClient", noteRestaurant.UserEmail);
        values.put("value", noteRestaurant.Value);
        long insertId = database.insert("restaurantNoteTable", null, values);
        Cursor cursor = database.query(
                "restaurantNoteTable", allNoteRestaurantColumn,
                "_id = " + insertId, null, null, null, null);

        cursor.close();
        return 1;
    }

    /**
     * Changes only the value of the row whose local _id equals noteRestaurant.id, so the note must
     * come from a read that sets id, such as getNoteRestaurant. A value of 0 or below writes
     * nothing and returns 0; null returns -1.
     */
    public int updateNoteRestaurant(NoteRestaurant noteRestaurant) {
        int result = 0;
        if (noteRestaurant == null)
            return -1;

        ContentValues values = new ContentValues();
        if (noteRestaurant.Value > 0) {
            values.put("value", noteRestaurant.Value);
            result = database.update("restaurantNoteTable", values, "_id =? ", new String[]{"" + noteRestaurant.id});
        }
        return result;
    }

    /**
     * Returns null for an id of 0 or below, a null or empty email, or no match. The restaurant id
     * is inlined in the SQL and the email is bound as a parameter.
     */
    public NoteRestaurant getNoteRestaurant(int idRestaurant, String userEmail) {
        NoteRestaurant noteRestaurant = null;
        if (idRestaurant <= 0 || userEmail == null || userEmail.length() <= 0)
            return noteRestaurant;
        String selectQuery = "SELECT * FROM restaurantNoteTable WHERE idRestaurant = " + idRestaurant + " and emailClient = ?;";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{userEmail});
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                noteRestaurant = cursorToNoteRestaurant(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("", "", e);
        }


        return noteRestaurant;
    }

    /**
     * value is read with getFloat, so whatever was stored comes back at float precision.
     */
    public NoteRestaurant cursorToNoteRestaurant(Cursor cursor) {
        NoteRestaurant res = new NoteRestaurant();
        res.id = cursor.getInt(cursor.getColumnIndex("_id"));
        res.ID_Restaurant = cursor.getInt(cursor.getColumnIndex("idRestaurant"));
        res.Value = cursor.getFloat(cursor.getColumnIndex("value"));
        res.UserEmail = cursor.getString(cursor.getColumnIndex("emailClient"));
        return res;
    }

    // MANAGE RESERVATION
    public Reservation CreateReservation(Reservation reservation) {
        // Returns null for a null reservation; otherwise inserts it and returns it as read back by
        // local _id. Booleans are stored as 1 or 0. Nothing checks for an existing row with the
        // same resServerId.
        Reservation newReso = null;
        if (reservation != null) {

            ContentValues values = new ContentValues();
            values.put("resServerId", reservation.getId());
            values.put("reservationIdResto", reservation.getIDRestaurant());
            values.put("reservationRestoName", reservation.getRestoName());
            values.put("reservationIdUser", reservation.getIDClient());
            values.put("reservationUserEmail", reservation.getUserEmail());
            values.put("reservationDateTime", reservation.getDateTime());
            values.put("reservationDate", reservation.getReservationDateTime());
            values.put("reservationDateMs", reservation.getReservationDateTimeMs());
            values.put("resValidationDateTime", reservation.getValidationDate());
            values.put("reservationEtat", reservation.getEtat());
            values.put("reservationResponseMessage", reservation.getResponseMessage());
            values.put("reservationPeople", reservation.getNombrePlace());
            values.put("reservationIsFumeur", reservation.getIsFumeur() ? 1 : 0);
            values.put("reservationSiegeBebe", reservation.getIsSiegeBebe() ? 1 : 0);
            values.put("reservationIsComptoir", reservation.getIsComptoir() ? 1 : 0);
            values.put("reservationIsTable", reservation.getIsTable() ? 1 : 0);
            values.put("reservationDay", reservation.getDay());
            values.put("reservationMonth", reservation.getMonth());
            values.put("reservationYear", reservation.getYear());
            values.put("reservationIsEdited", reservation.get_edited());
            // Attributes are flattened into one text column as id-name pairs, each ending in ';':
            // ids 4 "Terrace" and 7 "Window" give "4-Terrace;7-Window;". An empty list leaves the
            // column unset, and cursorToReservation then sets no attribute list.
            if (reservation.getAttributes() != null && reservation.getAttributes().size() > 0) {
                StringBuilder attrs = new StringBuilder();
                for (RestaurantAttributs ra : reservation.getAttributes()) {
                    attrs.append(ra.getIdAttr() + "-" + ra.getName() + ";");
                }
                values.put("reservationTableAttribute", attrs.toString());
            }

            long insertId = database.insert("reservationTable", null, values);
            Cursor cursor = database.query("reservationTable", allReservationColumns, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            newReso = cursorToReservation(cursor);
            cursor.close();
        }

        return newReso;
    }

    /**
     * Rewrites the row whose resServerId equals reso.getId() and returns the count of rows
     * changed; reso must not be null. All scalar columns are overwritten, but a null or empty
     * attribute list leaves the stored attributes as they were.
     */
    public int updateReservation(Reservation reso) {
        ContentValues values = new ContentValues();
        values.put("resServerId", reso.getId());
        values.put("reservationIdResto", reso.getIDRestaurant());
        values.put("reservationRestoName", reso.getRestoName());
        values.put("reservationIdUser", reso.getIDClient());
        values.put("reservationUserEmail", reso.getUserEmail());
        values.put("reservationDateTime", reso.getDateTime());
        values.put("reservationDate", reso.getReservationDateTime());
        values.put("reservationDateMs", reso.getReservationDateTimeMs());
        values.put("resValidationDateTime", reso.getValidationDate());
        values.put("reservationEtat", reso.getEtat());
        values.put("reservationResponseMessage", reso.getResponseMessage());
        values.put("reservationPeople", reso.getNombrePlace());
        values.put("reservationIsFumeur", reso.getIsFumeur() ? 1 : 0);
        values.put("reservationSiegeBebe", reso.getIsSiegeBebe() ? 1 : 0);
        values.put("reservationIsComptoir", reso.getIsComptoir() ? 1 : 0);
        values.put("reservationIsTable", reso.getIsTable() ? 1 : 0);
        values.put("reservationDay", reso.getDay());
        values.put("reservationMonth", reso.getMonth());
        values.put("reservationYear", reso.getYear());
        values.put("reservationIsEdited", reso.get_edited());

        if (reso.getAttributes() != null && reso.getAttributes().size() > 0) {
            StringBuilder attrs = new StringBuilder();
            for (RestaurantAttributs ra : reso.getAttributes()) {
                attrs.append(ra.getIdAttr()).append("-").append(ra.getName()).append(";");
            }
            values.put("reservationTableAttribute", attrs.toString());
        }

        return database.update("reservationTable", values, "resServerId = " + reso.getId(), null);
    }

    /**
     * Marks the reservation with this resServerId as "Canceled", the exact text
     * getTodayUserReservation excludes, and returns the rows changed.
     */
    public int updateReservationState(int idResa) {
        ContentValues values = new ContentValues();
        values.put("reservationEtat", "Canceled");
        return database.update("reservationTable", values, "resServerId = " + idResa, null);
    }

    /**
     * Deletes by resServerId; ids of 0 or below return 0 without touching the table.
     */
    public int deleteReservation(int resoIdServer) {
        int result = 0;
        if (resoIdServer > 0) {
            result = database.delete("reservationTable", "resServerId = ?",
                    new String[]{"" + resoIdServer});
        }
        return result;
    }

    /**
     * The empty where clause removes every reservation row.
     */
    public void deleteAllReservation() {
        database.delete("reservationTable", "", null);
    }

    public int getReservationCount() {
        Cursor cursor = database.query("reservationTable",
                new String[]{"_id"}, null, null, null, null, null);
        return cursor.getCount();
    }

    /**
     * Returns the matching reservation with the lowest local _id. When none matches it returns an
     * empty new Reservation, not null. SQL gives AND precedence over OR, so the condition reads:
     * validation date is null, or (validation date is empty and reservationDateTime is not empty).
     * A null validation date therefore matches whatever reservationDateTime holds.
     */
    public Reservation getOldPendingReservDate() {
        Reservation resv = new Reservation();
        String queryString = "SELECT * FROM reservationTable" +
                " WHERE resValidationDateTime is null" +
                " OR resValidationDateTime = ''" +
                "  AND reservationDateTime != ''" +
                "  ORDER BY _id ASC " +
                "LIMIT 1 ";
        Cursor cursor = database.rawQuery(queryString, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            resv = cursorToReservation(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return resv;
    }

    /**
     * Returns the first row with this resServerId, or null when there is none.
     */
    public Reservation getReservationById(int reservationServerId) {
        Reservation reso = null;
        String queryString = "Select * from reservationTable WHERE resServerId = " + reservationServerId;
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                reso = cursorToReservation(cursor);
                cursor.close();
            }
        }
        return reso;
    }

    /**
     * Returns all reservations, highest resServerId first.
     */
    public ArrayList<Reservation> getReservation() {
        ArrayList<Reservation> reservos = new ArrayList<Reservation>();
        String queryString = "Select * from reservationTable order by resServerId  desc";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Reservation reso = cursorToReservation(cursor);
                reservos.add(reso);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return reservos;
    }

    /**
     * Finds an upcoming, not cancelled reservation of one user at one restaurant on a given day,
     * or returns null. Day, month and year are compared as separate integer columns.
     * reservationDateMs must exceed the current epoch milliseconds, so a reservation earlier on
     * that same day no longer matches. With several matches, the first row the cursor yields is
     * returned; a null or empty email returns null.
     */
    public Reservation getTodayUserReservation(String emailUser, int idResto, int day, int month, int year) {
        Reservation reservation = null;
        if (emailUser == null || emailUser.length() <= 0) {
            return reservation;
        }
        long currentTime = new Date().getTime();
        String queryString = "Select * from reservationTable" +
                " WHERE reservationIdResto = " + idResto +
                " AND reservationDay  = " + day +
                " AND reservationMonth = " + month +
                " AND reservationYear = " + year +
                " AND reservationDateMs > " + currentTime +
                " AND reservationEtat != 'Canceled'" +
                " AND reservationUserEmail = ?";
        Cursor cursor = database.rawQuery(queryString, new String[]{emailUser});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            reservation = cursorToReservation(cursor);
            cursor.close();
        }
        return reservation;
    }

    /**
     * Maps the current row; each boolean comes back true for any positive stored value.
     */
    private Reservation cursorToReservation(Cursor cursor) {
        Reservation reso = new Reservation();
        reso.setId(cursor.getInt(cursor.getColumnIndex("resServerId")));
        reso.setValidationDate(cursor.getString(cursor.getColumnIndex("resValidationDateTime")));
        reso.setDateTime(cursor.getString(cursor.getColumnIndex("reservationDateTime")));
        reso.setReservationDateTime(cursor.getString(cursor.getColumnIndex("reservationDate")));
        reso.setIDRestaurant(cursor.getInt(cursor.getColumnIndex("reservationIdResto")));
        reso.setRestoName(cursor.getString(cursor.getColumnIndex("reservationRestoName")));
        reso.setIDClient(cursor.getInt(cursor.getColumnIndex("reservationIdUser")));
        reso.setUserEmail(cursor.getString(cursor.getColumnIndex("reservationUserEmail")));
        reso.setNombrePlace(cursor.getInt(cursor.getColumnIndex("reservationPeople")));
        reso.setIsSiegeBebe(cursor.getInt(cursor.getColumnIndex("reservationSiegeBebe")) > 0);
        reso.setIsFumeur(cursor.getInt(cursor.getColumnIndex("reservationIsFumeur")) > 0);
        reso.setIsComptoir(cursor.getInt(cursor.getColumnIndex("reservationIsComptoir")) > 0);
        reso.setIsTable(cursor.getInt(cursor.getColumnIndex("reservationIsTable")) > 0);
        reso.setEtat(cursor.getString(cursor.getColumnIndex("reservationEtat")));
        reso.setResponseMessage(cursor.getString(cursor.getColumnIndex("reservationResponseMessage")));
        reso.setDay(cursor.getInt(cursor.getColumnIndex("reservationDay")));
        reso.setMonth(cursor.getInt(cursor.getColumnIndex("reservationMonth")));
        reso.setYear(cursor.getInt(cursor.getColumnIndex("reservationYear")));
        reso.set_edited(cursor.getInt(cursor.getColumnIndex("reservationIsEdited")));

        // attributes are stored as "id-name;" pairs
        String attrs = cursor.getString(cursor.getColumnIndex("reservationTableAttribute"));
        if (attrs != null && !attrs.isEmpty()) {
            ArrayList<RestaurantAttributs> listAttrs = new ArrayList<RestaurantAttributs>();
            String[] pathArray = attrs.split(";");
            for (int i = 0; i < pathArray.length; i++) {
                // Each piece is split at its first '-', so "9-Non-smoking" gives id 9 and the name
                // "Non-smoking". A piece with no '-' or a non-numeric prefix makes substring or
                // Integer.parseInt throw. Each attribute gets the reservation's restaurant id.
                String idAttr = pathArray[i].substring(0, pathArray[i].indexOf('-'));
                RestaurantAttributs resAttr = new RestaurantAttributs(Integer.parseInt(idAttr), reso.getIDRestaurant(), pathArray[i].substring(pathArray[i].indexOf('-') + 1));
                listAttrs.add(resAttr);
            }
            reso.setAttributes(listAttrs);
        }
        return reso;
    }

    //region Restaurant opening

    public RestauOpen CreateRestauOpen(RestauOpen restauOpen) {
        // Returns null for null input; otherwise inserts one opening-hours row and returns it read
        // back by restauOpenId, the table's key. There is no duplicate check: CreateRestaurant
        // adds rows without deleting old ones, while updateRestaurant clears them first.
        RestauOpen newRestauOpen = null;
        if (restauOpen != null) {

            ContentValues values = new ContentValues();
            values.put("restauOpenDay", restauOpen.Day);
            values.put("restauOpenDayInt", restauOpen.DayInt);
            values.put("restauOpenIsOpen", restauOpen.IsOpen);
            values.put("restauOpenH11", restauOpen.H11);
            values.put("restauOpenH12", restauOpen.H12);
            values.put("restauOpenH21", restauOpen.H21);
            values.put("restauOpenH22", restauOpen.H22);
            values.put("restauOpenRestauId", restauOpen.IdRestaurant);
            long insertId = database.insert("restauOpenTable", null, values);
            Cursor cursor = database.query("restauOpenTable", allRestauOpenColumn, "restauOpenId = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            newRestauOpen = cursorToRestauOpen(cursor);
            cursor.close();
        }
        return newRestauOpen;
    }

    /**
     * Removes all hour rows whose restauOpenRestauId equals idRestaurant and returns how many
     * went; updateRestaurant calls it before reinserting a new set.
     */
    public int deleteAllRestauOpenByRestaurant(int idRestaurant) {

        return database.delete("restauOpenTable", "restauOpenRestauId=?", new String[]{"" + idRestaurant});
    }

    /**
     * Removes the opening hours of every restaurant.
     */
    public int deleteAllRestauOpen() {
        return database.delete("restauOpenTable", "", null);
    }

    /**
     * The list is empty, never null, when the restaurant has no rows. Rows come in table order,
     * not sorted by day.
     */
    public List<RestauOpen> GetRestauOpenByRestaurant(int idRestaurant) {

        List<RestauOpen> restauOpens = new ArrayList<RestauOpen>();
        String queryString = "Select * from restauOpenTable Where restauOpenRestauId = " + idRestaurant;
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                restauOpens.add(cursorToRestauOpen(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restauOpens;
    }


    /**
     * Returns null for a null cursor, and also when mapping throws (the exception is logged), so
     * GetRestauOpenByRestaurant may add null entries. The constructor takes the four hour values
     * before the open flag, an order that differs from the column list.
     */
    private RestauOpen cursorToRestauOpen(Cursor cursor) {
        RestauOpen restauOpen = null;
        try {
            if (cursor == null)
                return restauOpen;
            restauOpen = new RestauOpen(
                    cursor.getInt(cursor.getColumnIndex("restauOpenId")),
                    cursor.getString(cursor.getColumnIndex("restauOpenDay")),
                    cursor.getInt(cursor.getColumnIndex("restauOpenDayInt")),
                    cursor.getInt(cursor.getColumnIndex("restauOpenH11")),
                    cursor.getInt(cursor.getColumnIndex("restauOpenH12")),
                    cursor.getInt(cursor.getColumnIndex("restauOpenH21")),
                    cursor.getInt(cursor.getColumnIndex("restauOpenH22")),
                    cursor.getInt(cursor.getColumnIndex("restauOpenIsOpen")),
                    cursor.getInt(cursor.getColumnIndex("restauOpenRestauId")));
        } catch (Exception e) {
            Log.e("", "", e);
        }
        return restauOpen;
    }
    //endregion

    //region Ville
    public Ville CreateVille(Ville ville) {

        // Inserts a town and returns it read back by local _id; the argument must not be null.
        // Nothing checks for an existing idServer; IsVilleExist is the lookup for that.
        ContentValues values = new ContentValues();
        values.put("idServer", ville.getId());
        values.put("name", ville.getName());
        values.put("villeInfo", ville.getVilleInfo());
        values.put("villeCode", ville.getVilleCode());
        values.put("selected", ville.getIsSelected());
        long insertId = database.insert("villeTab", null, values);
        Cursor cursor = database.query("villeTab", allVilleColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Ville newV = cursorToVille(cursor);
        cursor.close();
        return newV;
    }

    /**
     * Inserts a region and returns it read back by local _id; the argument must not be null. The
     * commune getters feed the region's info and code columns, and villeName is the column
     * getRegionsByVille matches on.
     */
    public Region CreateRegion(Region region) {

        ContentValues values = new ContentValues();
        values.put("idServer", region.getId());
        values.put("villeId", region.getIdVille());
        values.put("villeName", region.getVilleName());
        values.put("name", region.getName());
        values.put("regionInfo", region.getCommuneInfo());
        values.put("regionCode", region.getCommuneCode());
        long insertId = database.insert("regionTab", null, values);
        Cursor cursor = database.query("regionTab", allRegionColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Region newC = cursorToRegion(cursor);
        cursor.close();
        return newC;
    }

    /**
     * Returns null for ids of 0 or below or when no row has this idServer; with duplicates,
     * returns the last row the cursor yields.
     */
    public Ville IsVilleExist(int id) {
        Ville ville = null;
        if (id <= 0) {
            return ville;
        }

        String queryString = "Select * from villeTab Where idServer = " + id;
        Cursor cursor = database.rawQuery(queryString, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ville = cursorToVille(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return ville;
    }

    /**
     * Returns all towns, ordered by villeCode ascending.
     */
    public ArrayList<Ville> getVilles() {
        ArrayList<Ville> villes = new ArrayList<Ville>();
        String queryString = "Select * from villeTab order by villeCode asc";
        Cursor cursor = database.rawQuery(queryString, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Ville ville = cursorToVille(cursor);
            villes.add(ville);
            cursor.moveToNext();
        }
        cursor.close();
        return villes;
    }

    /**
     * Tries the name as given and in capitalised form (first character upper-cased, rest
     * lower-cased) and returns the last match, or null. The name must be non-null and non-empty.
     */
    public Ville getVilleByName(String ville) {
        Ville ville2 = null;
        String ville1 = ville.toUpperCase().substring(0, 1) + ville.substring(1).toLowerCase();
        String queryString = "Select * from villeTab Where name = ?  or name = ?";
        Cursor cursor = database.rawQuery(queryString, new String[]{ville, ville1});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ville2 = cursorToVille(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return ville2;
    }

    /**
     * Returns the town whose selected flag is 1, or null; if several rows carry the flag, the last
     * one the cursor yields is returned.
     */
    public Ville getSelectedVille() {
        Ville ville2 = null;
        String queryString = "Select * from villeTab Where selected = 1";
        Cursor cursor = database.rawQuery(queryString, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ville2 = cursorToVille(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return ville2;
    }

    public int getVilleCount() {
        Cursor cursor = database.query("villeTab",
                new String[]{"_id"}, null, null, null, null, null);
        return cursor.getCount();
    }

    /**
     * Moves the selection. The currently selected town, if any, is rewritten with selected 0. Then
     * selectedVille's row is written with its own getIsSelected value, which this method does not
     * set, so the caller must have set it to 1. Returns the sum of rows changed: 1 + 1 = 2 when a
     * previous selection existed, 1 otherwise. villeCode is not written and keeps its stored
     * value.
     */
    public int SelecteVille(Ville selectedVille) {

        int result = 0;
        Ville oldVille = getSelectedVille();
        if (oldVille != null) {
            oldVille.setIsSelected(0);
            ContentValues values1 = new ContentValues();
            values1.put("idServer", oldVille.getId());
            values1.put("name", oldVille.getName());
            values1.put("villeInfo", oldVille.getVilleInfo());
            values1.put("selected", oldVille.getIsSelected());
            result = database.update("villeTab", values1, "idServer = " + oldVille.getId(), null);
        }

        ContentValues values = new ContentValues();
        values.put("idServer", selectedVille.getId());
        values.put("name", selectedVille.getName());
        values.put("villeInfo", selectedVille.getVilleInfo());
        values.put("selected", selectedVille.getIsSelected());
        result += database.update("villeTab", values, "idServer = " + selectedVille.getId(), null);
        return result;
    }

    /**
     * Removes every town; regions, restaurants and events that name the town are kept.
     */
    public void deleteVille() {
        database.delete("villeTab", "", null);
    }

    //endregion

    //region Region
    public Region IsRegionExist(int id) {
        // Returns null for ids of 0 or below or when no region has this idServer; with duplicates,
        // returns the last row the cursor yields.
        Region region = null;
        if (id <= 0) {
            return region;
        }

        String queryString = "Select * from regionTab Where idServer = " + id;
        Cursor cursor = database.rawQuery(queryString, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                region = cursorToRegion(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return region;
    }

    /**
     * Returns the regions whose villeName equals the town as given or in capitalised form, ordered
     * by regionCode. The town must be non-null and non-empty.
     */
    public ArrayList<Region> getRegionsByVille(String ville) {
        ArrayList<Region> regions = new ArrayList<Region>();
        String ville1 = ville.toUpperCase().substring(0, 1) + ville.substring(1).toLowerCase();
        String queryString = "Select * from regionTab Where villeName = ?  or villeName = ?" + " order by regionCode asc";
        Cursor cursor = database.rawQuery(queryString, new String[]{ville, ville1});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Region region = cursorToRegion(cursor);
            regions.add(region);
            cursor.moveToNext();
        }
        cursor.close();
        return regions;
    }

    /**
     * Same two-form name match as getVilleByName, on regionTab; returns the last match or null.
     */
    public Region getRegionByName(String region) {
        Region commune = null;
        String commune1 = region.toUpperCase().substring(0, 1) + region.substring(1).toLowerCase();
        String queryString = "Select * from regionTab Where name = ?  or name = ?";
        Cursor cursor = database.rawQuery(queryString, new String[]{region, commune1});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commune = cursorToRegion(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return commune;
    }

    public int getRegionCount() {
        Cursor cursor = database.query("regionTab",
                new String[]{"_id"}, null, null, null, null, null);
        return cursor.getCount();
    }

    /**
     * Removes every region row.
     */
    public void deleteRegion() {
        database.delete("regionTab", "", null);
    }


    //endregion

    private Ville cursorToVille(Cursor cursor) {
        // A null cursor returns null. Otherwise the current row is mapped in the constructor's
        // order: id, name, info, code, selected.
        if (cursor == null)
            return null;
        Ville res = new Ville(cursor.getInt(cursor.getColumnIndex("idServer")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("villeInfo")),
                cursor.getInt(cursor.getColumnIndex("villeCode")),
                cursor.getInt(cursor.getColumnIndex("selected")));
        return res;
    }

    private Region cursorToRegion(Cursor cursor) {
        // Constructor order: idServer, villeId, villeName, name, regionInfo, regionCode.
        Region res = new Region(cursor.getInt(cursor.getColumnIndex("idServer")),
                cursor.getInt(cursor.getColumnIndex("villeId")),
                cursor.getString(cursor.getColumnIndex("villeName")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("regionInfo")),
                cursor.getInt(cursor.getColumnIndex("regionCode")));
        return res;
    }

    // MANAGE User
    public User CreateUser(User user) {
        // Returns null for null input; otherwise inserts and returns the user read back by local
        // _id. Tel, address, language and the mobile-data setting are not written here; updateUser
        // and updateLanguage set them.
        User newUser = null;
        if (user != null) {

            ContentValues values = new ContentValues();
            values.put("userServerId", user.getId());
            values.put("userName", user.getName());
            values.put("userEmail", user.getEmail());
            values.put("userPassword", user.getPassword());
            values.put("userExpire", user.getExpire());
            values.put("userIsLogged", user.getIsLogged());
            values.put("userToken", user.getToken());
            values.put("userDeviceId", user.getDeviceId());
            values.put("userRegId", user.getRegid());


            // The date is stored as text via Helper.DateToString, and cursorToUser parses it back
            // with Helper.getDateFromString, so the two must agree on the format.
            if (user.getDateInscription() != null)
                values.put("userDateLogin", Helper.DateToString(user.getDateInscription()));

            // Picture sources in order of precedence: the temporary image, then the raw bytes,
            // then the bitmap converted by Helper.BitmapToArray. With none of them, the column is
            // left unset.
            if (user.getTmpImage() != null)
                values.put("userPicture", user.getTmpImage().toByteArray());
            else if (user.getImageByte() != null)
                values.put("userPicture", user.getImageByte());
            else if (user.getPicture() != null) {
                values.put("userPicture", Helper.BitmapToArray(user.getPicture()));
            }
            long insertId = database.insert("userTab", null, values);
            Cursor cursor = database.query("userTab", allUserColumns, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            newUser = cursorToUser(cursor);
            cursor.close();
        }
        return newUser;
    }

    /**
     * Updates the row whose userEmail equals user.getEmail() and returns the rows changed; because
     * the email is the key, this cannot change a stored email. A null user returns 0. Device id,
     * login date and language are not written here.
     */
    public int updateUser(User user) {
        int result = 0;
        if (user != null) {

            ContentValues values = new ContentValues();
            values.put("userServerId", user.getId());
            values.put("userName", user.getName());
            values.put("userEmail", user.getEmail());
            values.put("userPassword", user.getPassword());
            values.put("userTel", user.getTel());
            values.put("userIsLogged", user.getIsLogged());
            values.put("userAddress", user.getAddress());
            values.put("userToken", user.getToken());
            values.put("userExpire", user.getExpire());
            values.put("userRegId", user.getRegid());
            values.put("userDownloadImageMobileData", user.getDownloadImageWithMobileData());
            if (user.getTmpImage() != null)
                values.put("userPicture", user.getTmpImage().toByteArray());
            else if (user.getImageByte() != null)
                values.put("userPicture", user.getImageByte());
            else if (user.getPicture() != null) {
                values.put("userPicture", Helper.BitmapToArray(user.getPicture()));
            }
            // String.valueOf turns a null email into the text "null" used as the key.
            result = database.update("userTab", values, "userEmail = ? ", new String[]{String.valueOf(user.getEmail())});
        }
        return result;
    }

    /**
     * Writes only userLanguage, for the row with this email; a null user returns 0.
     */
    public int updateLanguage(User user) {
        int result = 0;
        if (user != null) {
            ContentValues values = new ContentValues();
            values.put("userLanguage", user.language);
            result = database.update("userTab", values, "userEmail = ? ", new String[]{String.valueOf(user.getEmail())});
        }
        return result;
    }

    /**
     * Stores an empty value in userPicture. cursorToUser decodes only a blob with bytes, so the
     * user then reads back without a picture.
     */
    public int removeUserPicture(User user) {
        int result = 0;
        if (user != null) {
            ContentValues values = new ContentValues();
            values.put("userPicture", "");
            result = database.update("userTab", values, "userEmail = ? ", new String[]{String.valueOf(user.getEmail())});
        }
        return result;
    }

    /**
     * Removes every user row, logged in or not.
     */
    public void deleteUser() {
        database.delete("userTab", "", null);
    }

    /**
     * Returns the last row the cursor yields, with no filter on login state, or null for an empty
     * table.
     */
    public User getUser() {
        User user = null;
        String queryString = "Select * from userTab";
        Cursor cursor = database.rawQuery(queryString, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            user = cursorToUser(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return user;
    }

    /**
     * Returns null for a null or empty email or no match; with duplicates, returns the last row
     * the cursor yields.
     */
    public User getUserByEmail(String email) {
        User user = null;
        if (email == null || email.isEmpty())
            return user;
        String queryString = "Select * from userTab Where userEmail = ?";
        Cursor cursor = database.rawQuery(queryString, new String[]{email});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                user = cursorToUser(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return user;
    }

    /**
     * Returns any row with userIsLogged = 1; with several, the last one the cursor yields.
     */
    public User getLoggedUser() {
        User user = null;

        String queryString = "Select * from userTab Where userIsLogged = 1";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                user = cursorToUser(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return user;
    }

    /**
     * Looks up by userServerId, not email; returns null for ids of 0 or below or no match.
     */
    public User IsUserExist(int idServer) {
        User user = null;
        if (idServer <= 0) {
            return user;
        }

        String queryString = "Select * from userTab Where userServerId = " + idServer;
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                user = cursorToUser(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return user;
    }

    public int getUserCount() {
        Cursor cursor = database.query("userTab",
                new String[]{"_id"}, null, null, null, null, null);
        return cursor.getCount();
    }

    public int setUserPicture(User user) {
        return -1;
    }

    /**
     * userExpire is read as a double and cast to long, which truncates any fraction. A login date
     * is parsed only when non-empty, and the picture is decoded at full size only when the blob
     * has bytes.
     */
    private User cursorToUser(Cursor cursor) {
        User user = new User();
        user.setId(cursor.getInt(cursor.getColumnIndex("userServerId")));
        user.setRegid(cursor.getString(cursor.getColumnIndex("userRegId")));
        user.setName(cursor.getString(cursor.getColumnIndex("userName")));
        user.setEmail(cursor.getString(cursor.getColumnIndex("userEmail")));
        user.setPassword(cursor.getString(cursor.getColumnIndex("userPassword")));
        user.setAddress(cursor.getString(cursor.getColumnIndex("userAddress")));
        user.setToken(cursor.getString(cursor.getColumnIndex("userToken")));
        user.setExpire((long) cursor.getDouble(cursor.getColumnIndex("userExpire")));
        user.setTel(cursor.getString(cursor.getColumnIndex("userTel")));
        user.setDeviceId(cursor.getString(cursor.getColumnIndex("userDeviceId")));
        user.setIsLogged(cursor.getInt(cursor.getColumnIndex("userIsLogged")));
        user.language = cursor.getInt(cursor.getColumnIndex("userLanguage"));
        user.setDownloadImageWithMobileData(cursor.getInt(cursor.getColumnIndex("userDownloadImageMobileData")));
        String dateInsc = cursor.getString(cursor.getColumnIndex("userDateLogin"));
        if (dateInsc != null && !dateInsc.isEmpty()) {
            Date d = Helper.getDateFromString(dateInsc);
            user.setDateInscription(d);
        }
        byte[] smallImageBlob = cursor.getBlob(cursor.getColumnIndex("userPicture"));
        if (smallImageBlob != null && smallImageBlob.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            user.setPicture(BitmapFactory.decodeByteArray(smallImageBlob, 0, smallImageBlob.length, options));
        }

        return user;
    }

    /**
     * Inserts one attribute row and returns it read back by local _id, or returns null for null
     * input. Nothing stops the same name from being stored more than once for one restaurant.
     */
    public RestaurantAttributs CreateRestaurantAttribute(RestaurantAttributs resoAtrribut) {

        RestaurantAttributs restaurantAttributs = null;
        if (resoAtrribut != null) {
            ContentValues values = new ContentValues();
            values.put("restoAttrServerId", resoAtrribut.getIdAttr());
            values.put("restoAttrRestoId", resoAtrribut.getIdResto());
            values.put("restoAttrName", resoAtrribut.getName());
            long insertId = database.insert("restoAttrTable", null, values);
            Log.d("", "id" + insertId + " resto id" + resoAtrribut.getIdResto());
            Cursor cursor = database.query("restoAttrTable", allRestoAttrColumns, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            restaurantAttributs = cursorToAttribute(cursor);
            cursor.close();
        }
        return restaurantAttributs;
    }

    /**
     * Returns -1 for ids of 0 or below without deleting; otherwise the number of attribute rows
     * removed for that restaurant.
     */
    public int deleteAttributeByResto(int idResto) {

        if (idResto <= 0) {
            return -1;
        }
        return database.delete("restoAttrTable", "restoAttrRestoId=?", new String[]{String.valueOf(idResto)});

    }

    /**
     * Returns null, not an empty list, for ids of 0 or below. Otherwise it returns a list,
     * possibly empty, of all attributes with this restaurant id.
     */
    public ArrayList<RestaurantAttributs> getRestaurantAttributes(int idResto) {
        ArrayList<RestaurantAttributs> resoAtrr = null;
        if (idResto <= 0) {
            return resoAtrr;
        }

        String queryString = "Select * from restoAttrTable Where restoAttrRestoId=" + idResto;
        resoAtrr = new ArrayList<RestaurantAttributs>();
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RestaurantAttributs r = cursorToAttribute(cursor);
                resoAtrr.add(r);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return resoAtrr;
    }

    /**
     * Searches by exact name across all restaurants and returns the last match or null, so the
     * restaurant id on the result is that of whichever row came last.
     */
    public RestaurantAttributs isRestoAttrExist(String attributName) {
        RestaurantAttributs restaurantAttributs = null;
        if (attributName == null || attributName.isEmpty())
            return restaurantAttributs;

        String queryString = "Select * from restoAttrTable Where restoAttrName=?";
        Cursor cursor = database.rawQuery(queryString, new String[]{attributName});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                restaurantAttributs = cursorToAttribute(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return restaurantAttributs;
    }

    /**
     * Counts the attribute rows of one restaurant through a query with the full projection.
     */
    public int getAttrCountByResto(int idResto) {

        Cursor cursor = database.query("restoAttrTable",
                allRestoAttrColumns, "restoAttrRestoId=?", new String[]{"" + idResto}, null, null, null);

        return cursor.getCount();
    }

    /**
     * Deletes rows with this name for every restaurant; returns -1 for a null or empty name.
     */
    public int deleteAttribute(String attrName) {

        if (attrName == null || attrName.isEmpty()) {
            return -1;
        }
        return database.delete("restoAttrTable",
                "restoAttrName=?", new String[]{String.valueOf(attrName)});
    }

    /**
     * The empty where clause removes every attribute row.
     */
    public int deleteAllAttributes() {
        return database.delete("restoAttrTable", "", null);
    }

    private RestaurantAttributs cursorToAttribute(Cursor cursor) {
        RestaurantAttributs res = new RestaurantAttributs();
        res.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        res.setIdAttr(cursor.getInt(cursor.getColumnIndex("restoAttrServerId")));
        res.setIdResto(cursor.getInt(cursor.getColumnIndex("restoAttrRestoId")));
        res.setName(cursor.getString(cursor.getColumnIndex("restoAttrName")));
        return res;
    }

    // MANAGE Review
    public Review CreateReview(Review review) {
        // Null input returns null; otherwise the review is inserted and returned as read back.
        // reviewUserEmail and reviewRestoId are the columns getReviewByUser and
        // getReviewsByRestaurant filter on. The picture prefers the temporary image over
        // byteRestoPic.
        Review newReview = null;
        if (review != null) {

            ContentValues values = new ContentValues();
            values.put("reviewText", review.getText());
            values.put("reviewNote", review.getNote());
            values.put("reviewUserEmail", review.getUserEmail());
            values.put("reviewRestoId", review.getIdResto());
            values.put("reviewRestoName", review.getRestoName());
            values.put("reviewRestoAddress", review.getRestoAddress());
            // Stored as text through Helper.DateToString; cursorToReview parses it back with
            // Helper.getDateFromString.
            if (review.getCreationDate() != null)
                values.put("reviewDateTime", Helper.DateToString(review.getCreationDate()));
            values.put("reviewTelId", review.getTelId());
            if (review.getTmpRestoPic() != null)
                values.put("reviewRestoPic", review.getTmpRestoPic().toByteArray());
            else if (review.byteRestoPic != null)
                values.put("reviewRestoPic", review.byteRestoPic);

            long insertId = database.insert("reviewTab", null, values);
            Cursor cursor = database.query("reviewTab", allReviewColumns,
                    "_id = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            newReview = cursorToReview(cursor);
            cursor.close();
        }
        return newReview;
    }

    /**
     * Rewrites the review whose reviewServerId equals review.getId(). Returns -1 for null,
     * otherwise the rows changed. A missing picture or date leaves the stored one.
     */
    public int updateReview(Review review) {
        int result = -1;
        if (review != null) {

            ContentValues values = new ContentValues();
            values.put("reviewText", review.getText());
            values.put("reviewNote", review.getNote());
            values.put("reviewUserEmail", review.getUserEmail());
            values.put("reviewRestoId", review.getIdResto());
            values.put("reviewRestoName", review.getRestoName());
            values.put("reviewRestoAddress", review.getRestoAddress());
            if (review.getCreationDate() != null)
                values.put("reviewDateTime", Helper.DateToString(review.getCreationDate()));
            values.put("reviewTelId", review.getTelId());
            if (review.getTmpRestoPic() != null)
                values.put("reviewRestoPic", review.getTmpRestoPic().toByteArray());
            else if (review.byteRestoPic != null)
                values.put("reviewRestoPic", review.byteRestoPic);

            result = database.update("reviewTab", values, "reviewServerId = " + review.getId(), null);
        }
        return result;
    }

    /**
     * Returns null for ids of 0 or below or when no row has this reviewServerId.
     */
    public Review IsReviewExist(int idServer) {
        Review review = null;
        if (idServer <= 0) {
            return review;
        }

        String queryString = "Select * from reviewTab Where reviewServerId = " + idServer;
        Cursor cursor = database.rawQuery(queryString, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                review = cursorToReview(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return review;
    }

    /**
     * Returns all reviews with this reviewRestoId, in table order.
     */
    public ArrayList<Review> getReviewsByRestaurant(int idRestaurant) {
        ArrayList<Review> reviews = new ArrayList<Review>();
        String queryString = "Select * from reviewTab Where reviewRestoId = " + idRestaurant;
        Cursor cursor = database.rawQuery(queryString, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Review res = cursorToReview(cursor);
            reviews.add(res);
            cursor.moveToNext();
        }
        cursor.close();
        return reviews;
    }

    /**
     * Returns the reviews of one email, newest local row first.
     */
    public ArrayList<Review> getReviewByUser(String userEmail) {
        ArrayList<Review> reviews = new ArrayList<Review>();
        String queryString = "Select * from reviewTab Where reviewUserEmail = ? order by _id desc";
        Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(userEmail)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Review res = cursorToReview(cursor);
            reviews.add(res);
            cursor.moveToNext();
        }
        cursor.close();
        return reviews;
    }

    public int getReviewCount() {
        Cursor cursor = database.query("reviewTab",
                new String[]{"_id"}, null, null, null, null, null);
        return cursor.getCount();
    }

    /**
     * Removes every review.
     */
    public void deleteReview() {
        database.delete("reviewTab", "", null);
    }

    /**
     * Maps the current row. The date is parsed only when present and the picture is decoded only
     * when the blob has bytes, so both may stay null.
     */
    private Review cursorToReview(Cursor cursor) {
        Review res = new Review();
        res.setId(cursor.getInt(cursor.getColumnIndex("reviewServerId")));
        res.setText(cursor.getString(cursor.getColumnIndex("reviewText")));
        String creationDate = cursor.getString(cursor.getColumnIndex("reviewDateTime"));
        if (creationDate != null && !creationDate.isEmpty()) {
            Date d = Helper.getDateFromString(creationDate);
            res.setCreationDate(d);
        }
        res.setUserId(cursor.getInt(cursor.getColumnIndex("reviewUserId")));
        res.setTelId(cursor.getString(cursor.getColumnIndex("reviewTelId")));
        res.setNote(cursor.getDouble(cursor.getColumnIndex("reviewNote")));
        res.setRestoName(cursor.getString(cursor.getColumnIndex("reviewRestoName")));
        res.setRestoAddress(cursor.getString(cursor.getColumnIndex("reviewRestoAddress")));

        byte[] smallImageBlob = cursor.getBlob(cursor.getColumnIndex("reviewRestoPic"));
        if (smallImageBlob != null && smallImageBlob.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            res.setRestoPic(BitmapFactory.decodeByteArray(smallImageBlob, 0, smallImageBlob.length, options));
        }
        return res;
    }

    // Manage Compagnes

    public Compagne CreateCompagne(Compagne compagne) {
        // Null input returns null; otherwise the campaign is inserted and returned as read back by
        // local _id. compagneToMS is the millisecond value that getCompagneByUser and getCompagnes
        // compare with the current time. seen is stored as 1 or 0.
        Compagne _compagne = null;
        if (compagne != null) {

            ContentValues values = new ContentValues();
            values.put("compagneServerId", compagne.getIdCompagne());
            values.put("compagneRestaurantId", compagne.getRestaurantId());
            values.put("compagneDescription", compagne.getDescription());
            values.put("compagneCibleId", compagne.getIdCible());
            values.put("compagneTitle", compagne.getTitle());
            values.put("compagneFrom", compagne.getFrom());
            values.put("compagneTo", compagne.getTo());
            values.put("compagneToMS", compagne.getToMs());
            values.put("compagneUserEmail", compagne.getUserEmail());
            values.put("compagneSeen", compagne.isSeen() ? 1 : 0);
            values.put("compagneRestaurantName", compagne.getRestaurantName());
            values.put("compagneRestaurantAddress", compagne.getRestaurantAddress());
            values.put("compagneRestaurantTel", compagne.getRestaurantTel());
            values.put("compagneRestaurantMobile", compagne.getRestaurantMobile());


            long insertId = database.insert("compagneTable", null, values);
            Cursor cursor = database.query("compagneTable", allCompagneColumns,
                    "_id = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            _compagne = cursorToCompagne(cursor);
            cursor.close();
        }
        return _compagne;
    }

    /**
     * Rewrites the row whose compagneServerId equals getIdCompagne(); null input returns 0.
     */
    public int updateCompagne(Compagne compagne) {
        int result = 0;
        if (compagne != null) {

            ContentValues values = new ContentValues();
            values.put("compagneServerId", compagne.getIdCompagne());
            values.put("compagneRestaurantId", compagne.getRestaurantId());
            values.put("compagneDescription", compagne.getDescription());
            values.put("compagneCibleId", compagne.getIdCible());
            values.put("compagneTitle", compagne.getTitle());
            values.put("compagneFrom", compagne.getFrom());
            values.put("compagneTo", compagne.getTo());
            values.put("compagneToMS", compagne.getToMs());
            values.put("compagneUserEmail", compagne.getUserEmail());
            values.put("compagneSeen", compagne.isSeen() ? 1 : 0);
            values.put("compagneRestaurantName", compagne.getRestaurantName());
            values.put("compagneRestaurantAddress", compagne.getRestaurantAddress());
            values.put("compagneRestaurantTel", compagne.getRestaurantTel());
            values.put("compagneRestaurantMobile", compagne.getRestaurantMobile());

            result = database.update("compagneTable", values, "compagneServerId=" + compagne.getIdCompagne(), null);
        }
        return result;
    }

    /**
     * Removes all campaigns, expired or not.
     */
    public int deleteAllCompagne() {
        return database.delete("compagneTable", "", null);
    }

    /**
     * Returns null for ids of 0 or below or when no row has this compagneServerId; with
     * duplicates, returns the last row the cursor yields. It runs the same query as
     * getCompagneById.
     */
    public Compagne IsCompagneExist(int idServer) {
        Compagne compagne = null;
        if (idServer <= 0) {
            return compagne;
        }

        String queryString = "Select * from compagneTable Where compagneServerId = " + idServer;
        Cursor cursor = database.rawQuery(queryString, null);
        int n = cursor.getCount();
        if (n > 0) {

        }
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                compagne = cursorToCompagne(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return compagne;
    }

    // returns true when no row of the table has this id
    public boolean checkidExitsorNot(String tablename, String rowname, String id) {
        // The id is parsed with Integer.valueOf, so non-numeric text throws NumberFormatException
        // and leading zeros vanish: "007" is looked up as '7'. Table and column names go into the
        // SQL as given.
        int num = Integer.valueOf(id);
        String queryf = "select * from " + tablename + " where " + rowname + "=" + "'" + num + "'";
        Cursor c = database.rawQuery(queryf, null);
        if (c.getCount() == 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * Same lookup as IsCompagneExist, with the same null cases.
     */
    public Compagne getCompagneById(int idCompagne) {
        Compagne compagne = null;
        if (idCompagne <= 0) {
            return compagne;
        }

        String queryString = "Select * from compagneTable Where compagneServerId = " + idCompagne;
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                compagne = cursorToCompagne(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return compagne;
    }

    /**
     * Returns one email's campaigns whose compagneToMS is at or after the current time in
     * milliseconds, newest local row first. Expired campaigns stay in the table but are not
     * returned.
     */
    public ArrayList<Compagne> getCompagneByUser(String userEmail) {
        ArrayList<Compagne> compagnes = new ArrayList<Compagne>();
        String queryString = "Select * from compagneTable Where compagneUserEmail = ? " +
                " and compagneToMS >= " + new Date().getTime() + " order by _id desc";
        Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(userEmail)});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Compagne res = cursorToCompagne(cursor);
                compagnes.add(res);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return compagnes;
    }

    /**
     * Same expiry rule as getCompagneByUser, applied to every email.
     */
    public ArrayList<Compagne> getCompagnes() {
        ArrayList<Compagne> compagnes = new ArrayList<Compagne>();
        String queryString = "Select * from compagneTable Where " +
                "compagneToMS >= " + new Date().getTime() + " order by _id desc";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Compagne res = cursorToCompagne(cursor);
                compagnes.add(res);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return compagnes;
    }


    /**
     * seen is true only for a stored 1; any other value reads back false.
     */
    private Compagne cursorToCompagne(Cursor cursor) {
        Compagne res = new Compagne();
        res.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        res.setIdCompagne(cursor.getInt(cursor.getColumnIndex("compagneServerId")));
        res.setRestaurantId(cursor.getInt(cursor.getColumnIndex("compagneRestaurantId")));
        res.setIdCible(cursor.getInt(cursor.getColumnIndex("compagneCibleId")));
        res.setUserEmail(cursor.getString(cursor.getColumnIndex("compagneUserEmail")));
        res.setDescription(cursor.getString(cursor.getColumnIndex("compagneDescription")));
        res.setTitle(cursor.getString(cursor.getColumnIndex("compagneTitle")));
        res.setFrom(cursor.getString(cursor.getColumnIndex("compagneFrom")));
        res.setTo(cursor.getString(cursor.getColumnIndex("compagneTo")));
        res.setToMs(cursor.getLong(cursor.getColumnIndex("compagneToMS")));
        res.setSeen(cursor.getInt(cursor.getColumnIndex("compagneSeen")) == 1);
        res.setRestaurantName(cursor.getString(cursor.getColumnIndex("compagneRestaurantName")));
        res.setRestaurantAddress(cursor.getString(cursor.getColumnIndex("compagneRestaurantAddress")));
        res.setRestaurantTel(cursor.getString(cursor.getColumnIndex("compagneRestaurantTel")));
        res.setRestaurantMobile(cursor.getString(cursor.getColumnIndex("compagneRestaurantMobile")));
        return res;
    }


    // SocialInteraction - Manage Users interaction with restaurant
    public long AddInteraction(String userEmail, int idResto, Helper.ACTION action) {
        // Records one interaction of a user with a restaurant in interactionTable, storing FAV,
        // WISH or BEEN for the three actions. Returns the new row id, or -1 if the insert fails.
        // Nothing prevents duplicates; GetInteraction tells whether a row already exists.
        ContentValues values = new ContentValues();
        values.put("interactionIdResto", idResto);
        values.put("interactionIdUser", userEmail);
        switch (action) {
            case FAVORITE:
                values.put("interactionType", "FAV");
                break;
            case WISHLIST:
                values.put("interactionType", "WISH");
                break;
            case BEENTHERE:
                values.put("interactionType", "BEEN");
                break;
            default:
                break;
        }
        long insertId = database.insert("interactionTable", null, values);
        database.query("interactionTable", allInteractionColumns,
                "_id = " + insertId, null,
                null, null, null);
        return insertId;
    }

    public void RemoveInteraction(String userEmail, int idResto, Helper.ACTION action) {
        // Deletes the rows for this user, restaurant and action type. The email is bound and the
        // restaurant id inlined, and each action case completes the trailing AND.
        String queryString = "DELETE FROM interactionTable WHERE interactionIdUser = ? AND interactionIdResto = " + idResto + " AND ";
        switch (action) {
            case FAVORITE:
                queryString += "interactionType = 'FAV'";
                break;
            case WISHLIST:
                queryString += "interactionType = 'WISH'";
                break;
            case BEENTHERE:
                queryString += "interactionType = 'BEEN'";
                break;
            default:
                break;
        }
        database.execSQL(queryString, new Object[]{String.valueOf(userEmail)});
    }

    public boolean GetInteraction(String userEmail, int idResto, Helper.ACTION action) {
        // Returns true when a row for this user, restaurant and type exists. idInteraction keeps
        // the _id of the last matching row and stays 0 when there is none.
        long idInteraction = 0;
        String queryString = "SELECT * FROM interactionTable WHERE interactionIdUser = ? AND interactionIdResto = " + idResto;
        switch (action) {
            case FAVORITE:
                queryString += " AND interactionType = 'FAV'";
                break;
            case WISHLIST:
                queryString += " AND interactionType = 'WISH'";
                break;
            case BEENTHERE:
                queryString += " AND interactionType = 'BEEN'";
                break;
            default:
                break;
        }
        Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(userEmail)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            idInteraction = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.moveToNext();
        }
        cursor.close();
        return idInteraction > 0;
    }

    /**
     * Removes all interactionTable rows, for every user.
     */
    public void RemoveAllInteraction() {
        database.delete("interactionTable", "", null);
    }

    public int getInteractionCount() {
        Cursor cursor = database.query("interactionTable",
                new String[]{"_id"}, null, null, null, null, null);
        return cursor.getCount();
    }

    /**
     * Counts one user's rows of the given type; an action other than the three returns 0 without
     * querying.
     */
    public int getInteractionCountByUser(String userEmail, Helper.ACTION action) {
        Cursor cursor;
        switch (action) {
            case FAVORITE:
                cursor = database.query("interactionTable",
                        new String[]{"_id"}, "interactionIdUser = ? AND interactionType = 'FAV'", new String[]{String.valueOf(userEmail)}, null, null, null);
                break;
            case WISHLIST:
                cursor = database.query("interactionTable",
                        new String[]{"_id"}, "interactionIdUser = ? AND interactionType = 'WISH'", new String[]{String.valueOf(userEmail)}, null, null, null);
                break;
            case BEENTHERE:
                cursor = database.query("interactionTable",
                        new String[]{"_id"}, "interactionIdUser = ? AND interactionType = 'BEEN'", new String[]{String.valueOf(userEmail)}, null, null, null);
                break;
            default:
                return 0;
        }

        return cursor.getCount();
    }

    /**
     * Inserts a row with the three flags as 1 or 0 and returns 1, or 0 for null. Nothing checks
     * for an existing row with the same email and restaurant; socialInteractionExist answers that.
     */
    public int addSocialInteraction(Socialinteraction socialinteraction) {
        if (socialinteraction == null)
            return 0;
        ContentValues values = new ContentValues();
        values.put("idServer", socialinteraction.Id);
        values.put("socialInteractionRestaurantId", socialinteraction.RestaurantId);
        values.put("socialInteractionEmail", socialinteraction.UserEmail);
        values.put("socialInteractionBeenThere", socialinteraction.BeenThere ? 1 : 0);
        values.put("socialInteractionWishList", socialinteraction.WishList ? 1 : 0);
        values.put("socialInteractionFavoris", socialinteraction.Favoris ? 1 : 0);
        long insertId = database.insert("socialInteractionTable", null, values);
        database.query("socialInteractionTable", allSocialInteractionColumns, "_id = " + insertId, null, null, null, null);
        return 1;
    }

    /**
     * Rewrites the row matched by email and restaurant id, not by idServer. Returns 1 even when no
     * row matched, and 0 for null.
     */
    public int updateSocialInteraction(Socialinteraction socialinteraction) {

        if (socialinteraction == null)
            return 0;
        ContentValues values = new ContentValues();
        values.put("idServer", socialinteraction.Id);
        values.put("socialInteractionRestaurantId", socialinteraction.RestaurantId);
        values.put("socialInteractionEmail", socialinteraction.UserEmail);
        values.put("socialInteractionBeenThere", socialinteraction.BeenThere ? 1 : 0);
        values.put("socialInteractionWishList", socialinteraction.WishList ? 1 : 0);
        values.put("socialInteractionFavoris", socialinteraction.Favoris ? 1 : 0);
        database.update("socialInteractionTable", values,
                "socialInteractionEmail = ? and socialInteractionRestaurantId = " + socialinteraction.RestaurantId,
                new String[]{String.valueOf(socialinteraction.UserEmail)});
        return 1;
    }

    /**
     * Returns false without querying for a null or empty email or a restaurant id of 0 or below.
     */
    public boolean socialInteractionExist(String userEmail, int restaurantId) {
        if (userEmail == null || userEmail.length() <= 0 || restaurantId <= 0)
            return false;
        Cursor cursor = database.query("socialInteractionTable",
                allSocialInteractionColumns, "socialInteractionEmail=? and socialInteractionRestaurantId= ?", new String[]{userEmail, "" + restaurantId}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        return false;
    }

    /**
     * Returns null for invalid input or no match; with several matching rows, the first is
     * returned.
     */
    public Socialinteraction getSocialInteraction(String userEmail, int restaurantId) {

        if (userEmail == null || userEmail.length() <= 0 || restaurantId <= 0)
            return null;

        Socialinteraction result = null;
        Cursor cursor = database.query("socialInteractionTable",
                allSocialInteractionColumns, "socialInteractionEmail = ? and socialInteractionRestaurantId = ?", new String[]{userEmail, "" + restaurantId}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursorToSocialInteraction(cursor);
            cursor.close();
        }
        return result;
    }

    /**
     * Counts this user's rows whose wish-list flag is above 0; a null or empty email returns 0.
     */
    public int getWishListCount(String userEmail) {
        int result = 0;
        if (userEmail != null && userEmail.length() > 0) {
            Cursor cursor = database.query("socialInteractionTable",
                    new String[]{"socialInteractionEmail"}, "socialInteractionEmail = ?  and socialInteractionWishList > 0", new String[]{userEmail}, null, null, null);
            if (cursor != null) {
                result = cursor.getCount();
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same as getWishListCount, for the favourites flag.
     */
    public int getFavoritesCount(String userEmail) {
        int result = 0;
        if (userEmail != null && userEmail.length() > 0) {
            Cursor cursor = database.query("socialInteractionTable",
                    new String[]{"socialInteractionEmail"}, "socialInteractionEmail = ? and socialInteractionFavoris > 0", new String[]{userEmail}, null, null, null);
            if (cursor != null) {
                result = cursor.getCount();
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when the table is empty. The loop reads a row before
     * checking isAfterLast, so the getCount guard is what handles the empty case.
     */
    public ArrayList<Socialinteraction> getAllSocialInteraction() {
        ArrayList<Socialinteraction> result = null;
        Cursor cursor = database.query("socialInteractionTable",
                allSocialInteractionColumns, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            result = new ArrayList<Socialinteraction>();
            cursor.moveToFirst();
            while (true) {
                Socialinteraction inter = cursorToSocialInteraction(cursor);
                result.add(inter);
                cursor.moveToNext();
                if (cursor.isAfterLast())
                    break;

            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the number of rows across all users, or 0 if the cursor is null.
     */
    public int getSocialInteractionCount() {

        Cursor cursor = database.query("socialInteractionTable",
                new String[]{"_id"}, null, null, null, null, null);
        int result = 0;
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Deletes the whole row, which clears all three flags at once for this user and restaurant.
     */
    public int deleteSocialInteraction(String userEmail, int restaurantId) {
        return database.delete("socialInteractionTable",
                "socialInteractionEmail = ? and " +
                        "socialInteractionRestaurantId = ? ",
                new String[]{userEmail, "" + restaurantId});
    }

    /**
     * A null where clause deletes every row.
     */
    public int deleteAllSocialInteraction() {
        return database.delete("socialInteractionTable", null, null);
    }

    /**
     * Constructor order: idServer, been-there, wish-list, favourites, restaurant id, email.
     */
    public Socialinteraction cursorToSocialInteraction(Cursor cursor) {
        Socialinteraction res = new Socialinteraction(
                cursor.getInt(cursor.getColumnIndex("idServer")),
                cursor.getInt(cursor.getColumnIndex("socialInteractionBeenThere")) > 0,
                cursor.getInt(cursor.getColumnIndex("socialInteractionWishList")) > 0,
                cursor.getInt(cursor.getColumnIndex("socialInteractionFavoris")) > 0,
                cursor.getInt(cursor.getColumnIndex("socialInteractionRestaurantId")),
                cursor.getString(cursor.getColumnIndex("socialInteractionEmail"))
        );
        return res;
    }

    //region Event
    public Event addEvent(Event event) {
        // Inserts an event and returns it read back by local _id; the argument must not be null.
        // The image is stored as text, and Helper.StrToBitmap turns it into a bitmap on read.
        ContentValues values = new ContentValues();
        values.put("_idEventServer", event.getIdServer());
        values.put("_idEventRestau", event.getIdRestaurant());
        values.put("eventTitle", event.getTitle());
        values.put("eventDescription", event.getDescription());
        values.put("eventImage", event.getImageStr());
        values.put("eventRestoName", event.getRestaurantName());
        values.put("eventRestoAddr", event.getRestaurantAddress());
        values.put("eventRestoTel", event.getRestaurantTel());
        values.put("eventRegion", event.getRegion());
        values.put("eventVille", event.getVille());
        values.put("eventIsActive", event.getIs_Active());
        long insertId = database.insert("eventTable", null, values);
        Cursor cursor = database.query("eventTable", allEventColumn, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Event newEvent = cursorToEvent(cursor);
        cursor.close();
        return newEvent;
    }

    /**
     * Updates the row whose _idEventServer matches; a null event throws IllegalArgumentException.
     * Title, description and image are written only when non-empty, so blank incoming values keep
     * the stored ones. The other fields are always overwritten.
     */
    public int updateEvent(Event event) {
        int result = 0;
        if (event == null)
            throw new IllegalArgumentException("event must not be null");
        ContentValues values = new ContentValues();
        values.put("_idEventServer", event.getIdServer());
        values.put("_idEventRestau", event.getIdRestaurant());
        if (event.getTitle() != null && event.getTitle().length() > 0)
            values.put("eventTitle", event.getTitle());
        if (event.getDescription() != null && event.getDescription().length() > 0)
            values.put("eventDescription", event.getDescription());
        if (event.getImageStr() != null && event.getImageStr().length() > 0)
            values.put("eventImage", event.getImageStr());
        values.put("eventIsActive", event.getIs_Active());
        values.put("eventRegion", event.getRegion());
        values.put("eventVille", event.getVille());
        values.put("eventRestoName", event.getRestaurantName());
        values.put("eventRestoAddr", event.getRestaurantAddress());
        values.put("eventRestoTel", event.getRestaurantTel());
        result = database.update("eventTable", values,
                "_idEventServer=?", new String[]{"" + event.getIdServer()});

        return result;
    }

    public boolean isEventExist(int id) {
        // Negative ids throw IllegalArgumentException, while zero is queried like any other id.
        // Returns true when some row has this _idEventServer.
        if (id < 0)
            throw new IllegalArgumentException("id server must not be less or equal to zero");

        Cursor eventCursor = database.query(
                "eventTable",
                new String[]{"_idEventServer"},
                "_idEventServer =? ",
                new String[]{"" + id},
                null, null, null);
        if (eventCursor.moveToFirst()) {
            eventCursor.close();
            return true;
        } else
            return false;
    }

    /**
     * Removes every event.
     */
    public int deleteEvents() {
        return database.delete("eventTable", "", null);
    }

    /**
     * Returns every event, active or not, or null instead of an empty list when the table is
     * empty.
     */
    public ArrayList<Event> getAllEvent() {
        ArrayList<Event> allEvs = null;
        String queryString = "Select * from eventTable";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null && cursor.getCount() > 0) {
            allEvs = new ArrayList<Event>();
            cursor.moveToFirst();
            do {
                Event event = cursorToEvent(cursor);
                allEvs.add(event);
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
            cursor.close();
        }
        return allEvs;
    }

    /**
     * @param idResto
     * @return the active event of the restaurant if any, otherwise `null`
     */
    public Event getEventByRestaurant(int idResto) {

        // With several active events for the restaurant, the first row the cursor yields is
        // returned.
        String queryString = "Select * from eventTable" +
                " WHERE _idEventRestau = " + idResto
                + " AND eventIsActive > 0";

        Cursor cursor = database.rawQuery(queryString, null);

        cursor.moveToFirst();
        Event eve = null;
        if (!cursor.isAfterLast()) {
            eve = cursorToEvent(cursor);
            cursor.close();
        }

        return eve;
    }

    /**
     * Returns all active events of one restaurant (eventIsActive above 0); the list may be empty
     * but is never null.
     */
    public ArrayList<Event> getEventsByRestaurant(int idResto) {
        ArrayList<Event> events = new ArrayList<>();

        String queryString = "Select * from eventTable" +
                " WHERE _idEventRestau = " + idResto
                + " AND eventIsActive > 0";

        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                events.add(cursorToEvent(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return events;
    }

    /**
     * Returns the active events of every restaurant, newest local row first.
     */
    public ArrayList<Event> getEvents() {
        ArrayList<Event> events = new ArrayList<>();
        String queryString = "Select * from eventTable"
                + " WHERE "
                + "eventIsActive > 0"
                + " order by _id desc";
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                events.add(cursorToEvent(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Returns null for a null or empty region. Otherwise it returns a list, possibly empty, of the
     * active events whose eventRegion equals it exactly.
     */
    public ArrayList<Event> getEventsByRegion(String region) {
        ArrayList<Event> events = null;
        if (region != null && region.length() > 0) {
            Cursor eventCursor = database.query(
                    "eventTable",
                    allEventColumn,
                    "eventRegion =? and "
                            + "eventIsActive >?",
                    new String[]{region, "0"},
                    null, null, null);
            if (eventCursor.getCount() <= 0)
                events = new ArrayList<>();
            else {
                events = new ArrayList<>();
                if (eventCursor.moveToFirst()) {
                    do {
                        Event event = cursorToEvent(eventCursor);

                        events.add(event);
                        eventCursor.moveToNext();
                    } while (!eventCursor.isAfterLast());

                    eventCursor.close();
                }
            }
        }
        return events;
    }

    /**
     * Same as getEventsByRegion, on eventVille.
     */
    public ArrayList<Event> getEventsByVille(String ville) {
        ArrayList<Event> events = null;
        if (ville != null && ville.length() > 0) {
            Cursor eventCursor = database.query(
                    "eventTable",
                    allEventColumn,
                    "eventVille =? and "
                            + "eventIsActive > ?",
                    new String[]{ville, "0"},
                    null, null, null);
            if (eventCursor.getCount() <= 0)
                events = new ArrayList<>();
            else {
                events = new ArrayList<>();
                if (eventCursor.moveToFirst()) {
                    do {
                        Event event = cursorToEvent(eventCursor);

                        events.add(event);
                        eventCursor.moveToNext();
                    } while (!eventCursor.isAfterLast());

                    eventCursor.close();
                }
            }
        }
        return events;
    }

    /**
     * The bitmap is built only for a non-empty image string; otherwise the image stays unset.
     */
    private Event cursorToEvent(Cursor cursor) {
        Event event = new Event();
        event.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        event.setIdServer(cursor.getInt(cursor.getColumnIndex("_idEventServer")));
        event.setIdRestaurant(cursor.getInt(cursor.getColumnIndex("_idEventRestau")));
        event.setTitle(cursor.getString(cursor.getColumnIndex("eventTitle")));
        event.setDescription(cursor.getString(cursor.getColumnIndex("eventDescription")));
        event.setImageStr(cursor.getString(cursor.getColumnIndex("eventImage")));
        event.setRestaurantName(cursor.getString(cursor.getColumnIndex("eventRestoName")));
        event.setRestaurantAddress(cursor.getString(cursor.getColumnIndex("eventRestoAddr")));
        event.setRestaurantTel(cursor.getString(cursor.getColumnIndex("eventRestoTel")));
        event.setRegion(cursor.getString(cursor.getColumnIndex("eventRegion")));
        event.setVille(cursor.getString(cursor.getColumnIndex("eventVille")));
        event.setIs_Active(cursor.getInt(cursor.getColumnIndex("eventIsActive")));
        if (event.getImageStr() != null && event.getImageStr().length() > 0)
            event.setImage(Helper.StrToBitmap(event.getImageStr()));

        return event;
    }
    //endregion

    public RestaurantCollection addCollection(RestaurantCollection collection) {
        // Null input returns null before anything is written.
        if (collection == null)
            return null;

        // Writes the collection row, then one join row per member id through
        // addRestaurantToCollection, which skips ids of 0 or below. Members [12, 40, 7] store a
        // count of 3. The returned collection is read back before the join rows exist, and its
        // RestaurantsId is not filled; getCollections fills that.
        ContentValues values = new ContentValues();
        values.put("restaurantListIdServer", collection.id);
        values.put("restaurantListTitle", collection.Title);
        values.put("restaurantListImagePath", collection.ImagePath);
        values.put("restaurantListThumbPath", collection.ThumbPath);
        values.put("restaurantListDate", collection.UpdateDate);
        values.put("restaurantCollectionPremium", collection.IsPremium ? 1 : 0);
        //set the no of restaurant
        values.put("restaurantCollectionCount",
                collection.RestaurantsId == null ? 0 : collection.RestaurantsId.size());
        if (collection.ImageByte != null)
            values.put("restaurantListImage", collection.ImageByte);
        if (collection.ThumbByte != null)
            values.put("restaurantListThumb", collection.ThumbByte);
        long insertId = database.insert("restaurantListTable", null, values);
        Cursor cursor = database.query("restaurantListTable", allRestaurantListColumn, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        RestaurantCollection newCollection = cursorToCollection(cursor);
        cursor.close();

        if (collection.RestaurantsId != null && collection.RestaurantsId.size() > 0) {

            for (Integer restoId : collection.RestaurantsId) {
                addRestaurantToCollection(restoId, collection.id);
            }
        }


        return newCollection;
    }

    /**
     * Updates the row keyed by restaurantListIdServer and returns the rows changed, or -1 for
     * null. restaurantCollectionCount is not written here, so it keeps the count stored at
     * creation. Membership is replaced only when a non-empty id list is given, and the join table
     * changes before the collection row.
     */
    public int updateRestaurantCollection(RestaurantCollection collection) {
        int result = 0;
        if (collection == null)
            return -1;

        ContentValues values = new ContentValues();
        values.put("restaurantListTitle", collection.Title);
        values.put("restaurantListImagePath", collection.ImagePath);
        values.put("restaurantListThumbPath", collection.ThumbPath);
        values.put("restaurantListDate", collection.UpdateDate);
        values.put("restaurantCollectionPremium", collection.IsPremium ? 1 : 0);

        if (collection.ImageByte != null)
            values.put("restaurantListImage", collection.ImageByte);
        if (collection.ThumbByte != null)
            values.put("restaurantListThumb", collection.ThumbByte);

        if (collection.RestaurantsId != null && collection.RestaurantsId.size() > 0) {
            removeAllRestaurantFromCollection(collection.id);
            for (Integer restoId : collection.RestaurantsId) {
                addRestaurantToCollection(restoId, collection.id);
            }
        }

        result = database.update("restaurantListTable", values, "restaurantListIdServer =? ", new String[]{"" + collection.id});


        return result;
    }

    /**
     * Returns every collection with its member ids loaded from the join table. RestaurantCount
     * keeps the stored value unless that value is negative, in which case it becomes the number of
     * ids found. If loading the ids fails, the error is logged and the collection is still
     * returned.
     */
    public ArrayList<RestaurantCollection> getCollections() {
        ArrayList<RestaurantCollection> collections = new ArrayList<>();
        Cursor cursor = database.query("restaurantListTable", allRestaurantListColumn,
                "", null,
                null, null, null);
        if (cursor.moveToFirst()) {
            do {
                RestaurantCollection collection = cursorToCollection(cursor);

                //get the restaurant id
                try {
                    collection.RestaurantsId = getRestaurantIdForCollection(collection.id);
                    if (collection.RestaurantCount < 0)
                        collection.RestaurantCount = collection.RestaurantsId == null ? 0 : collection.RestaurantsId.size();
                } catch (Exception e) {
                    Log.e("", "exception", e);
                }

                collections.add(collection);
                cursor.moveToNext();

            } while (!cursor.isAfterLast());
            cursor.close();
        }
        return collections;
    }

    /**
     * Same as getCollections, but only for rows with restaurantCollectionPremium = 1.
     */
    public ArrayList<RestaurantCollection> getPremiumCollections() {
        ArrayList<RestaurantCollection> collections = new ArrayList<>();
        Cursor cursor = database.query("restaurantListTable", allRestaurantListColumn,
                "restaurantCollectionPremium =?", new String[]{"" + 1},
                null, null, null);
        if (cursor.moveToFirst()) {
            do {
                RestaurantCollection collection = cursorToCollection(cursor);

                //get the restaurant id
                try{
                collection.RestaurantsId = getRestaurantIdForCollection(collection.id);
                if (collection.RestaurantCount < 0)
                    collection.RestaurantCount = collection.RestaurantsId == null ? 0 : collection.RestaurantsId.size();
                } catch (Exception e)
                {
                    Log.e("","exception",e);
                }
                collections.add(collection);
                cursor.moveToNext();

            } while (!cursor.isAfterLast());
            cursor.close();
        }
        return collections;
    }

    /**
     * Returns null for ids of 0 or below or no match; with duplicates, returns the last row.
     * Member ids are not loaded.
     */
    public RestaurantCollection getCollection(int idCollection) {
        RestaurantCollection restaurantCollection = null;
        if (idCollection > 0) {
            String queryString = "Select * from restaurantListTable"
                    + " Where restaurantListIdServer = " + idCollection;

            Cursor cursor = database.rawQuery(queryString, null);
            if (cursor.moveToFirst()) {
                do {
                    restaurantCollection = cursorToCollection(cursor);

                    cursor.moveToNext();

                } while (!cursor.isAfterLast());
                cursor.close();
            }
        }
        return restaurantCollection;
    }

    /**
     * Returns true when some collection row has this id; ids of 0 or below return false without
     * querying.
     */
    public boolean collectionExist(int idCollection) {
        boolean exist = false;
        if (idCollection > 0) {
            String queryString = "Select _id from restaurantListTable Where restaurantListIdServer = " + idCollection;
            Cursor cursor = database.rawQuery(queryString, null);
            if (cursor != null && cursor.getCount() > 0)
                exist = true;
        }
        return exist;
    }

    /**
     * Deletes only the collection row. Its join-table rows remain until
     * removeAllRestaurantFromCollection runs for that id.
     */
    public int deleteCollection(int idCollection) {

        return database.delete("restaurantListTable", "restaurantListIdServer = ?",
                new String[]{"" + idCollection});
    }

    /**
     * Clears the join table first, then the collections; the count from the second delete is
     * returned.
     */
    public int deleteAllCollection() {
        database.delete("restaurantInCollectionTable", "", null);
        return database.delete("restaurantListTable", "", null);
    }

    /**
     * RestaurantsId is left unset here; getCollections and getPremiumCollections fill it
     * separately.
     */
    private RestaurantCollection cursorToCollection(Cursor cursor) {
        RestaurantCollection res = new RestaurantCollection();
        res.id = cursor.getInt(cursor.getColumnIndex("restaurantListIdServer"));
        res.Title = cursor.getString(cursor.getColumnIndex("restaurantListTitle"));
        res.ImagePath = cursor.getString(cursor.getColumnIndex("restaurantListImagePath"));
        res.ImageByte = cursor.getBlob(cursor.getColumnIndex("restaurantListImage"));
        res.ThumbPath = cursor.getString(cursor.getColumnIndex("restaurantListThumbPath"));
        res.ThumbByte = cursor.getBlob(cursor.getColumnIndex("restaurantListThumb"));
        res.UpdateDate = cursor.getString(cursor.getColumnIndex("restaurantListDate"));
        res.RestaurantCount = cursor.getInt(cursor.getColumnIndex("restaurantCollectionCount"));
        res.IsPremium = cursor.getInt(cursor.getColumnIndex("restaurantCollectionPremium")) > 0;
        return res;
    }

    //region Collections

    public int addRestaurantToCollection(int idRestaurant, int idCollection) {
        // Returns -1 when either id is 0 or below, the new local row id on success, and 0 when the
        // row cannot be read back. The same pair can be added twice, which gives two rows.
        int result = -1;
        if (idRestaurant <= 0 || idCollection <= 0)
            return result;
        ContentValues values = new ContentValues();
        values.put("restaurantInCollectionIdCollection", idCollection);
        values.put("restaurantInCollectionIdRestaurant", idRestaurant);
        long insertId = database.insert("restaurantInCollectionTable", null, values);
        Cursor cursor = database.query("restaurantInCollectionTable", allRestaurantInCollectionColumn, "_id = " + insertId, null, null, null, null);
        if (cursor.moveToFirst()) {

            cursor.close();
            result = (int) insertId;
        } else
            result = 0;
        return result;
    }

    /**
     * Returns -1 for invalid ids, otherwise the number of join rows removed for this pair (more
     * than 1 if the pair was added twice).
     */
    public int removeRestaurantFromCollection(int idRestaurant, int idCollection) {
        int result = -1;
        if (idRestaurant <= 0 || idCollection <= 0)
            return result;

        result = database.delete("restaurantInCollectionTable",
                "restaurantInCollectionIdCollection =? and restaurantInCollectionIdRestaurant =?",
                new String[]{"" + idCollection, "" + idRestaurant});

        return result;
    }

    /**
     * Returns -1 for an id of 0 or below, otherwise the number of memberships removed.
     */
    public int removeAllRestaurantFromCollection(int idCollection) {
        int result = -1;
        if (idCollection <= 0)
            return result;

        result = database.delete("restaurantInCollectionTable",
                "restaurantInCollectionIdCollection = ?",
                new String[]{"" + idCollection});
        return result;
    }

    /**
     * Returns null when the id is 0 or below or the collection has no members. Otherwise each
     * member is loaded in full through getRestaurantById, and ids with no restaurant row are
     * skipped, so the list can be shorter than the membership.
     */
    public ArrayList<Restaurant> getRestaurantInCollection(int idCollection) {
        ArrayList<Restaurant> restaurants = null;
        if (idCollection > 0) {
            Cursor cursor = database.query("restaurantInCollectionTable", allRestaurantInCollectionColumn, "restaurantInCollectionIdCollection =? ",
                    new String[]{"" + idCollection}, null, null, null);

            if (cursor.moveToFirst()) {
                restaurants = new ArrayList<Restaurant>();
                do {

                    Restaurant resto = getRestaurantById(cursor.getInt(cursor.getColumnIndex("restaurantInCollectionIdRestaurant")));
                    if (resto != null)
                        restaurants.add(resto);
                    cursor.moveToNext();

                } while (!cursor.isAfterLast());
                cursor.close();
            }
        }
        return restaurants;
    }

    /**
     * Returns null, not an empty list, when the id is invalid or there are no members. Ids come in
     * join-table order and may repeat.
     */
    public ArrayList<Integer> getRestaurantIdForCollection(int idCollection) {
        ArrayList<Integer> restaurantsId = null;
        if (idCollection > 0) {
            Cursor cursor = database.query("restaurantInCollectionTable", allRestaurantInCollectionColumn, "restaurantInCollectionIdCollection =? ",
                    new String[]{"" + idCollection}, null, null, null);

            if (cursor.moveToFirst()) {
                restaurantsId = new ArrayList<Integer>();
                do {
                    restaurantsId.add(cursor.getInt(cursor.getColumnIndex("restaurantInCollectionIdRestaurant")));
                    cursor.moveToNext();

                } while (!cursor.isAfterLast());
                cursor.close();
            }
        }
        return restaurantsId;
    }

    //endregion
}
