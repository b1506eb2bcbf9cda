/*
 * Startup screen that opens the local ORM tables, works out which city to use, optionally syncs
 * the logged-in user's data, and then moves to another screen. onCreate reads the logged client
 * and stored cities. If fewer than 48 cities are stored and a network is up, getVilleAsync
 * downloads them and getCurrentVille asks the server for a city from GSM cell data; otherwise the
 * stored selected city is used. Once a city is known, getUserInteraction either runs syncUserData,
 * reviewAsync and reservationAsync in a chain, each starting the next whatever its result, or goes
 * straight to the start page or login screen. City failures fall back to the city chooser, and the
 * async tasks share the networking, Gson, DAO, client and currentVille fields with the activity.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.SocialInteraction;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.model.db.DbHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.services.CampaignService;
import com.brirovio.apps.foodz.services.EventService;
import com.brirovio.apps.foodz.services.ReservationService;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class Splash extends Activity {
    private LinearLayout progressContainer; 
    private Networking networking;
    private Context context;

    /**
     * Stored city rows; their count decides in onCreate whether the list is downloaded again.
     */
    private List<Ville> villes;
    /**
     * Encodes byte[] fields as Base64 through the adapter and parses dates without a time zone, so
     * every response body below is read with these rules.
     */
    private Gson mGson;

    private DatabaseHelper dbHelper;
    private Dao<Ville, Integer> villeDao;
    private Dao<Client, Integer> clientDao;
    private Dao<SocialInteraction, Integer> socialInteractionDao;
    private Dao<Restaurant, Integer> restaurantDao;
    private Dao<Reservation, Integer> reservationDao;
    private Dao<Review, Integer> reviewDao;
    
    /**
     * Supplies the latest last-updated date per entity class, sent as lastUpdatedDate so the
     * server can limit results to newer rows.
     */
    private DbHelper dateHelper;

    /**
     * Assigned by getCurrentVilleAsync on its background thread, or read from the database in
     * onCreate.
     */
    private Ville currentVille;
    /**
     * First Client row with IsLogged true, or null when none exists; null sends the user to the
     * login screen in getUserInteraction.
     */
    private Client client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.splash);
	context = this;
	// create gson interface
	mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class,
		new ByteArrayToBase64TypeAdapter())
		.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
	// networking layer
	networking = new Networking();
	// Instantiate the RequestQueue.
	Helper.mRequestQueue = Volley.newRequestQueue(this);
	// get the localtime date on the android device
	getYesterdayDateLong();
	// Instantiate the RequestQueue.
	Helper.mRequestQueue = Volley.newRequestQueue(this);
	// init view
	progressContainer = (LinearLayout) findViewById(R.id.progress_container);
	progressContainer.setVisibility(View.VISIBLE);

	try {
	    
	    /**
	     * Prepare you dao
	     */
	    getDbHelper();
	    // The DAO getters all read dbHelper, so getDbHelper must run first; a getter that hits
	    // SQLException logs it and leaves its field null.
	    getVilleDao();
	    getClientDao();
	    getSocialInteractionDao();
	    getRestaurantDao();
	    getReservationDao();
	    getReviewDao();
	    dateHelper = new DbHelper(this);
	    // queryForFirst gives null when no client is logged in, and the start methods below then
	    // leave out the Email extra.
	    client = clientDao.queryBuilder().where()
		    .eq("IsLogged", true).queryForFirst();
	    villes = villeDao.queryForAll();

	    // A fresh install with 0 rows, or any count below 48, triggers a download; 48 or more
	    // skips it and goes straight to the stored selection.
	    if (villes == null || villes.size() < 48) {
		if (Helper.isNetworkAvailable(this)
			|| Helper.isMobileNetworkAvailable(this))
		    new getVilleAsync().execute();
		else
		    GottoChooseCity();

	    } else {
		// Finds the city marked Selected, as saved by getCurrentVilleAsync on an earlier run.
		currentVille = villeDao.queryBuilder().where()
			.eq("Selected", true).queryForFirst();

		// With no selected city, a cell-based lookup is tried online; offline the user picks a
		// city by hand.
		if (currentVille == null) {
		    if (Helper.isNetworkAvailable(this)
			    || Helper.isMobileNetworkAvailable(this))
			getCurrentVille();
		    else
			GottoChooseCity();
		} else
		    getUserInteraction();
	    }

	    // The services start here on every branch, so they run alongside the async chain rather
	    // than after it.
	    startReservationService();
	    startCampagneService();
	    startEventService();

	} catch (Exception e) {
	    // Any exception from DAO setup or the queries is only logged, and the service starts after
	    // the failing step are skipped.
	    Log.e("", "exception", e);
	}

    }

    /**
     * The service receives a Bundle under the "bundle" key holding Email only when a client
     * exists, plus a fixed Date string.
     */
    private void startReservationService() {
	Intent i = new Intent(this, ReservationService.class);
	Bundle mbundle = new Bundle();
	if(client != null)
	    mbundle.putString("Email", client.Email);
	mbundle.putString("Date", "01/01/2015");
	i.putExtra("bundle", mbundle);
	startService(i);
    }

    /**
     * Same bundle layout as the reservation service, without the Date entry.
     */
    private void startCampagneService() {
	Intent i = new Intent(this, CampaignService.class);
	Bundle mbundle = new Bundle();
	if(client != null)
	    mbundle.putString("Email", client.Email);
	i.putExtra("bundle", mbundle);
	startService(i);
    }
    
    private void startEventService() {
	Intent i = new Intent(this, EventService.class);
	startService(i);
    }
    
    /**
     * finish() after startActivity removes the splash from the back stack, as in the other two
     * navigation helpers.
     */
    private void GottoChooseCity() {
	Intent chooseIntent = new Intent(this, ChooseCityActivity.class);
	startActivity(chooseIntent);
	finish();
    }

    private void GottoMainActivity() {
	Intent mainIntent = new Intent(this, MainLoginActivity.class);
	startActivity(mainIntent);
	finish();
    }

    private void GottoStartPage() {
    	Intent startPageActivity = new Intent(this, StartPageActivity.class);
    	startActivity(startPageActivity);
	finish();
    }

    /**
     * Downloads the full city list, upserts each row, and returns the HTTP code that onPostExecute
     * uses to pick the next step.
     */
    private class getVilleAsync extends AsyncTask<Integer, Integer, Integer> {

	private String url = "https://203.0.113.1/resto/Api/RestoApi/GetVille";

	@Override
	protected Integer doInBackground(Integer... data) {
	    try {
		String response = networking.getHttpResponseAsString(url);
		if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
		    Ville[] villesResult = mGson
			    .fromJson(response, Ville[].class);
		    for (Ville ville : villesResult)
			villeDao.createOrUpdate(ville);
		    return HttpURLConnection.HTTP_OK;
		}
	    } catch (IOException e) {
		Log.e("", "", e);
	    } catch (SQLException e) {
		Log.e("", "", e);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    // Reached on a non-200 reply or after an exception; the status line is null when no
	    // response arrived, giving -1.
	    return networking.getStatusLine() != null ? networking
		    .getStatusLine().getStatusCode() : -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
	    super.onPostExecute(result);
	    // Only 200 continues to the location lookup; every other code, including -1, opens the
	    // city chooser.
	    switch (result) {
	    case HttpURLConnection.HTTP_OK:
		Log.d("", "ville ok");
		getCurrentVille();
		break;
	    default:
		Log.e("", "something went wrong");
		GottoChooseCity();
	    }
	}
    }

    /**
     * Parameters arrive in the order cell id, LAC, MNC, MCC, matching the execute call in
     * getCurrentVille.
     */
    private class getCurrentVilleAsync extends AsyncTask<Integer, Integer, Integer> {

	private String url = "https://203.0.113.1/resto/Api/RestoApi/GetUserVille";

	@Override
	protected Integer doInBackground(Integer... data) {
	    try {
		String response = networking
			.getHttpResponseAsString(url + "?cellid=" + data[0] + "&lac=" + data[1] + "&mnc=" + data[2] + "&mcc=" + data[3]);
		if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
		    currentVille = mGson.fromJson(response, Ville.class);
		    // Gson returns null for an empty or null body, in which case nothing is saved but 200
		    // is still returned.
		    if (currentVille != null) {
			// Marking the row Selected lets the next launch find it through the Selected query in
			// onCreate.
			currentVille.Selected = true;
			villeDao.createOrUpdate(currentVille);
		    }

		    return HttpURLConnection.HTTP_OK;
		}

		return networking.getStatusLine() != null ? networking
			.getStatusLine().getStatusCode() : -1;
	    } catch (IOException e) {
		Log.e("", "", e);
	    } catch (SQLException e) {
		Log.e("", "", e);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    // Unlike the other tasks, an exception here always yields -1 instead of the last status
	    // code.
	    return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
	    super.onPostExecute(result);
	    switch (result) {
	    case HttpURLConnection.HTTP_OK:
		Log.d("", "current ville updated");
		getUserInteraction();
		break;
	    default:
		Log.e("", "no current ville detected");
		GottoChooseCity();
	    }
	}
    }

    /**
     * params[0] is the logged client's email, passed in by getUserInteraction.
     */
    private class syncUserData extends AsyncTask<String, Integer, Integer> {

	private String url = "https://203.0.113.1/resto/Api/RestoApi/GetSocialInteractionByUser";

	@Override
	protected Integer doInBackground(String... params) {
	    try {
		String response = networking
			.getHttpResponseAsString(url + "?email=" + params[0] + "&lastUpdatedDate=" + dateHelper.getMaxLastUpdatedDate(SocialInteraction.class));
		if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
		    SocialInteraction[] socialInteractions = mGson.fromJson(
			    response, SocialInteraction[].class);
		    for (SocialInteraction si : socialInteractions) {
			// The embedded restaurant is saved before the interaction that holds it.
			if (si.Restaurant != null)
			    restaurantDao.createOrUpdate(si.Restaurant);
			// Each interaction is tied to the local client object, replacing whatever client the
			// JSON carried.
			si.Client = client;
			socialInteractionDao.createOrUpdate(si);
		    }

		    return HttpURLConnection.HTTP_OK;
		}
	    } catch (IOException e) {
		Log.e("", "", e);
	    } catch (SQLException e) {
		Log.e("", "", e);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    return networking.getStatusLine() != null ? networking
		    .getStatusLine().getStatusCode() : -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
	    super.onPostExecute(result);
	    switch (result) {
	    case HttpURLConnection.HTTP_OK:
		Log.d("", "social interaction found");
		break;
	    default:
		Log.e("", "no social interaction found");
	    }
	    
	    // The review step always follows, whether or not this sync succeeded.
	    new reviewAsync().execute();
	}
    }

    private class reviewAsync extends AsyncTask<String, Integer, Integer> {

	private String url = "https://203.0.113.1/resto/Api/RestoApi/GetReviewByUser";

	@Override
	protected Integer doInBackground(String... params) {
	    try {
		// params is not used; the email comes from the client field, which getUserInteraction has
		// already checked for null.
		String response = networking
			.getHttpResponseAsString(url + "?email="
				+ client.Email + "&lastUpdatedDate="
				+ dateHelper.getMaxLastUpdatedDate(Review.class));
		if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
		    Review[] reviews = mGson.fromJson(response, Review[].class);
		    for (Review r : reviews) {
			r.Client = client;
			// A non-empty UserPicture string is converted with Helper.StrToByte into Picture; null
			// or empty leaves Picture as parsed.
			if (r.UserPicture != null
				&& r.UserPicture.length() > 0)
			    r.Picture = Helper.StrToByte(r.UserPicture);
			reviewDao.createOrUpdate(r);
		    }
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    } catch (SQLException e) {
		e.printStackTrace();
	    } catch (Exception e) {
		Log.e("", "", e);
	    }
	    // A 200 result reaches onPostExecute through the status line, since the success path has
	    // no early return.
	    return networking.getStatusLine() != null ? networking
		    .getStatusLine().getStatusCode() : -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
	    super.onPostExecute(result);
	    switch (result) {
	    case HttpURLConnection.HTTP_OK:
		Log.d("", "reviews ok");
		break;
	    default:
		Log.e("", "reviews down");
	    }
	    
	    // Reservations are fetched next regardless of the review result.
	    new reservationAsync().execute();
	}
    }

    private class reservationAsync extends
	    AsyncTask<String, Integer, Integer> {

	private String url = "https://203.0.113.1/resto/Api/RestoApi/GetMyReservation";

	@Override
	protected Integer doInBackground(String... params) {
	    try {
		// No lastUpdatedDate is sent, so the whole list is fetched and upserted on each run.
		String response = networking
			.getHttpResponseAsString(url + "?email="
				+ client.Email);
		if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
		    Reservation[] reservations = mGson.fromJson(response,
			    Reservation[].class);
		    for (Reservation r : reservations) {
			r.Client = client;
			reservationDao.createOrUpdate(r);
		    }

		} 
	    } catch (IOException e) {
		e.printStackTrace();
	    } catch (SQLException e) {
		e.printStackTrace();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return networking.getStatusLine() != null ? networking
		    .getStatusLine().getStatusCode() : -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
	    super.onPostExecute(result);
	    switch (result) {
	    case HttpURLConnection.HTTP_OK:
		Log.d("", "reservation ok");
		break;
	    default:
		Log.e("", "reservation down");
	    }
	    
	    // Last link of the chain, so the start page opens whether any sync step succeeded or not.
	    GottoStartPage();
	}
    }

    /**
     * The operator string is MCC followed by MNC; for "20801" the code gets mcc 208 and mnc 1. A
     * non-GSM cell location or an empty operator sends the user to the chooser.
     */
    private void getCurrentVille() {
	TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    String mNetworkOperator = TelephonyMgr.getNetworkOperator();

		    CellLocation _cellLocation = TelephonyMgr.getCellLocation();
		    GsmCellLocation gsmCellLocation = _cellLocation instanceof GsmCellLocation ? (GsmCellLocation) _cellLocation : null;

		    if (gsmCellLocation != null && mNetworkOperator != null
	                && mNetworkOperator.length() > 0) {
	            int CellID = gsmCellLocation.getCid();
	            int LAC = gsmCellLocation.getLac();
	            int mcc = Integer.parseInt(mNetworkOperator.substring(0, 3));
	            int mnc = Integer.parseInt(mNetworkOperator.substring(3));
			
    				// mnc is passed before mcc because the task reads data[2] as mnc and data[3]
    				// as mcc.
    				new getCurrentVilleAsync().execute(CellID, LAC, mnc, mcc);
    			}
	      
    	      else
    	              GottoChooseCity();
    }

    private void getUserInteraction() {
	if (client != null) {
	    /*
	     * checking synchronisation dates
	     */
	    int days = Helper.DaysLeft(new Date(Helper.YESTERDAY), new Date());
	    // Only Helper.isNetworkAvailable is checked here, unlike onCreate, which also accepts the
	    // mobile network.
	    if (days > 0 && Helper.isNetworkAvailable(this))
		new syncUserData().execute(client.Email);
	    
	    /*
	     * client is logged 
	     */
	    else
		GottoStartPage();
	} else
	    GottoMainActivity();
    }

    @Override
    protected void onStop() {
	super.onStop();
	// Finishing in onStop means the splash never resumes once another screen covers it.
	finish();
    }

    /**********************************************************************************************
     * PREPARE UR DAO
     **********************************************************************************************/
    private Dao<Ville, Integer> getVilleDao() {
	if (villeDao == null)
	    try {
		villeDao = dbHelper.getVilleDao();
	    } catch (SQLException e) {
		Log.e("", "", e);
	    }
	return villeDao;
    }

    private Dao<Client, Integer> getClientDao() {
	if (clientDao == null)
	    try {
		clientDao = dbHelper.getClientDao();
	    } catch (SQLException e) {
		Log.e("", "", e);
	    }
	return clientDao;
    }

    private Dao<SocialInteraction, Integer> getSocialInteractionDao() {
	if (socialInteractionDao == null)
	    try {
		socialInteractionDao = dbHelper.getSocialInteractionDao();
	    } catch (SQLException e) {
		Log.e("", "", e);
	    }
	return socialInteractionDao;
    }

    private Dao<Restaurant, Integer> getRestaurantDao() {
	if (restaurantDao == null)
	    try {
		restaurantDao = dbHelper.getRestaurantDao();
	    } catch (SQLException e) {
		Log.e("", "", e);
	    }
	return restaurantDao;
    }

    private Dao<Review, Integer> getReviewDao() {
	if (reviewDao == null)
	    try {
		reviewDao = dbHelper.getReviewDao();
	    } catch (SQLException e) {
		Log.e("", "", e);
	    }
	return reviewDao;
    }

    private Dao<Reservation, Integer> getReservationDao() {

	if (reservationDao == null)
	    try {
		reservationDao = dbHelper.getReservationDao();
	    } catch (SQLException e) {
		e.printStackTrace();
	    }

	return reservationDao;
    }

    /**
     * Obtained once and cached; each DAO getter calls into this helper.
     */
    private DatabaseHelper getDbHelper() {
	if (dbHelper == null)
	    dbHelper = OpenHelperManager.getHelper(context,
		    DatabaseHelper.class);
	return dbHelper;
    }

    /**
     * Stores the first-launch time once under "yesterday" and never overwrites it, then copies it
     * into Helper.YESTERDAY for getUserInteraction.
     */
    private void getYesterdayDateLong() {
	try {
	    SharedPreferences currentState = context.getSharedPreferences(
		    "com.brirovio.apps.foodz", Context.MODE_PRIVATE);

	    if (!currentState.contains("yesterday")) {
		currentState.edit()
			.putLong("yesterday", new Date().getTime()).apply();

	    }

	    // apply updates the in-memory preferences at once, so the value written just above is read
	    // back here on the first launch too.
	    Helper.YESTERDAY = currentState.getLong("yesterday", 0);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
