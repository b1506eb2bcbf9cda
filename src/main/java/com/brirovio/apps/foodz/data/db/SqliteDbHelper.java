/*
 * Defines the on-device SQLite schema as public table and column name constants, plus private
 * create statements built from those constants. SQLiteOpenHelper drives the lifecycle. For a new
 * file it calls onCreate, which runs all sixteen create statements. For a file whose stored
 * version is below DATABASE_VERSION it calls onUpgrade, which brings that file forward through a
 * chain of ALTER, CREATE and DROP steps. The create strings therefore serve both paths and must
 * describe the same final shape the upgrade chain reaches. No table declares a foreign key or any
 * unique constraint beyond its autoincrement key, so links between tables hold only through the
 * values writers store.
 */
package com.brirovio.apps.foodz.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Holds no instance state of its own; all database access goes through the SQLiteDatabase that
 * SQLiteOpenHelper opens and passes to onCreate and onUpgrade.
 */
public class SqliteDbHelper extends SQLiteOpenHelper {

    /**
     * Each string value here is a name stored inside existing database files. Renaming one without
     * a matching onUpgrade step leaves queries pointing at a table or column those files do not
     * have.
     */
    public static final String TABLE_RESTAURANT = "restaurantTab";
    /**
     * _id is the row key name that Android's CursorAdapter expects. Here it is an autoincrement
     * primary key that SQLite assigns on insert, and AUTOINCREMENT keeps ids of deleted rows from
     * being reused.
     */
    public static final String COLUMN_RESTO_ID = "_id";
    /**
     * idServer is a plain nullable integer with no unique constraint, so several rows can hold the
     * same server id, or none; _id stays the only local key.
     */
    public static final String COLUMN_RESTO_ID_SERVER = "idServer";
    public static final String COLUMN_RESTO_NAME = "name";
    public static final String COLUMN_RESTO_CATEGORY = "restauCategory";
    public static final String COLUMN_RESTO_KEYWORDS = "restauKeyWords";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_ADDRESS = "Address";
    public static final String COLUMN_AVERAGE_NOTE = "AverageNote";
    public static final String COLUMN_REVIEW_COUNT = "ReviewCount";
    /**
     * The constant named LOGO maps to the blob column Image, while COLUMN_LOGO_PATH maps to the
     * text column Logo. Use the constants, not the visible column names, when building queries.
     */
    public static final String COLUMN_LOGO = "Image";
    public static final String COLUMN_PRIX_MOYEN = "PrixMoyen";
    public static final String COLUMN_REGION = "Region";
    public static final String COLUMN_VILLE = "Ville";
    public static final String COLUMN_CUISINE = "cuisine";
    public static final String COLUMN_HORAIRES = "Horaires";
    public static final String COLUMN_IS_HOME_DELIVERY = "IsHomeDelivery";
    public static final String COLUMN_IS_PREMIUM = "isPremium";
    public static final String COLUMN_IS_DINE_IN = "IsDineInAvailable";
    public static final String COLUMN_IS_VEGETARIAN = "IsServeNoVegetarian";
    public static final String COLUMN_IS_BAR_AVAILABLE = "IsBarAvailable";
    public static final String COLUMN_IS_TOP_RESTAURANT = "IsTopRestaurant";
    public static final String COLUMN_IS_FOODIE_LEADER = "IsFoodieLeader";
    public static final String COLUMN_IS_FRIDAY_BRUNCHES = "IsFridayBrunches";
    public static final String COLUMN_IS_FOUR_FIVE_STAR_HOTEL = "IsFourFiveStarHorel";
    public static final String COLUMN_IS_RESERVATION = "isReservation";
    /**
     * Latitude and Longitude are declared text, so SQLite stores numbers written to them as text
     * and compares them as strings. For example, '10.5' sorts before '9.2', so SQL range filters
     * on these columns need a CAST.
     */
    public static final String COLUMN_LATITUDE = "Latitude";
    public static final String COLUMN_LONGITUDE = "Longitude";
    /**
     * Note and AverageNote have REAL affinity, and Etoile and ReviewCount have INTEGER affinity.
     * SQLite turns a numeric string written to them into a number but keeps non-numeric text as
     * text.
     */
    public static final String COLUMN_NOTE = "Note";
    public static final String COLUMN_ETOILE = "Etoile";
    public static final String COLUMN_TEL = "Tel";
    public static final String COLUMN_TEL2 = "Tel2";
    public static final String COLUMN_EMAIL = "Email";
    public static final String COLUMN_MOBILE = "Mobile";
    public static final String COLUMN_FAX = "Fax";
    public static final String COLUMN_WEBSITE = "WebSite";
    public static final String COLUMN_TEL_DELIVERY = "telDelivery";
    public static final String COLUMN_COST = "cost";
    public static final String COLUMN_TAGS = "Tags";
    public static final String COLUMN_ZONE_ACTIVITY = "zoneActivity";
    public static final String COLUMN_MENU_DATE = "menuDate";
    public static final String COLUMN_MENU_DETAIL = "menuDetails";
    public static final String COLUMN_RESTO_IS_WIFI = "restauIsWifi";
    public static final String COLUMN_RESTO_IS_OUTDOOR_SEATING = "restauIsOutDoorSeating";
    public static final String COLUMN_RESTO_IS_AFTERNOON_TEA = "restauAfternoonTea";
    public static final String COLUMN_RESTO_IS_ROOFTOP = "restauRoofTop";
    public static final String COLUMN_RESTO_IS_LUXURY_DINING = "restauLuxuryDining";
    public static final String COLUMN_RESTO_IS_PET_FRIENDLY = "restauPetFriendly";
    public static final String COLUMN_RESTO_IS_DESSERTS_BAKES = "restauDessertsBakes";
    public static final String COLUMN_RESTO_DAYOFF_FROM = "restoDayOffFrom";
    public static final String COLUMN_RESTO_DAYOFF_TO = "restoDayOffTo";
    /**
     * favorie, beenThere and wishList live on the restaurant row itself, so they share its
     * lifetime. The version-39 step in onUpgrade drops restaurantTab and discards these values
     * along with the rest of the row.
     */
    public static final String COLUMN_FAV = "favorie";
    public static final String COLUMN_BEEN_THERE = "beenThere";
    public static final String COLUMN_WISHLIST = "wishList";
    public static final String COLUMN_LOGO_PATH = "Logo";
    /**
     * imagePaths is one text value per restaurant, so any list of paths has to be packed into a
     * single string when written and parsed back out when read.
     */
    public static final String COLUMN_LIST_IMAGE_PATH = "imagePaths";

