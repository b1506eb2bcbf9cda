/*
 * Finds the device's GPS position, then looks up a place name for it from a reverse-geocode
 * service and fetches up to ten nearby restaurants from a server. The restaurants and their
 * photos, table attributes, opening entries and zone entries are stored through ORMLite DAOs, then
 * shown in the list. The refresh button is the entry point: a cached GPS fix is used at once if
 * there is one; otherwise GetCoordinates registers this fragment as a location listener, and
 * onLocationChanged starts the same two async tasks. The isLocating flag carries a pending GPS
 * request across onPause and onResume. init must run before any task starts, because the tasks
 * rely on networking, mGson and dbHelper.
 */
package com.brirovio.apps.foodz.fragments.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.adapters.NearByRestaurantAdapter;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.RestauOpen;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.TableAttribute;
import com.brirovio.apps.foodz.model.ZoneActivity;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The fragment is itself the LocationListener, so the same instance is passed to
 * requestLocationUpdates and to removeUpdates.
 */
public class nearbyFragment extends Fragment implements LocationListener {

    private LinearLayout filtersButton;
    private LinearLayout sortButton, btnBack;
    private TextView headerText;

    private LinearLayout searchNearOpenNow;
    private LinearLayout searchNearRating;
    private TextView currentLocationText;
    private ImageView refreshLocationButton;
    private ProgressBar refreshLocationProgress;

    private LinearLayout loadingContainer;
    private LinearLayout searchResultContainer;
    private LinearLayout searchResultNoResultContainer;
    private LinearLayout searchResultNoDataContainer;
    private LinearLayout progressContainer;
    private ListView list;
    private NearByRestaurantAdapter adapter;
    private ProgressDialog progressDialog;

    // GPS
    private LocationManager mgr=null;
    // a fix is awaited: updates are requested, or were until a pause
    private boolean isLocating;

    private Context context;
    private String locationName;
    private Networking networking;
    /**
     * Shared between the two threads: the getNearestRestaurantsAsync constructor clears it,
     * doInBackground fills it, and onPostExecute hands it to the adapter.
     */
    private List<Restaurant> restaurants;

    private DatabaseHelper dbHelper;
    private Dao<Restaurant, Integer> restaurantDao= null;
    private Dao<PhotoWithThumb, Integer> photoDao= null;
    private Dao<ZoneActivity, Integer> zoneDao= null;
    private Dao<TableAttribute, Integer> tableAttributeDao= null;
    private Dao<RestauOpen, Integer> restauOpenDao= null;

    /**
     * Built in init; it encodes byte arrays as base64 and parses dates without a zone suffix.
     */
    private Gson mGson;

    /**
     * Returns this so it can be chained after construction. The context stored here is replaced by
     * the activity in onCreateView.
     */
    public nearbyFragment init(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        networking= new Networking();
        mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        this.dbHelper = dbHelper;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.search_results_page, container, false);
        InitUi(rootView);
        // The hosting activity is used from here on; the ProgressDialog and AlertDialog built
        // below need an activity context.
        context= getActivity();

        progressContainer.setVisibility(View.GONE);

