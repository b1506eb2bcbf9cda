/*
 * Lets a logged-in user propose a restaurant through a form with name, description, coordinates,
 * phone and a city picked from Ville rows in the local database, and posts it as JSON to a remote
 * endpoint. onCreate reads the user name from the launching intent, loads the cities into a
 * spinner, prepares the progress dialog, the Networking client and Gson, binds the views, and
 * fills the coordinates from the last known location. The spinner listener keeps the chosen Ville
 * in a field. proceed validates the form, copies it into an AddRestaurant object held in a field,
 * and starts addRestaurantAsync, which posts that object in the background and reports the HTTP
 * status on the UI thread.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import org.apache.http.HttpStatus;

public class AddRestaurantActivity extends Activity {

    /**
     * Set on first use by getDbHelper and reused after that.
     */
    private DatabaseHelper dbHelper;
    /**
     * getVilleDao reads dbHelper directly, so getDbHelper must have run before it.
     */
    private Dao<Ville, Integer> villeDao;

    private TextView headerText;
    private TextView headerSubtitle;
    private LinearLayout headerButtonRight;
    private Spinner addRestaurantWilaya;
    private EditText addRestaurantNameEdit;
    private EditText addRestaurantDescriptionEdit;
    private EditText addRestaurantLongEdit;
    private EditText addRestaurantLatEdit;
    private ImageView addRestaurantGeoImageView;

    private EditText addRestaurantPhoneEdit;

    /**
     * Built by proceed and read by doInBackground; this field is how the form values reach the
     * background task.
     */
    private AddRestaurant restaurantToSend;

    private ProgressDialog progressDialog;
    private Networking networking;
    private Gson mGson;


    /**
     * This same list backs the spinner adapter, so a spinner position is an index into it.
     */
    private List<Ville> villes;
    private ArrayAdapter<Ville> adapter;

    /**
     * Serves both as the login check in onCreate and as the UserName sent with the request.
     */
    private String UserNameFromIntent;

    private LocationManager locationManager = null;
    /**
     * Shared by onCreate and initGeoPosition; it can stay null when no provider has a fix.
     */
    private Location currentPosition;
    /**
     * Stays null until the user makes a spinner selection.
     */
    private Ville ville;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_restaurant_activity);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A missing extra gives null, which the check below treats as not logged in.
                UserNameFromIntent = intent.getStringExtra(Helper.USER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null or empty user name shows a login toast and calls finish.
        if(UserNameFromIntent == null || UserNameFromIntent.isEmpty()){ Toast.makeText(this, getString(R.string.please_log_in), Toast.LENGTH_LONG).show(); finish();}

        try {
            // This order is required because getVilleDao uses the dbHelper field, which only
            // getDbHelper sets.
            getDbHelper();
            getVilleDao();
            villes = villeDao.queryForAll();
            // If the query throws, villes and adapter stay null and the exception is only printed.
            adapter = new ArrayAdapter<Ville>(this, android.R.layout.simple_list_item_1, villes);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        networking = new Networking();
        // Byte arrays are serialized as Base64 through the custom adapter, and dates use the given
        // pattern, which has no time zone.
        mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        initView();
        //location
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix is preferred, and the network fix is used only when GPS has none.
        currentPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(currentPosition == null) currentPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if(currentPosition != null )  {
            // The fields get the decimal string of each double, for example 36.75 becomes "36.75".
            // Without a fix the fields stay empty.
            addRestaurantLatEdit.setText(""+ currentPosition.getLatitude());
            addRestaurantLongEdit.setText(""+ currentPosition.getLongitude());
        }

        //end location

        addRestaurantWilaya.setAdapter(adapter);
        addRestaurantWilaya.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position maps straight into villes because the adapter wraps that same list.
                ville = villes.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Returns the cached helper, getting it from OpenHelperManager on the first call.
     */
    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper =  OpenHelperManager.getHelper(this, DatabaseHelper.class);
            return  dbHelper;
        }
        return  dbHelper;
    }
    /**
     * Caches the Ville DAO taken from dbHelper, which must already be set.
     */
    private Dao<Ville, Integer> getVilleDao() throws SQLException {
        if (villeDao == null) {
            villeDao = dbHelper.getVilleDao();
            return villeDao;
        }
        return villeDao;
    }

    /**
     * Binds the form views and shows the right header button. Tapping the geo icon reads the
     * location again.
     */
    private void initView(){
        headerButtonRight = (LinearLayout) findViewById(R.id.header_button_right);
        headerButtonRight.setVisibility(View.VISIBLE);
        headerText = (TextView) findViewById(R.id.header_text);
        headerSubtitle = (TextView) findViewById(R.id.header_subtitle);
        headerText.setText(getString(R.string.add_restaurant_title));
        headerSubtitle.setText(getString(R.string.add_restaurant_subtitle));

        addRestaurantNameEdit = (EditText) findViewById(R.id.add_restaurant_name);
        addRestaurantDescriptionEdit = (EditText) findViewById(R.id.add_restaurant_description);
        addRestaurantLongEdit = (EditText) findViewById(R.id.add_restaurant_long);
        addRestaurantLatEdit = (EditText) findViewById(R.id.add_restaurant_lat);
        addRestaurantGeoImageView = (ImageView)findViewById(R.id.add_restaurant_geo);
        addRestaurantGeoImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) { initGeoPosition();}
        });
        addRestaurantWilaya = (Spinner) findViewById(R.id.add_restaurant_wilaya);
        addRestaurantPhoneEdit = (EditText) findViewById(R.id.add_restaurant_phone);
    }

    /**
     * Unlike onCreate, this first checks whether each provider is enabled, trying GPS and then
     * network. When neither is enabled, it shows a toast and a dialog whose positive button opens
     * the system location settings.
     */
    private void initGeoPosition() {
        try {
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))  currentPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))currentPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            else{

                Toast.makeText(this, getString(R.string.gps_disabled), Toast.LENGTH_SHORT).show();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getString(R.string.gps_dialog_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.gps_dialog_btn_o),
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int id){
                                        Intent callGPSSettingIntent = new Intent(
                                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(callGPSSettingIntent);
                                    }
                                });
                alertDialogBuilder.setNegativeButton(getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }

            // Runs for any non-null position, including one kept from an earlier lookup when no
            // provider is enabled.
            if(currentPosition != null) {
                addRestaurantLatEdit.setText(""+ currentPosition.getLatitude());
                addRestaurantLongEdit.setText(""+ currentPosition.getLongitude());
                Toast.makeText(this, getString(R.string.gps_location_updated), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in order that name, latitude and longitude are non-empty, and shows a toast only for
     * the first one missing. Description, phone and city may be empty. Coordinates are sent as the
     * typed strings, with no numeric check.
     */
    public void proceed(View v){
        final String restaurantName = addRestaurantNameEdit.getText().toString();
        final String restaurantDescription = addRestaurantDescriptionEdit.getText().toString();
        final String restaurantLat = addRestaurantLatEdit.getText().toString();
        final String restaurantLong = addRestaurantLongEdit.getText().toString();
        final String restaurantPhone = addRestaurantPhoneEdit.getText().toString();
        // With no city selected, an empty city name is sent.
        final String restaurantVille = (ville != null) ?ville.Name : "";
        if(restaurantName.isEmpty()){ Toast.makeText(this, getString(R.string.empty_name), Toast.LENGTH_LONG).show();}
        else if(restaurantLat.isEmpty()){ Toast.makeText(this, getString(R.string.empty_latitude), Toast.LENGTH_LONG).show();}
        else if(restaurantLong.isEmpty()){ Toast.makeText(this, getString(R.string.empty_longitude), Toast.LENGTH_LONG).show();}
        else{
            restaurantToSend = new AddRestaurant();
            restaurantToSend.Name = restaurantName;
            restaurantToSend.Description = restaurantDescription;
            restaurantToSend.Latitude = restaurantLat;
            restaurantToSend.Longitude = restaurantLong;
            restaurantToSend.UserName = UserNameFromIntent;
            restaurantToSend.Phone = restaurantPhone;
            restaurantToSend.Ville = restaurantVille;
            // The request goes out if either the mobile check or the general network check reports
            // a connection.
            if(!Helper.isMobileNetworkAvailable(this) && !Helper.isNetworkAvailable(this)) Toast.makeText(this, getString(R.string.no_internet_found), Toast.LENGTH_LONG).show();
            else{
                // A new task instance is created on each send, because an AsyncTask can be
                // executed only once.
                new addRestaurantAsync().execute();
            }
        }
    }

    /**
     * Uses the default back handling with no slide animation.
     */
    public void goBack(View v) { onBackPressed();}

    /*
    In this Async Task we send the restaurant entered by the user to the server
     */
    private class addRestaurantAsync extends AsyncTask<Void, Void, Integer>{

        /**
         * Endpoint that receives the POST.
         */
        String url = "https://203.0.113.10/resto/api/addrestauarantbyuser";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is visible while the
            // request is in progress.
            if(progressDialog != null) progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // -2 means there is no payload, and onPostExecute maps it to a try-again toast.
            if(restaurantToSend == null) return -2;
            try {
                // Exceptions are only printed. The status read afterwards decides the result.
                networking.PostData(url, mGson.toJson(restaurantToSend));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is the HTTP status code held by Networking, or -1 when it has no status
            // line, which onPostExecute reports as no internet.
            return (networking.getStatusLine() != null) ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if(progressDialog != null) progressDialog.dismiss();
            if(integer != null){
                // 200 and 201 both count as success and clear name, description and coordinates,
                // while phone and city are kept. Any other status only dismisses the dialog.
                switch (integer){
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        Toast.makeText(AddRestaurantActivity.this, getString(R.string.add_restaurant_success), Toast.LENGTH_LONG).show();
                        addRestaurantNameEdit.setText("");
                        addRestaurantDescriptionEdit.setText("");
                        addRestaurantLatEdit.setText("");
                        addRestaurantLongEdit.setText("");
                        break;
                    case -2: Toast.makeText(AddRestaurantActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show(); break;
                    case -1: Toast.makeText(AddRestaurantActivity.this, getString(R.string.no_internet), Toast.LENGTH_LONG).show(); break;
                }
            }
        }
    }

    /**
     * Request payload. Gson writes these public fields under their exact names, so renaming a
     * field changes its JSON key.
     */
    private class AddRestaurant{
        public String Name;
        public String Description;
        public String Latitude;
        public String Longitude;
        public String UserName;
        public String Phone;
        public String Ville;
    }
}