    /**
     * Some ville constants share values with restaurant constants (_id, name, idServer). Each one
     * names a column only inside the table it is paired with, so a join over both tables needs
     * table-qualified names.
     */
    public static final String TABLE_VILLE = "villeTab";
    public static final String COLUMN_VILLE_ID = "_id";
    public static final String COLUMN_VILLE_NAME = "name";
    public static final String COLUMN_VILLE_ID_SERVER = "idServer";
    public static final String COLUMN_VILLE_CODE = "villeCode";
    public static final String COLUMN_VILLE_INFO = "villeInfo";
    /**
     * SQLite has no boolean type, so this flag is stored and read back as an integer, or as NULL
     * when it was never written.
     */
    public static final String COLUMN_IS_VILLE_SELECTED = "selected";

    public static final String TABLE_REGION = "regionTab";
    public static final String COLUMN_REGION_ID = "_id";
    public static final String COLUMN_REGION_NAME = "name";
    public static final String COLUMN_REGION_ID_SERVER = "idServer";
    public static final String COLUMN_REGION_INFO = "regionInfo";
    public static final String COLUMN_REGION_CODE = "regionCode";
    public static final String COLUMN_REGION_VILLE_NAME = "villeName";
    /**
     * villeName and villeId sit on each region row with no REFERENCES clause, so SQLite never
     * checks them against villeTab. Renaming or deleting a villeTab row leaves region rows holding
     * the old values.
     */
    public static final String COLUMN_REGION_VILLE_ID = "villeId";


    /**
     * Every column except _id is nullable, so an insert that omits a column stores NULL. In an
     * upgraded file villeCode is appended after selected, because ALTER TABLE ADD COLUMN always
     * adds at the end.
     */
    private static final String VILLE_TABLE_CREATE =
            "create table " + TABLE_VILLE
                    + "("
                    + COLUMN_VILLE_ID + " integer primary key autoincrement, "
                    + COLUMN_VILLE_NAME + " text null, "
                    + COLUMN_VILLE_ID_SERVER + " integer null, "
                    + COLUMN_VILLE_CODE + " integer null, "
                    + COLUMN_VILLE_INFO + " text null, "
                    + COLUMN_IS_VILLE_SELECTED + " integer null);";


    /**
     * In a fresh file regionCode sits before villeName, but the version-42 upgrade step appends it
     * after villeId. Cursors therefore have to look columns up by name, with getColumnIndex, not
     * by a fixed position.
     */
    private static final String REGION_TABLE_CREATE =
            "create table " + TABLE_REGION
                    + "("
                    + COLUMN_REGION_ID + " integer primary key autoincrement, "
                    + COLUMN_REGION_ID_SERVER + " integer null," +
                    COLUMN_REGION_NAME + " text null," +
                    COLUMN_REGION_INFO + " text null," +
                    COLUMN_REGION_CODE + " integer null," +
                    COLUMN_REGION_VILLE_NAME + " text null," +
                    COLUMN_REGION_VILLE_ID + " integer null);";

    /**
     * Holds the full current restaurant shape. A fresh install gets it from onCreate, and any file
     * at version 39 or lower gets it again from the drop-and-recreate step in onUpgrade. A column
     * added here also needs its own ALTER step for files above 39.
     */
    private static final String RESTAURANT_TABLE_CREATE =
            "create table " + TABLE_RESTAURANT
                    + "("
                    + COLUMN_RESTO_ID + " integer primary key autoincrement, "
                    + COLUMN_RESTO_NAME + " text null," +
                    COLUMN_RESTO_CATEGORY + " text null," +
                    COLUMN_RESTO_KEYWORDS + " text null," +
                    COLUMN_DESCRIPTION + " text null," +
                    COLUMN_ADDRESS + " text null," +
                    COLUMN_CUISINE + " text null," +
                    COLUMN_RESTO_ID_SERVER + " integer null," +
                    COLUMN_VILLE + " text null," +
                    COLUMN_REGION + " text null," +
                    COLUMN_HORAIRES + " text null," +
                    COLUMN_COST + " text null," +
                    COLUMN_PRIX_MOYEN + " text null," +
                    COLUMN_NOTE + " real null," +
                    COLUMN_ETOILE + " integer null," +
                    COLUMN_AVERAGE_NOTE + " real null," +
                    COLUMN_REVIEW_COUNT + " integer null," +
                    COLUMN_WEBSITE + " text null," +
                    COLUMN_EMAIL + " text null," +
                    COLUMN_TEL + " text null," +
                    COLUMN_TEL2 + " text null," +
                    COLUMN_TEL_DELIVERY + " text null," +
                    COLUMN_FAX + " text null," +
                    COLUMN_MOBILE + " text null," +
                    COLUMN_IS_HOME_DELIVERY + " integer null," +
                    COLUMN_IS_PREMIUM + " integer null," +
                    COLUMN_IS_DINE_IN + " integer null," +
                    COLUMN_IS_VEGETARIAN + " integer null," +
                    COLUMN_IS_BAR_AVAILABLE + " integer null," +
                    COLUMN_IS_TOP_RESTAURANT + " integer null," +
                    COLUMN_IS_FOODIE_LEADER + " integer null," +
                    COLUMN_IS_FRIDAY_BRUNCHES + " integer null," +
                    COLUMN_IS_FOUR_FIVE_STAR_HOTEL + " integer null," +
                    COLUMN_IS_RESERVATION + " integer null," +
                    COLUMN_RESTO_IS_WIFI + " integer null," +
                    COLUMN_RESTO_IS_OUTDOOR_SEATING + " integer null," +
                    COLUMN_RESTO_IS_AFTERNOON_TEA + " integer null," +
                    COLUMN_RESTO_IS_ROOFTOP + " integer null," +
                    COLUMN_RESTO_IS_LUXURY_DINING + " integer null," +
                    COLUMN_RESTO_IS_PET_FRIENDLY + " integer null," +
                    COLUMN_RESTO_IS_DESSERTS_BAKES + " integer null," +
                    COLUMN_TAGS + " text null," +
                    COLUMN_LONGITUDE + " text null," +
                    COLUMN_LATITUDE + " text null," +
                    COLUMN_FAV + " integer null," +
                    COLUMN_BEEN_THERE + " integer null," +
                    COLUMN_WISHLIST + " integer null," +
                    COLUMN_LOGO + " blob null, " +
                    COLUMN_LIST_IMAGE_PATH + " text null, " +
                    COLUMN_ZONE_ACTIVITY + " text null, " +
                    COLUMN_MENU_DATE + " text null, " +
                    COLUMN_MENU_DETAIL + " text null, " +
                    COLUMN_RESTO_DAYOFF_FROM + " text null, " +
                    COLUMN_RESTO_DAYOFF_TO + " text null, " +
                    COLUMN_LOGO_PATH + " text null);";