        progressDialog= new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        // gps
        //Gps Manager
        mgr=(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // locationName is set only by getLocationName.onPostExecute, so a recreated view shows the
        // last resolved name.
        if(locationName != null && !locationName.isEmpty())
            currentLocationText.setText(locationName);
        else
            currentLocationText.setText(getString(R.string.cold_not_identify_location));

        // The adapter starts empty and is filled only by setRestaurants after a successful fetch.
        adapter= new NearByRestaurantAdapter(context, R.layout.wifi_restaurant_search_item, new ArrayList<Restaurant>());
        list.setAdapter(adapter);

        progressContainer.setVisibility(View.GONE);
        searchResultNoResultContainer.setVisibility(View.GONE);
        // The screen starts in the no-data state until a search returns restaurants.
        searchResultNoDataContainer.setVisibility(View.VISIBLE);

        // gps click
        refreshLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    Toast.makeText(context, context.getString(R.string.gps_enabled), Toast.LENGTH_SHORT).show();
                    Location currentLoc= mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if(currentLoc !=null){
                        // This is the age of the cached fix. For example, a fix taken 150000 ms
                        // ago gives 2, since integer division truncates. The value is only logged
                        // and does not stop an old fix from being reused.
                        long diff= new Date().getTime() - currentLoc.getTime();
                        long minutes = diff / 60000;
                        Log.d(context.getPackageName(), " clicked " + minutes + " min");

                        // With neither Wi-Fi nor mobile data, nothing is started and no message is
                        // shown. Both tasks get the same coordinates.
                        if(Helper.isNetworkAvailable(context) || Helper.isMobileNetworkAvailable(context)){
                            new getLocationName().execute(currentLoc.getLatitude(), currentLoc.getLongitude());
                            new getNearestRestaurantsAsync().execute(currentLoc.getLatitude(), currentLoc.getLongitude());
                        }
                    }else
                        GetCoordinates();
                }else{
                    Toast.makeText(context, context.getString(R.string.gps_disabled), Toast.LENGTH_SHORT).show();
                    showGPSDisabledAlertToUser();
                }
            }
        });

        return rootView;
    }

    /**
     * Each DAO getter fetches its DAO from dbHelper on first use and caches it. Any SQLException
     * from dbHelper propagates to saveRestaurantToDb.
     */
    private Dao<Restaurant, Integer> getRestaurantDao() throws SQLException {
        if(restaurantDao== null)
            restaurantDao= dbHelper.getRestaurantDao();
        return restaurantDao;
    }
    private Dao<PhotoWithThumb, Integer> getPhotoDao() throws SQLException {
        if(photoDao== null)
            photoDao= dbHelper.getPhotoWithThumbDao();
        return photoDao;
    }
    private Dao<ZoneActivity, Integer> getZoneDao() throws SQLException {
        if(zoneDao== null)
            zoneDao= dbHelper.getZoneActivitieDao();
        return zoneDao;
    }
    private Dao<TableAttribute, Integer> getTableAttributeDao() throws SQLException {
        if(tableAttributeDao== null)
            tableAttributeDao= dbHelper.getTableAttributeDao();
        return tableAttributeDao;
    }
    private Dao<RestauOpen, Integer> getRestauOpenDao() throws SQLException {
        if(restauOpenDao== null)
            restauOpenDao= dbHelper.getRestauOpenDao();
        return restauOpenDao;
    }

    /**
     * Swaps the refresh button for the spinner and asks for GPS updates no more often than every
     * 60 s and every 10 m. isLocating is set after the request so that onResume can register
     * again.
     */
    private void GetCoordinates(){
        ShowHideButton(false);
        Log.d(context.getPackageName(), "start gps detection...");
        mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60*1000, 10, this);
        isLocating = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // GPS stays off while the screen is left, and the wait for a fix goes on at onResume
        if (mgr != null)
            mgr.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request is renewed only while no fix has arrived, because stopUsingGPS clears
        // isLocating.
        if (isLocating)
            GetCoordinates();
    }

    /**
     * Looks up every view used by this screen and hides the back, filter, sort and header controls
     * from the shared layout.
     */
    private void InitUi(ViewGroup root){
        filtersButton= (LinearLayout) root.findViewById(R.id.filters_button);
        sortButton= (LinearLayout) root.findViewById(R.id.sort_button);
        btnBack = (LinearLayout) root.findViewById(R.id.btn_back);

        btnBack.setVisibility(View.INVISIBLE);
        filtersButton.setVisibility(View.GONE);
        sortButton.setVisibility(View.GONE);

        headerText= (TextView) root.findViewById(R.id.header_text);
        headerText.setVisibility(View.GONE);

        searchNearOpenNow= (LinearLayout) root.findViewById(R.id.search_near_open_now);
        searchNearRating= (LinearLayout) root.findViewById(R.id.search_near_rating);
        currentLocationText= (TextView) root.findViewById(R.id.current_location_text);
        refreshLocationButton= (ImageView) root.findViewById(R.id.refresh_location_button);
        refreshLocationProgress= (ProgressBar) root.findViewById(R.id.refresh_location_progress);

        loadingContainer = (LinearLayout) root.findViewById(R.id.loading_container);
        searchResultContainer= (LinearLayout) root.findViewById(R.id.search_results_container);
        searchResultNoResultContainer= (LinearLayout) root.findViewById(R.id.search_results_no_results_container);
        searchResultNoDataContainer= (LinearLayout) root.findViewById(R.id.search_results_no_data_container);

        progressContainer= (LinearLayout) root.findViewById(R.id.progress_container);

        list= (ListView) root.findViewById(R.id.list);
    }

    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     */
    private void showGPSDisabledAlertToUser(){
        // The dialog cannot be dismissed with the back key. Its positive button opens the system
        // location settings. After returning, the user must press refresh again, because onResume
        // only resumes an already pending request.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setMessage(context.getString(R.string.gps_dialog_message))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.gps_dialog_btn_o),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        try{
            Toast.makeText(getActivity(), context.getString(R.string.new_location) + location.getLatitude() + " " + location.getLongitude(),
                    Toast.LENGTH_SHORT).show();

            ShowHideButton(true);
            Log.d(context.getPackageName(), "end gps detection - " + location.getLatitude() + " ; " + location.getLongitude());

            if(Helper.isNetworkAvailable(context) || Helper.isMobileNetworkAvailable(context)){
                new getLocationName().execute(location.getLatitude(), location.getLongitude());
                new getNearestRestaurantsAsync().execute(location.getLatitude(), location.getLongitude());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        try{
            Toast.makeText(getActivity(), context.getString(R.string.gps_status_changed), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        try{
            Toast.makeText(getActivity(), context.getString(R.string.gps_provider_enabled), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        try{
            Toast.makeText(getActivity(), context.getString(R.string.gps_provider_disabled), Toast.LENGTH_SHORT).show();
            // Clearing isLocating here means a later onResume does not ask for updates again.
            stopUsingGPS();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Passing true also stops GPS updates. As a result, getLocationName.onPostExecute also ends
     * any pending location request.
     */
    private void ShowHideButton(boolean show){
        if(show){
            refreshLocationButton.setVisibility(View.VISIBLE);
            refreshLocationProgress.setVisibility(View.GONE);
            stopUsingGPS();
        }else{
            refreshLocationButton.setVisibility(View.GONE);
            refreshLocationProgress.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Does nothing before onCreateView has set mgr.
     */
    public void stopUsingGPS(){
        if(mgr!=null){
            mgr.removeUpdates(this);
            isLocating = false;
            Log.d(context.getPackageName(), "Stop GPS");
        }
    }
    /**
     * Returns null for a null array and an empty list for an empty one. Otherwise it returns the
     * restaurants in server order. Each restaurant is saved before its children, and each child
     * gets its Restaurant back-reference set before its own createOrUpdate. A child list that is
     * null or empty is skipped. A failing save throws out of the loop, so the caller gets nothing.
     */
    private List<Restaurant> saveRestaurantToDb(Restaurant[] array) throws SQLException {
        if (array== null)
            return null;
        List<Restaurant> list= new ArrayList<Restaurant>();

        for(Restaurant resto : array){
            getRestaurantDao().createOrUpdate(resto);
            if(resto.PhotoThumbList != null && resto.PhotoThumbList.size() > 0){
                for(PhotoWithThumb photo : resto.PhotoThumbList){
                    photo.Restaurant = resto;
                    getPhotoDao().createOrUpdate(photo);
                }
            }

            if(resto.TableAttributes != null && resto.TableAttributes.size() > 0){
                for(TableAttribute tableAttribute : resto.TableAttributes){
                    tableAttribute.Restaurant= resto;
                    getTableAttributeDao().createOrUpdate(tableAttribute);
                }
            }

            if(resto.RestauOpens != null && resto.RestauOpens.size() > 0){
                for(RestauOpen restauOpen : resto.RestauOpens){
                    restauOpen.Restaurant = resto;
                    getRestauOpenDao().createOrUpdate(restauOpen);
                }
            }

            if(resto.ZoneActivity != null && resto.ZoneActivity.size() > 0){
                for(ZoneActivity zoneActivity : resto.ZoneActivity){
                    zoneActivity.Restaurant = resto;
                    getZoneDao().createOrUpdate(zoneActivity);
                }
            }

            list.add(resto);
        }
        return list;
    }

    /**
     * The constructor runs on the calling thread and resets the shared restaurants list before the
     * background work begins.
     */
    public class getNearestRestaurantsAsync extends AsyncTask<Double, Integer, Integer>{

        /**
         * This is an instance field because doInBackground appends the query to it, so each task
         * instance builds its URL only once.
         */
        private String url= "https://203.0.113.10/resto/Api/RestoApi/GetNearByRestaurants";

        public getNearestRestaurantsAsync() {
            if(restaurants == null)
                restaurants= new ArrayList<Restaurant>();
            else
                restaurants.clear();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Double... doubles) {
            Integer statusCode= -1;
            if(doubles!= null && doubles.length >= 2){
                try{
                    // For lat 48.85 and lon 2.35, the query becomes ?lat=48.85&lon=2.35&count=10.
                    url +="?lat=" + doubles[0] + "&lon=" + doubles[1] + "&count=10";

                    String restaurantsJson= networking.getHttpResponseAsString(url);
                    // A non-200 status leaves the list empty. In that case the status read below
                    // drives onPostExecute.
                    if(networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        Restaurant[] array= mGson.fromJson(restaurantsJson, Restaurant[].class);
                        List<Restaurant> fromServer= saveRestaurantToDb(array);
                        if(fromServer != null)
                            restaurants.addAll(0, fromServer);
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }catch (SQLException e){
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The status is read after the attempt. A 200 whose JSON parse or database save
                // failed still reports 200, with an empty list, and so shows the no-data state. A
                // missing status line, or fewer than two coordinates, gives -1.
                statusCode= (networking.getStatusLine() != null) ? networking.getStatusLine().getStatusCode() : -1;
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);
            if(progressDialog != null)
                progressDialog.dismiss();

            if(statusCode != null){
                switch (statusCode){
                    // A 200 response splits on whether any restaurant was stored.
                    case HttpStatus.SC_OK:
                        if(restaurants == null || restaurants.size() <=0){
                            progressContainer.setVisibility(View.GONE);
                            loadingContainer.setVisibility(View.GONE);
                            searchResultContainer.setVisibility(View.GONE);
                            searchResultNoResultContainer.setVisibility(View.GONE);
                            searchResultNoDataContainer.setVisibility(View.VISIBLE);

                            Log.d(context.getPackageName(), "no nearby restaurants");
                        }else{
                            adapter.setRestaurants(restaurants);
                            searchResultContainer.setVisibility(View.VISIBLE);
                            progressContainer.setVisibility(View.GONE);
                            loadingContainer.setVisibility(View.GONE);
                            searchResultNoDataContainer.setVisibility(View.GONE);
                            searchResultNoResultContainer.setVisibility(View.GONE);
                        }
                        break;
                    // Every other code, including -1, shows the same no-data state as an empty
                    // result.
                    default:
                        progressContainer.setVisibility(View.GONE);
                        loadingContainer.setVisibility(View.GONE);
                        searchResultContainer.setVisibility(View.GONE);
                        searchResultNoResultContainer.setVisibility(View.GONE);
                        searchResultNoDataContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Uses its own HttpClient with 10 s connect and read timeouts rather than the shared
     * Networking instance. While it runs, the refresh button is hidden.
     */
    public class getLocationName extends AsyncTask<Double, Integer, String>{

        @Override
        protected void onPreExecute() {
            currentLocationText.setText("...");
            ShowHideButton(false);
        }

        @Override
        protected String doInBackground(Double... params) {
            String url= "https://203.0.113.11:100/reverse/geocode?positions=";
            String result= null;

            if(params!= null && params.length >= 2){
                try{
                    // Latitude and longitude are joined by an encoded space. For example, 48.85
                    // and 2.35 give positions=48.85%202.35.
                    url += params[0] + "%20" + params[1];
                    HttpParams mHttpParameters = new BasicHttpParams();

                    HttpConnectionParams.setConnectionTimeout(mHttpParameters, 10*1000);
                    HttpConnectionParams.setSoTimeout(mHttpParameters, 10*1000);

                    DefaultHttpClient mHttpClient = new DefaultHttpClient(mHttpParameters);
                    HttpGet mHttpGet = new HttpGet(Helper.ServerUrl(url));

                    HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
                    // The body is read before the status check. For a 200 response, the raw body
                    // text becomes the location name.
                    result = EntityUtils.toString(mHttpResponse.getEntity());
                    if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        return result;
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // non-200 responses and failures yield no location name
                result= null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null or empty result keeps the previous locationName and shows only the fallback
            // message.
            if(s!= null && !s.isEmpty()){
                locationName= s;
                currentLocationText.setText(s);
            }else
                currentLocationText.setText(context.getString(R.string.could_not_detect_location));

            // Restores the refresh button, which also removes any pending GPS updates.
            ShowHideButton(true);

            super.onPostExecute(s);
        }
    }
}
