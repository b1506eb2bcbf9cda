package com.brirovio.apps.foodz;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.android.volley.RequestQueue;
import com.brirovio.apps.foodz.data.Restaurant;
import com.brirovio.apps.foodz.data.RestaurantCollection;
import com.brirovio.apps.foodz.data.db.RestoDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state and static helpers: network checks, locale, bitmap and date conversions, image
 * downloads and the parsing of the legacy restaurant JSON.
 */
public final class Helper {

    /**
     * Kind of user-restaurant interaction, used by RestoDB.
     */
    public enum ACTION { FAVORITE, WISHLIST, BEENTHERE }

    public static final String USER = "user";
    public static final String POSITION = "position";
    public static final String LANGUAGE_VALUE = "language";
    /**
     * Shortest review text accepted, in characters.
     */
    public static final int MIN_CAR_REVIEW = 20;

    public static RequestQueue mRequestQueue;
    public static View mapView;
    public static String USER_NAME;
    public static String USER_EMAIL;
    public static Bitmap USER_PROFILE_PIC;
    public static String REG_ID;
    public static String DEVICE_ID;
    public static boolean REGION_UPDATED;
    /**
     * Time of the last premium/collection sync, in epoch milliseconds.
     */
    public static long YESTERDAY;
    public static List<com.brirovio.apps.foodz.model.Restaurant> RESTO_LIST_CACHE;
    public static int IS_DELIVERY;

    private static final String IMAGE_BASE_URL = "https://203.0.113.10/resto";

    private Helper() {}

    /**
     * When the system property "foodz.server" is set (e.g. "127.0.0.1:8123"), it replaces
     * the host and port of url, which keeps its scheme; otherwise url is returned unchanged.
     */
    public static String ServerUrl(String url) {
        String server = System.getProperty("foodz.server");
        if (server == null)
            return url;
        int host = url.indexOf("://") + 3, path = url.indexOf('/', host);
        return url.substring(0, host) + server + (path < 0 ? "" : url.substring(path));
    }