    public static final String TABLE_USER = "userTab";
    public static final String COLUMN_USER_ID = "_id";
    public static final String COLUMN_USER_REGID = "userRegId";
    public static final String COLUMN_USER_NAME = "userName";
    public static final String COLUMN_USER_EMAIL = "userEmail";
    public static final String COLUMN_USER_PASSWORD = "userPassword";
    public static final String COLUMN_USER_ADDRESS = "userAddress";
    public static final String COLUMN_USER_PICTURE = "userPicture";
    public static final String COLUMN_USER_SERVER_ID = "userServerId";
    /**
     * The constant name and the stored column name differ here (userDateLogin); only the string
     * reaches SQL.
     */
    public static final String COLUMN_USER_DATE_INSCRIPTION = "userDateLogin";
    public static final String COLUMN_USER_TEL = "userTel";
    public static final String COLUMN_USER_DEVICE_ID = "userDeviceId";
    public static final String COLUMN_USER_IS_LOGGED = "userIsLogged";
    public static final String COLUMN_USER_TOKEN = "userToken";
    public static final String COLUMN_USER_LANGUAGE = "userLanguage";
    /**
     * Declared boolean, which SQLite gives NUMERIC affinity. Files upgraded through the version-45
     * step get this column declared INTEGER instead; integer values behave the same in both.
     */
    public static final String COLUMN_USER_DOWNLOAD_IMAGE_USING_MOBILE_DATA = "userDownloadImageMobileData";
    /**
     * REAL affinity turns an integer written here into a floating-point value, so integers above
     * 2^53 can lose precision.
     */
    public static final String COLUMN_USER_EXPIRE = "userExpire";


    /**
     * In upgraded files userDeviceId, the mobile-data flag and userLanguage are appended after
     * userExpire, by the steps for files at or below 41, 45 and 52. That differs from the order
     * written here.
     */
    private static final String USER_TABLE_CREATE =
            "create table " + TABLE_USER
                    + "("
                    + COLUMN_USER_ID + " integer primary key autoincrement, "
                    + COLUMN_USER_SERVER_ID + " integer null, " +
                    COLUMN_USER_REGID + " text null, " +
                    COLUMN_USER_NAME + " text null, " +
                    COLUMN_USER_EMAIL + " text null, " +
                    COLUMN_USER_PASSWORD + " text null, " +
                    COLUMN_USER_ADDRESS + " text null, " +
                    COLUMN_USER_DATE_INSCRIPTION + " text null, " +
                    COLUMN_USER_PICTURE + " blob null, " +
                    COLUMN_USER_TEL + " text null, " +
                    COLUMN_USER_DEVICE_ID + " text null, " +
                    COLUMN_USER_IS_LOGGED + " integer null, " +
                    COLUMN_USER_TOKEN + " text null, " +
                    COLUMN_USER_LANGUAGE + " integer null, " +
                    COLUMN_USER_DOWNLOAD_IMAGE_USING_MOBILE_DATA + " boolean null, " +
                    COLUMN_USER_EXPIRE + " real null);";


    /**
     * reviewTab keeps reviewRestoName, reviewRestoAddress and reviewRestoPic as its own columns
     * next to reviewRestoId. Nothing in the schema ties them to restaurantTab, so they change only
     * when the review row itself is written.
     */
    public static final String TABLE_REVIEW = "reviewTab";
    public static final String COLUMN_REVIEW_ID = "_id";
    public static final String COLUMN_REVIEW_SERVER_ID = "reviewServerId";
    public static final String COLUMN_REVIEW_USER_EMAIL = "reviewUserEmail";
    public static final String COLUMN_REVIEW_DATE = "reviewDateTime";
    public static final String COLUMN_REVIEW_NOTE = "reviewNote";
    public static final String COLUMN_REVIEW_TEXT = "reviewText";
    public static final String COLUMN_REVIEW_TELID = "reviewTelId";
    public static final String COLUMN_REVIEW_RESTO_NAME = "reviewRestoName";
    public static final String COLUMN_REVIEW_RESTO_ADDRESS = "reviewRestoAddress";
    public static final String COLUMN_REVIEW_RESTO_IMAGE = "reviewRestoPic";
    public static final String COLUMN_REVIEW_RESTO_ID = "reviewRestoId";
    public static final String COLUMN_REVIEW_USERID = "reviewUserId";


    /**
     * reviewRestoPic is a blob, so image bytes travel with every row a query returns. Reading many
     * such rows through one cursor can exceed the size limit of Android's CursorWindow.
     */
    private static final String REVIEW_TABLE_CREATE =
            "create table " + TABLE_REVIEW
                    + "("
                    + COLUMN_REVIEW_ID + " integer primary key autoincrement, "
                    + COLUMN_REVIEW_SERVER_ID + " integer null, " +
                    COLUMN_REVIEW_TEXT + " text null, " +
                    COLUMN_REVIEW_DATE + " text null, " +
                    COLUMN_REVIEW_NOTE + " real null, " +
                    COLUMN_REVIEW_TELID + " text null, " +
                    COLUMN_REVIEW_USER_EMAIL + " text null, " +
                    COLUMN_REVIEW_RESTO_ADDRESS + " text null, " +
                    COLUMN_REVIEW_RESTO_NAME + " text null, " +
                    COLUMN_REVIEW_RESTO_IMAGE + " blob null, " +
                    COLUMN_REVIEW_RESTO_ID + " integer null, " +
                    COLUMN_REVIEW_USERID + " integer null);";

    public static final String TABLE_INTERACTION = "interactionTable";
    public static final String COLUMN_INTERACTION_ID = "_id";
    public static final String COLUMN_INTERACTION_ID_RESTO = "interactionIdResto";
    public static final String COLUMN_INTERACTION_ID_USER = "interactionIdUser";
    public static final String COLUMN_INTERACTION_TYPE = "interactionType";

    /**
     * interactionType is free text with no CHECK constraint, so any string is accepted. The
     * restaurant and user ids are nullable integers with no link enforced.
     */
    private static final String INTERACTION_TABLE_CREATE =
            "create table " + TABLE_INTERACTION
                    + "("
                    + COLUMN_INTERACTION_ID + " integer primary key autoincrement, "
                    + COLUMN_INTERACTION_ID_RESTO + " integer null, " +
                    COLUMN_INTERACTION_ID_USER + " integer null, " +
                    COLUMN_INTERACTION_TYPE + " text null);";

    public static final String TABLE_RESERVATION = "reservationTable";
    public static final String COLUMN_RESERVATION_ID = "_id";
    public static final String COLUMN_RESERVATION_SERVER_ID = "resServerId";
    public static final String COLUMN_RESERVATION_USER_EMAIL = "reservationUserEmail";
    public static final String COLUMN_RESERVATION_ETAT = "reservationEtat";
    public static final String COLUMN_RESERVATION_VALIDATION_DATE = "resValidationDateTime";
    public static final String COLUMN_RESERVATION_RESERVATION_DATE = "reservationDate";
    public static final String COLUMN_RESERVATION_RESERVATION_DATE_MS = "reservationDateMs";
    public static final String COLUMN_RESERVATION_DAY = "reservationDay";
    public static final String COLUMN_RESERVATION_MONTH = "reservationMonth";
    public static final String COLUMN_RESERVATION_YEAR = "reservationYear";
    public static final String COLUMN_RESERVATION_IS_EDITED = "reservationIsEdited";
    public static final String COLUMN_RESERVATION_DATETIME = "reservationDateTime";
    public static final String COLUMN_RESERVATION_IS_TABLE = "reservationIsTable";
    public static final String COLUMN_RESERVATION_IS_COMPTOIR = "reservationIsComptoir";
    public static final String COLUMN_RESERVATION_IS_FUMEUR = "reservationIsFumeur";
    public static final String COLUMN_RESERVATION_IS_SIEGE_BEBE = "reservationSiegeBebe";
    public static final String COLUMN_RESERVATION_NAME_RESTO = "reservationRestoName";
    public static final String COLUMN_RESERVATION_ID_USER = "reservationIdUser";
    public static final String COLUMN_RESERVATION_ID_RESTO = "reservationIdResto";
    public static final String COLUMN_RESERVATION_RESPONSE_MESSAGE = "reservationResponseMessage";
    public static final String COLUMN_RESERVATION_TABLE_ATTRIBUTES = "reservationTableAttribute";
    public static final String COLUMN_RESERVATION_NUMBER_PEOPLE = "reservationPeople";

    /**
     * Nothing in the schema keeps reservationDate, reservationDateMs and the day, month and year
     * columns in step, so a writer that changes one has to write the others. In upgraded files the
     * day, month, year and reservationIsEdited columns are appended by the steps for files at or
     * below 53 and 54.
     */
    private static final String RESERVATION_TABLE_CREATE =
            "create table " + TABLE_RESERVATION
                    + "("
                    + COLUMN_RESERVATION_ID + " integer primary key autoincrement, "
                    + COLUMN_RESERVATION_IS_FUMEUR + " integer null, " +
                    COLUMN_RESERVATION_SERVER_ID + " integer null, " +
                    COLUMN_RESERVATION_IS_SIEGE_BEBE + " integer null, " +
                    COLUMN_RESERVATION_IS_TABLE + " integer null, " +
                    COLUMN_RESERVATION_IS_COMPTOIR + " integer null, " +
                    COLUMN_RESERVATION_DATETIME + " text null, " +
                    COLUMN_RESERVATION_RESERVATION_DATE + " text null, " +
                    COLUMN_RESERVATION_RESERVATION_DATE_MS + " integer null, " +
                    COLUMN_RESERVATION_VALIDATION_DATE + " text null, " +
                    COLUMN_RESERVATION_ETAT + " text null, " +
                    COLUMN_RESERVATION_RESPONSE_MESSAGE + " blob null, " +
                    COLUMN_RESERVATION_USER_EMAIL + " text null, " +
                    COLUMN_RESERVATION_NAME_RESTO + " text null," +
                    COLUMN_RESERVATION_TABLE_ATTRIBUTES + " text null," +
                    COLUMN_RESERVATION_ID_USER + " integer null, " +
                    COLUMN_RESERVATION_ID_RESTO + " integer null, " +
                    COLUMN_RESERVATION_DAY + " integer null, " +
                    COLUMN_RESERVATION_MONTH + " integer null, " +
                    COLUMN_RESERVATION_YEAR + " integer null, " +
                    COLUMN_RESERVATION_IS_EDITED + " integer null, " +
                    COLUMN_RESERVATION_NUMBER_PEOPLE + " integer null);";

    public static final String TABLE_COMPAGNE = "compagneTable";
    public static final String COLUMN_COMPAGNE_ID = "_id";
    public static final String COLUMN_COMPAGNE_TITLE = "compagneTitle";
    public static final String COLUMN_COMPAGNE_SERVER_ID = "compagneServerId";
    public static final String COLUMN_COMPAGNE_CIBLE_ID = "compagneCibleId";
    public static final String COLUMN_COMPAGNE_RESTAURANT_ID = "compagneRestaurantId";
    public static final String COLUMN_COMPAGNE_DESCRIPTION = "compagneDescription";
    public static final String COLUMN_COMPAGNE_FROM = "compagneFrom";
    public static final String COLUMN_COMPAGNE_TO = "compagneTo";
    public static final String COLUMN_COMPAGNE_TO_MS = "compagneToMS";
    public static final String COLUMN_COMPAGNE_RESTAURANT_NAME = "compagneRestaurantName";
    public static final String COLUMN_COMPAGNE_RESTAURANT_ADDRESS = "compagneRestaurantAddress";
    public static final String COLUMN_COMPAGNE_RESTAURANT_TEL = "compagneRestaurantTel";
    public static final String COLUMN_COMPAGNE_RESTAURANT_MOBILE = "compagneRestaurantMobile";
    public static final String COLUMN_COMPAGNE_USER_EMAIL = "compagneUserEmail";
    /**
     * compagneSeen appears in the create statement and is also added by the step for files at or
     * below version 30, so both paths end with the column.
     */
    public static final String COLUMN_COMPAGNE_SEEN = "compagneSeen";