    /**
     * True when any network connection is up.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active connection is mobile data.
     */
    public static boolean isMobileNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * lang is a language ("fr") or a language and country ("en-us").
     */
    public static void setLocale(String lang, Context ctx) {
        String[] parts = lang.split("-");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT)) : new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = ctx.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static byte[] BitmapToArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Base64 of the PNG bytes; null for a null bitmap.
     */
    public static String BitmapToStr(Bitmap bitmap) {
        return bitmap == null ? null : Base64.encodeToString(BitmapToArray(bitmap), Base64.NO_WRAP);
    }

    public static byte[] StrToByte(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    public static Bitmap StrToBitmap(String str) {
        byte[] bytes = StrToByte(str);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Great-circle (haversine) distance in kilometres.
     */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss"; "" for null.
     */
    public static String DateTimeToString(Date date) {
        return date == null ? "" : format("yyyy-MM-dd HH:mm:ss", date);
    }

    /**
     * "yyyy-MM-dd", read back by getDateFromString.
     */
    public static String DateToString(Date date) {
        return format("yyyy-MM-dd", date);
    }

    public static String DateTimeToTimeString(Date date) {
        return format("HH:mm", date);
    }

    /**
     * Parses the server format yyyy-MM-dd'T'HH:mm:ss; trailing text is ignored, null on failure.
     */
    public static Date getDateTimeFromString(String date) {
        return parse("yyyy-MM-dd'T'HH:mm:ss", date);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm" leniently ("2016-3-4 9:5"); a trailing ":ss" is ignored.
     */
    public static Date getDateTimeFromStringReservation(String date) {
        return parse("yyyy-MM-dd HH:mm", date);
    }

    public static Date getDateFromString(String date) {
        return parse("yyyy-MM-dd", date);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parse(String pattern, String date) {
        return new SimpleDateFormat(pattern, Locale.US).parse(date, new ParsePosition(0));
    }

    /**
     * Whole days elapsed from `from` to `to` (negative when `to` is earlier).
     */
    public static int DaysLeft(Date from, Date to) {
        return (int) ((to.getTime() - from.getTime()) / (24 * 60 * 60 * 1000L));
    }

    /**
     * The whole body as text (UTF-8 unless the response names a charset).
     */
    public static String getASCIIContentFromEntity(HttpEntity entity) throws IOException {
        return EntityUtils.toString(entity, "UTF-8");
    }

    /**
     * Downloads an image given its server-relative path (e.g. "/Photos/a b.jpg").
     */
    public static ByteArrayOutputStream DownloadImage(String path) throws IOException {
        return download(IMAGE_BASE_URL + path.replace(" ", "%20"));
    }

    public static ByteArrayOutputStream DownloadGooglePlusProfilePicture(String url) throws IOException {
        return download(url);
    }

    /**
     * Fetches and decodes the image at url; null on failure.
     */
    public static Bitmap downloadBitmap(String url) {
        try {
            byte[] bytes = download(url).toByteArray();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            Log.e("Helper", "downloadBitmap " + url, e);
            return null;
        }
    }

    private static ByteArrayOutputStream download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerUrl(url)).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Turns the featured restaurants' JSON into data.Restaurant rows and creates or updates them
     * through the open db. With downloadImage, the image at Path is fetched into byteLogo/Image.
     */
    public static ArrayList<Restaurant> FormulateTheData(JSONArray result, RestoDB db, boolean downloadImage)
            throws MalformedURLException, JSONException {
        ArrayList<Restaurant> restaurants = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject obj = result.getJSONObject(i);
            Restaurant resto = new Restaurant();
            resto.setId(obj.isNull("id") ? 0 : obj.getInt("id"));
            resto.setName(getString(obj, "Name"));
            resto.setAddress(getString(obj, "Address"));
            resto.setCuisines(getString(obj, "Cuisines"));
            resto.setDescription(getString(obj, "Description"));
            resto.setPath(getString(obj, "Path"));
            resto.setVille(getString(obj, "Ville"));
            resto.setRegion(getString(obj, "Region"));
            resto.setTel(getString(obj, "Tel"));
            resto.setLatitude(getString(obj, "Latitude"));
            resto.setLongitude(getString(obj, "Longitude"));
            resto.setNote(obj.isNull("Note") ? 0.0 : obj.getDouble("Note"));
            if (downloadImage && !resto.getPath().isEmpty()) {
                try {
                    resto.byteLogo = DownloadImage(resto.getPath()).toByteArray();
                    resto.setImage(BitmapFactory.decodeByteArray(resto.byteLogo, 0, resto.byteLogo.length));
                } catch (IOException e) {
                    Log.e("Helper", "image of restaurant " + resto.getId(), e);
                }
            }
            if (db.IsRestaurantExist(resto.getId()) == null)
                db.CreateRestaurant(resto);
            else
                db.updateRestaurant(resto);
            restaurants.add(resto);
        }
        return restaurants;
    }

    /**
     * Parses the collections of GetTopRestaurants ("Id", "Title", "ImagePath", "ThumbPath",
     * "UpdateDate", "IsPremium", "RestaurantsId" as objects holding "IdRestaurant"). With
     * downloadImage, the image at ImagePath is fetched into ImageByte.
     */
    public static ArrayList<RestaurantCollection> getRestaurantListFromJson(JSONArray result, boolean downloadImage)
            throws JSONException {
        ArrayList<RestaurantCollection> collections = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject obj = result.getJSONObject(i);
            ArrayList<Integer> restaurantsId = new ArrayList<>();
            JSONArray ids = obj.optJSONArray("RestaurantsId");
            for (int j = 0; ids != null && j < ids.length(); j++) {
                restaurantsId.add(ids.getJSONObject(j).getInt("IdRestaurant"));
            }
            String imagePath = getString(obj, "ImagePath");
            byte[] image = null;
            if (downloadImage && !imagePath.isEmpty()) {
                try {
                    image = DownloadImage(imagePath).toByteArray();
                } catch (IOException e) {
                    Log.e("Helper", "image of collection " + imagePath, e);
                }
            }
            collections.add(new RestaurantCollection(obj.getInt("Id"), getString(obj, "Title"), imagePath,
                    getString(obj, "ThumbPath"), getString(obj, "UpdateDate"), obj.optBoolean("IsPremium"),
                    image, restaurantsId));
        }
        return collections;
    }

    private static String getString(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? "" : obj.getString(key);
    }
}