    /**
     * The campaign row stores its restaurant name, address, tel and mobile as text next to
     * compagneRestaurantId, with no link to restaurantTab enforced.
     */
    private static final String CAMPAGNE_TABLE_CREATE =
            "create table " + TABLE_COMPAGNE
                    + "("
                    + COLUMN_COMPAGNE_ID + " integer primary key autoincrement, "
                    + COLUMN_COMPAGNE_TITLE + " text null, " +
                    COLUMN_COMPAGNE_SERVER_ID + " integer null, " +
                    COLUMN_COMPAGNE_CIBLE_ID + " integer null, " +
                    COLUMN_COMPAGNE_RESTAURANT_ID + " integer null, " +
                    COLUMN_COMPAGNE_DESCRIPTION + " text null, " +
                    COLUMN_COMPAGNE_FROM + " text null, " +
                    COLUMN_COMPAGNE_TO + " text null, " +
                    COLUMN_COMPAGNE_TO_MS + " integer null, " +
                    COLUMN_COMPAGNE_SEEN + " integer null, " +
                    COLUMN_COMPAGNE_USER_EMAIL + " text null, " +
                    COLUMN_COMPAGNE_RESTAURANT_NAME + " text null, " +
                    COLUMN_COMPAGNE_RESTAURANT_ADDRESS + " text null, " +
                    COLUMN_COMPAGNE_RESTAURANT_TEL + " text null, " +
                    COLUMN_COMPAGNE_RESTAURANT_MOBILE + " text null);";


    /**
     * Neither restoAttrRestoId nor the pair of restaurant id and name is unique, so inserting the
     * same attribute twice leaves two rows.
     */
    public static final String TABLE_RESTO_ATTRIBUTS = "restoAttrTable";
    public static final String COLUMN_RESTO_ATTRIBUTS_ID = "_id";
    public static final String COLUMN_RESTO_ATTRIBUTS_SERVER_ID = "restoAttrServerId";
    public static final String COLUMN_RESTO_ATTRIBUTS_RESTO_ID = "restoAttrRestoId";
    public static final String COLUMN_RESTO_ATTRIBUTS_NAME = "restoAttrName";


    private static final String RESTO_ATTR_TABLE_CREATE =
            "create table " + TABLE_RESTO_ATTRIBUTS
                    + "("
                    + COLUMN_RESTO_ATTRIBUTS_ID + " integer primary key autoincrement, "
                    + COLUMN_RESTO_ATTRIBUTS_SERVER_ID + " integer null, " +
                    COLUMN_RESTO_ATTRIBUTS_RESTO_ID + " integer null, " +
                    COLUMN_RESTO_ATTRIBUTS_NAME + " text null);";


    /**
     * The server and restaurant id columns start with an underscore (_idEventServer,
     * _idEventRestau), but only _id is the primary key.
     */
    public static final String TABLE_EVENT = "eventTable";
    public static final String COLUMN_EVENT_ID = "_id";
    public static final String COLUMN_EVENT_ID_SERVER = "_idEventServer";
    public static final String COLUMN_EVENT_ID_RESTAU = "_idEventRestau";
    public static final String COLUMN_EVENT_TITLE = "eventTitle";
    public static final String COLUMN_EVENT_DESCRIPTION = "eventDescription";
    public static final String COLUMN_EVENT_RESTAURANT_NAME = "eventRestoName";
    public static final String COLUMN_EVENT_RESTAURANT_ADDRESS = "eventRestoAddr";
    public static final String COLUMN_EVENT_RESTAURANT_TEL = "eventRestoTel";
    public static final String COLUMN_EVENT_REGION = "eventRegion";
    public static final String COLUMN_EVENT_VILLE = "eventVille";
    public static final String COLUMN_EVENT_IS_ACTIVE = "eventIsActive";
    /**
     * A text column, so image data kept here has to be in string form, unlike the blob columns
     * used for pictures in other tables.
     */
    public static final String COLUMN_EVENT_IMAGESTR = "eventImage";


    /**
     * A file at version 31 or lower gets this statement from onUpgrade and so matches a fresh
     * install. Files from version 32 on reach this shape instead through ALTER steps for the tel,
     * region, ville and active columns.
     */
    private static final String EVENT_TABLE_CREATE =
            "create table " + TABLE_EVENT
                    + "("
                    + COLUMN_EVENT_ID + " integer primary key autoincrement, "
                    + COLUMN_EVENT_ID_SERVER + " integer null, " +
                    COLUMN_EVENT_ID_RESTAU + " integer null, " +
                    COLUMN_EVENT_TITLE + " text null, " +
                    COLUMN_EVENT_DESCRIPTION + " text null, " +
                    COLUMN_EVENT_RESTAURANT_NAME + " text null, " +
                    COLUMN_EVENT_RESTAURANT_ADDRESS + " text null, " +
                    COLUMN_EVENT_RESTAURANT_TEL + " text null, " +
                    COLUMN_EVENT_REGION + " text null, " +
                    COLUMN_EVENT_VILLE + " text null, " +
                    COLUMN_EVENT_IS_ACTIVE + " integer null, " +
                    COLUMN_EVENT_IMAGESTR + " text null);";


    public static final String TABLE_RESTAU_OPEN = "restauOpenTable";
    /**
     * The key column of this table is restauOpenId, not _id. A query over it that feeds a
     * CursorAdapter has to alias the key as _id.
     */
    public static final String COLUMN_RESTOPEN_ID = "restauOpenId";
    public static final String COLUMN_RESTOPEN_DAY = "restauOpenDay";
    /**
     * Added by the upgrade step for files at or below version 38, so in those files it comes after
     * restauOpenRestauId rather than after restauOpenDay.
     */
    public static final String COLUMN_RESTOPEN_DAY_INT = "restauOpenDayInt";
    public static final String COLUMN_RESTOPEN_IS_OPEN = "restauOpenIsOpen";
    public static final String COLUMN_RESTOPEN_H11 = "restauOpenH11";
    public static final String COLUMN_RESTOPEN_H12 = "restauOpenH12";
    public static final String COLUMN_RESTOPEN_H21 = "restauOpenH21";
    public static final String COLUMN_RESTOPEN_H22 = "restauOpenH22";
    public static final String COLUMN_RESTOPEN_RESTAU_ID = "restauOpenRestauId";


    private static final String RESTOPEN_TABLE_CREATE =
            "create table " + TABLE_RESTAU_OPEN
                    + "("
                    + COLUMN_RESTOPEN_ID + " integer primary key autoincrement, "
                    + COLUMN_RESTOPEN_DAY + " text null, " +
                    COLUMN_RESTOPEN_DAY_INT + " integer null, " +
                    COLUMN_RESTOPEN_IS_OPEN + " integer null, " +
                    COLUMN_RESTOPEN_H11 + " integer null, " +
                    COLUMN_RESTOPEN_H12 + " integer null, " +
                    COLUMN_RESTOPEN_H21 + " integer null, " +
                    COLUMN_RESTOPEN_H22 + " integer null, " +
                    COLUMN_RESTOPEN_RESTAU_ID + " integer null );";

    public static final String TABLE_RESTAURANT_PHOTO = "restaurantPhotoTable";
    public static final String COLUMN_RESTAURANT_PHOTO_ID = "_id";
    public static final String COLUMN_RESTAURANT_PHOTO_ID_SERVER = "restaurantPhotoIdServer";
    /**
     * Shares the string idRestaurant with COLUMN_NOTE_RESTAURANT_ID_RESTO, so the two tables name
     * their restaurant link the same way.
     */
    public static final String COLUMN_RESTAURANT_PHOTO_RESTO_ID = "idRestaurant";
    public static final String COLUMN_RESTAURANT_PHOTO_PATH = "restauPhotoPath";
    public static final String COLUMN_RESTAURANT_THUMB_PATH = "restauPhotoThumb";
    public static final String COLUMN_RESTAURANT_THUMB_BMP = "restaurantPhotoThumbBmp";
    public static final String COLUMN_RESTAURANT_PHOTO_BMP = "restaurantPhotoBmp";


    /**
     * SQLite ignores the leading space. onUpgrade runs this as a plain create for files at or
     * below version 43, and a plain create throws if the table already exists, so that step must
     * stay limited to files that predate the table.
     */
    private static final String RESTAURANT_PHOTO_TABLE_CREATE =
            " create table " + TABLE_RESTAURANT_PHOTO
                    + " ("
                    + COLUMN_RESTAURANT_PHOTO_ID + " integer primary key autoincrement, "
                    + COLUMN_RESTAURANT_PHOTO_RESTO_ID + " integer null, " +
                    COLUMN_RESTAURANT_PHOTO_ID_SERVER + " integer null," +
                    COLUMN_RESTAURANT_PHOTO_PATH + " text null, " +
                    COLUMN_RESTAURANT_THUMB_PATH + " text null, " +
                    COLUMN_RESTAURANT_PHOTO_BMP + " blob null, " +
                    COLUMN_RESTAURANT_THUMB_BMP + " blob null);";


    public static final String TABLE_NOTE_RESTAUANT = "restaurantNoteTable";
    public static final String COLUMN_NOTE_RESTAURANT_ID = "_id";
    public static final String COLUMN_NOTE_RESTAURANT_ID_RESTO = "idRestaurant";
    public static final String COLUMN_NOTE_RESTAURANT_CLIENT_EMAIL = "emailClient";
    public static final String COLUMN_NOTE_RESTAURANT_VALUE = "value";


    /**
     * emailClient is not unique per idRestaurant, so a second rating from the same client adds a
     * row unless the writer updates the existing one.
     */
    private static final String RESTAURANT_NOTE_TABLE_CREATE =
            " create table " + TABLE_NOTE_RESTAUANT
                    + " ("
                    + COLUMN_NOTE_RESTAURANT_ID + " integer primary key autoincrement, "
                    + COLUMN_NOTE_RESTAURANT_ID_RESTO + " integer null, " +
                    COLUMN_NOTE_RESTAURANT_CLIENT_EMAIL + " text null, " +
                    COLUMN_NOTE_RESTAURANT_VALUE + " integer null);";


    public static final String TABLE_RESTAURANT_COLLECTION = "restaurantListTable";
    public static final String COLUMN_RESTAURANT_COLLECTION_ID = "_id";
    public static final String COLUMN_RESTAURANT_COLLECTION_ID_SERVER = "restaurantListIdServer";
    public static final String COLUMN_RESTAURANT_COLLECTION_TITLE = "restaurantListTitle";
    public static final String COLUMN_RESTAURANT_COLLECTION_IMAGE_PATH = "restaurantListImagePath";
    public static final String COLUMN_RESTAURANT_COLLECTION_THUMB_PATH = "restaurantListThumbPath";
    public static final String COLUMN_RESTAURANT_COLLECTION_IMAGE_BMP = "restaurantListImage";
    public static final String COLUMN_RESTAURANT_COLLECTION_THUMB_BMP = "restaurantListThumb";
    public static final String COLUMN_RESTAURANT_COLLECTION_DATE = "restaurantListDate";
    public static final String COLUMN_RESTAURANT_COLLECTION_IS_PREMIUM = "restaurantCollectionPremium";
    public static final String COLUMN_RESTAURANT_COLLECTION_COUNT = "restaurantCollectionCount";


    /**
     * Files at version 46 or lower get this full shape from onUpgrade. Files at 47 to 49 get count
     * and then premium appended after restaurantListDate, and a file at 50 gets only premium.
     */
    private static final String RESTAURANT_LIST_TABLE_CREATE =
            " create table " + TABLE_RESTAURANT_COLLECTION
                    + " ("
                    + COLUMN_RESTAURANT_COLLECTION_ID + " integer primary key autoincrement, "
                    + COLUMN_RESTAURANT_COLLECTION_ID_SERVER + " integer null, " +
                    COLUMN_RESTAURANT_COLLECTION_TITLE + " text null, " +
                    COLUMN_RESTAURANT_COLLECTION_IMAGE_PATH + " text null, " +
                    COLUMN_RESTAURANT_COLLECTION_THUMB_PATH + " text null, " +
                    COLUMN_RESTAURANT_COLLECTION_IMAGE_BMP + " blob null, " +
                    COLUMN_RESTAURANT_COLLECTION_THUMB_BMP + " blob null, " +
                    COLUMN_RESTAURANT_COLLECTION_IS_PREMIUM + " integer null, " +
                    COLUMN_RESTAURANT_COLLECTION_COUNT + " integer null, " +
                    COLUMN_RESTAURANT_COLLECTION_DATE + " text null);";


    public static final String TABLE_RESTAURANT_IN_COLLECTION = "restaurantInCollectionTable";
    public static final String COLUMN_RESTAURANT_IN_COLLECTION_ID = "_id";
    public static final String COLUMN_RESTAURANT_IN_COLLECTION_ID_RESTAURANT = "restaurantInCollectionIdRestaurant";
    public static final String COLUMN_RESTAURANT_IN_COLLECTION_ID_COLLECTION = "restaurantInCollectionIdCollection";


    /**
     * Links collections and restaurants by two nullable ids with no unique pair, so the same
     * restaurant can appear twice in one collection if it is inserted twice.
     */
    private static final String RESTAURANT_IN_COLLECTION_TABLE_CREATE =
            " create table " + TABLE_RESTAURANT_IN_COLLECTION
                    + " ("
                    + COLUMN_RESTAURANT_IN_COLLECTION_ID + " integer primary key autoincrement, "
                    + COLUMN_RESTAURANT_IN_COLLECTION_ID_COLLECTION + " integer null, " +
                    COLUMN_RESTAURANT_IN_COLLECTION_ID_RESTAURANT + " integer null);";


    public static final String TABLE_SOCIAL_INTERACTION = "socialInteractionTable";
    public static final String COLUMN_SOCIAL_ID = "_id";
    /**
     * Uses the same string idServer as the restaurant, ville and region server-id constants.
     */
    public static final String COLUMN_SOCIAL_ID_SERVER = "idServer";
    public static final String COLUMN_SOCIAL_RESTAURANT_ID = "socialInteractionRestaurantId";
    public static final String COLUMN_SOCIAL_CLIENT_EMAIL = "socialInteractionEmail";
    public static final String COLUMN_SOCIAL_BEEN_THERE = "socialInteractionBeenThere";
    public static final String COLUMN_SOCIAL_WISH_LIST = "socialInteractionWishList";
    public static final String COLUMN_SOCIAL_FAVORIS = "socialInteractionFavoris";


    /**
     * onUpgrade runs this as a plain create for files at or below version 56. That is the last
     * step, so a file at version 57 or 58 passes every guard and only logs.
     */
    private static final String SOCIAL_INTERACTION_TABLE_CREATE =
            "create table " + TABLE_SOCIAL_INTERACTION
                    + " ("
                    + COLUMN_SOCIAL_ID + " integer primary key autoincrement, "
                    + COLUMN_SOCIAL_ID_SERVER + " integer null, "
                    + COLUMN_SOCIAL_RESTAURANT_ID + " integer null, " +
                    COLUMN_SOCIAL_CLIENT_EMAIL + " text null, " +
                    COLUMN_SOCIAL_BEEN_THERE + " integer null, " +
                    COLUMN_SOCIAL_WISH_LIST + " integer null, " +
                    COLUMN_SOCIAL_FAVORIS + " integer null);";


    /**
     * The file name, which Context.getDatabasePath resolves under the app's databases directory.
     * Only the one-argument constructor uses it.
     */
    private static final String DATABASE_NAME = "resto.db";

    /**
     * The version SQLiteOpenHelper compares with the version stored in the file. Raising it makes
     * existing files run onUpgrade. Lowering it below a stored version calls onDowngrade, which by
     * default throws.
     */
    private static final int DATABASE_VERSION = 59;


    /**
     * Lets callers choose any file name, cursor factory and version. Passing a null name makes
     * SQLiteOpenHelper open an in-memory database, and a version other than DATABASE_VERSION
     * changes which onUpgrade blocks run.
     */
    public SqliteDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Nothing is opened here; onCreate or onUpgrade runs on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    public SqliteDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a file with no stored version, inside a transaction SQLiteOpenHelper opens. If
     * any statement throws, the file is left empty and unversioned, and the next open runs this
     * method again.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The order of the statements does not matter, since no statement references another
        // table.
        database.execSQL(RESTAURANT_TABLE_CREATE);
        database.execSQL(VILLE_TABLE_CREATE);
        database.execSQL(REGION_TABLE_CREATE);
        database.execSQL(REVIEW_TABLE_CREATE);
        database.execSQL(USER_TABLE_CREATE);
        database.execSQL(INTERACTION_TABLE_CREATE);
        database.execSQL(RESERVATION_TABLE_CREATE);
        database.execSQL(CAMPAGNE_TABLE_CREATE);
        database.execSQL(RESTO_ATTR_TABLE_CREATE);
        database.execSQL(EVENT_TABLE_CREATE);
        database.execSQL(RESTOPEN_TABLE_CREATE);
        database.execSQL(RESTAURANT_PHOTO_TABLE_CREATE);
        database.execSQL(RESTAURANT_NOTE_TABLE_CREATE);
        database.execSQL(RESTAURANT_LIST_TABLE_CREATE);
        database.execSQL(RESTAURANT_IN_COLLECTION_TABLE_CREATE);
        database.execSQL(SOCIAL_INTERACTION_TABLE_CREATE);
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction and records newVersion only after it
     * returns. If any step throws, every step rolls back, the file keeps oldVersion, and the next
     * open retries the whole chain. ALTER TABLE ADD COLUMN throws on a column that already exists,
     * which is why several guards carry lower bounds. For example, a file at version 47 runs the
     * steps for 47, 49, 50, 51, 52, 53, 54, 55 and 56.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs the version pair at warning level before any step runs, so a failing step can be
        // matched to the versions being migrated.
        Log.w(SqliteDbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // The blocks are cumulative rather than exclusive. A file at version N runs every block
        // whose bound is at least N, top to bottom, less the column additions to a table that an
        // earlier block created at its full shape. For example, a file at version 50 runs the
        // blocks for 50, 51, 52, 53, 54, 55 and 56, in that order. Add new steps at the end,
        // guarded by the previous DATABASE_VERSION.
        if (oldVersion <= 30) {
            db.execSQL("ALTER TABLE '" + TABLE_COMPAGNE + "' ADD COLUMN " + COLUMN_COMPAGNE_SEEN + " INTEGER");
            Log.d("", "database updated");
        }
        if (oldVersion <= 31) {
            // For a file at version 30 this runs right after the compagneSeen step; for a file at
            // 31 it is the first step that runs.
            db.execSQL(EVENT_TABLE_CREATE);
        }
        // A file at version 31 or lower got the event table at its full shape above, so the
        // event columns added below are skipped for it.
        if (oldVersion > 31 && oldVersion <= 33) {
            // Only files at 32 or 33 reach this. Files at 31 or lower got the column from the full
            // create above, and files at 34 or later already have it.
            db.execSQL("ALTER TABLE '" + TABLE_EVENT + "' ADD COLUMN " + COLUMN_EVENT_RESTAURANT_TEL + " TEXT");
        }
        if (oldVersion <= 34) {
            // The restaurant table is rebuilt later by the version-39 step, and the recreated
            // table also includes these columns.
            db.execSQL("ALTER TABLE '" + TABLE_RESTAURANT + "' ADD COLUMN " + COLUMN_MENU_DATE + " TEXT");
            db.execSQL("ALTER TABLE '" + TABLE_RESTAURANT + "' ADD COLUMN " + COLUMN_MENU_DETAIL + " TEXT");
        }
        if (oldVersion <= 36) {
            db.execSQL("ALTER TABLE '" + TABLE_RESTAURANT + "' ADD COLUMN " + COLUMN_RESTO_CATEGORY + " TEXT");
            db.execSQL("ALTER TABLE '" + TABLE_RESTAURANT + "' ADD COLUMN " + COLUMN_RESTO_KEYWORDS + " TEXT");
        }
        // The restaurant table already exists; it is recreated at its full shape below.
        if (oldVersion <= 37) {
            // Replacing the prefix makes SQLite skip the statement without error when
            // restaurantTab is present, where a plain create would throw and roll back the
            // upgrade.
            db.execSQL(RESTAURANT_TABLE_CREATE.replace("create table", "create table if not exists"));
        }
        if (oldVersion <= 38) {
            db.execSQL("ALTER TABLE '" + TABLE_RESTAU_OPEN + "' ADD COLUMN " + COLUMN_RESTOPEN_DAY_INT + " INTEGER");
        }
        if (oldVersion <= 39) {
            // Drops every restaurant row, including the favorie, beenThere and wishList values,
            // and then recreates the table at its full shape. Rows have to be written again after
            // this step.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESTAURANT);
            db.execSQL(RESTAURANT_TABLE_CREATE);
        }
        if (oldVersion > 39 && oldVersion <= 40) {
            // Only a file at exactly version 40 runs this. Files at 39 or lower already got both
            // columns from the recreate above.
            db.execSQL("ALTER TABLE '" + TABLE_RESTAURANT + "' ADD COLUMN " + COLUMN_RESTO_DAYOFF_FROM + " TEXT NULL");
            db.execSQL("ALTER TABLE '" + TABLE_RESTAURANT + "' ADD COLUMN " + COLUMN_RESTO_DAYOFF_TO + " TEXT NULL");
        }
        if (oldVersion <= 41) {
            // Has no lower bound, so it runs for every file at or below 41.
            db.execSQL("ALTER TABLE '" + TABLE_USER + "' ADD COLUMN " + COLUMN_USER_DEVICE_ID + " TEXT");
        }
        if (oldVersion <= 42) {
            // ville and region each gain their code column here, appended after their existing
            // columns.
            db.execSQL("ALTER TABLE '" + TABLE_VILLE + "' ADD COLUMN " + COLUMN_VILLE_CODE + " INTEGER");
            db.execSQL("ALTER TABLE '" + TABLE_REGION + "' ADD COLUMN " + COLUMN_REGION_CODE + " INTEGER");
        }
        if (oldVersion <= 43) {
            // Creates the photo table for files at or below version 43.
            db.execSQL(RESTAURANT_PHOTO_TABLE_CREATE);
        }
        if (oldVersion <= 44) {
            // A plain create, so it runs only for files at or below 44.
            db.execSQL(RESTAURANT_NOTE_TABLE_CREATE);
        }
        if (oldVersion <= 45) {
            // Declared INTEGER NULL here but boolean in USER_TABLE_CREATE. Both declarations give
            // numeric affinity, so stored values read back the same way.
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN " + COLUMN_USER_DOWNLOAD_IMAGE_USING_MOBILE_DATA + " INTEGER NULL");
        }
        if (oldVersion <= 46) {
            // Creates the collection table at its full shape, count and premium included, for
            // files at or below version 46.
            db.execSQL(RESTAURANT_LIST_TABLE_CREATE);
        }
        if (oldVersion <= 47) {
            // Creates the collection-membership table for files at or below version 47; a file at
            // 47 gets it here while its collection table already exists.
            db.execSQL(RESTAURANT_IN_COLLECTION_TABLE_CREATE);
        }
        // A file at version 46 or lower got the collection table at its full shape above.
        if (oldVersion > 46 && oldVersion <= 49) {
            // Only files at 47 to 49 reach this. A file at 48, for example, adds count here and
            // premium in the next step.
            db.execSQL("ALTER TABLE " + TABLE_RESTAURANT_COLLECTION + " ADD COLUMN " + COLUMN_RESTAURANT_COLLECTION_COUNT + " INTEGER NULL");
        }
        if (oldVersion > 46 && oldVersion <= 50) {
            // Files at 47 to 50 reach this, one version wider than the count step, so a file at 50
            // gains only premium.
            db.execSQL("ALTER TABLE " + TABLE_RESTAURANT_COLLECTION + " ADD COLUMN " + COLUMN_RESTAURANT_COLLECTION_IS_PREMIUM + " INTEGER NULL");
        }
        if (oldVersion > 31 && oldVersion <= 51) {
            // Files at 32 to 51 reach this. A file at 40, for example, gets region and ville here,
            // having got the tel column earlier only if it was at 32 or 33.
            db.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + COLUMN_EVENT_REGION + " text null");
            db.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + COLUMN_EVENT_VILLE + " text null");
        }
        if (oldVersion <= 52) {
            // Runs for every file at or below 52; the column is appended after any columns added
            // to userTab by earlier steps.
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN " + COLUMN_USER_LANGUAGE + " integer null");
        }
        if (oldVersion <= 53) {
            // Adds day, month and year in that order, after reservationPeople in upgraded files.
            db.execSQL("ALTER TABLE " + TABLE_RESERVATION + " ADD COLUMN " + COLUMN_RESERVATION_DAY + " integer null");
            db.execSQL("ALTER TABLE " + TABLE_RESERVATION + " ADD COLUMN " + COLUMN_RESERVATION_MONTH + " integer null");
            db.execSQL("ALTER TABLE " + TABLE_RESERVATION + " ADD COLUMN " + COLUMN_RESERVATION_YEAR + " integer null");
        }
        if (oldVersion <= 54) {
            // Runs for files at or below 54, right after the day, month and year step when both
            // apply.
            db.execSQL("ALTER TABLE " + TABLE_RESERVATION + " ADD COLUMN " + COLUMN_RESERVATION_IS_EDITED + " integer null");
        }
        if (oldVersion > 31 && oldVersion <= 55) {
            // Files at 32 to 55 reach this; files at 31 or lower already have the column from the
            // full event create.
            db.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + COLUMN_EVENT_IS_ACTIVE + " integer null");
        }
        if (oldVersion <= 56) {
            // Creates the social-interaction table for every file at or below version 56.
            db.execSQL(SOCIAL_INTERACTION_TABLE_CREATE);
        }
        // Runs only when no step has thrown; after this returns, SQLiteOpenHelper records
        // newVersion.
        Log.d("", "database updated successfully");
    }
}
