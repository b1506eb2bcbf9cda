/*
 * Shows featured restaurants, filtered by one of four server flags chosen through the "Type"
 * extra. onCreate applies the logged user's language from RestoDB, reads the Ville name and type,
 * then builds the UI and data. initData loads the stored restaurants as an offline fallback and
 * maps type to the flag array. When online it runs getTopRestoAsync, which fetches the list and
 * also saves each entry to the ORMLite store. Tapping the retry text calls refresh, which sends
 * the same flag array again.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovio.apps.foodz.adapters.TopRestaurantAdapter;
import com.brirovio.apps.foodz.data.Restaurant;
import com.brirovio.apps.foodz.data.User;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;

public class TopRestaurantActivity extends Activity {
	
	/**
	 * Read from "RegionOrVille_name"; it is only shown in the subtitle and is not sent to the
	 * server.
	 */
	private String villeName;
	private int type = 0;
	private LinearLayout progressContainer;
	private LinearLayout noDataContainer;
	private LinearLayout sortButton;
	private TextView noDataText;
	private LinearLayout filtersButton;
	private ListView list;
	private TopRestaurantAdapter adapter;
	private String[] query;
	private Context context;
	private RestoDB db;
	private ArrayList<Restaurant> result;
	
	private TextView headerText,headerSubtitle;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Language set
		db = new RestoDB(this);
		// The user's language 0 selects French and any other value English. Any exception in this
		// block is only logged, and the locale is left as it was.
		try{
			db.open();
			User user = db.getLoggedUser();
			if(user.language == 0){
				Helper.setLocale("fr", this.getBaseContext());
			}else{
				Helper.setLocale("en-us", this.getBaseContext());
			}
			db.close();
		}catch(Exception e){
			Log.e("", "", e);
		}
		setContentView(R.layout.recommendations_layout);
		context = this;
		Intent i = getIntent();
		if(i != null){
			
			// With no bundle, the name is empty and type is 0, so no flag is set.
			villeName = i.getBundleExtra("bundle")!=null ? i.getBundleExtra("bundle").getString("RegionOrVille_name"):"";
			type = i.getBundleExtra("bundle")!=null ? i.getBundleExtra("bundle").getInt("Type"):0;
		}
		initUi();
		initData();
	}
	
	private void initUi(){
		View btnSlide=findViewById(R.id.btn_slide);
		btnSlide.setVisibility(View.GONE);		
		progressContainer = (LinearLayout)findViewById(R.id.progress_container);
		noDataContainer = (LinearLayout)findViewById(R.id.event_no_data_container);
		noDataText = (TextView)findViewById(R.id.event_retry);
		noDataText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});	
		headerText=(TextView)findViewById(R.id.header_text);
		headerSubtitle=(TextView)findViewById(R.id.header_subtitle);
		// A fixed English literal, not a string resource, so it does not follow the locale.
		headerText.setText("Featured Restaurants");
		list = (ListView)findViewById(R.id.list);
	}
	 private void initData(){
		 // A name "X" shows as "in X"; an empty name leaves the subtitle untouched.
		 if(villeName!=null && !villeName.isEmpty()){
			 headerText.setVisibility(View.VISIBLE);
			 headerSubtitle.setText("in "+villeName);
		 }
		// This connection stays open after initData and is closed in goBack.
		db = new RestoDB(this);
		try {
			db.open();
			// If opening or reading fails, result stays null and the offline branch shows the
			// no-data panel.
			result =db.getRestaurants();
		} catch (SQLException e1) {
			Log.e(getPackageName(), e1.getMessage());
		}
		// Types 1 to 4 each set exactly one of the four flags true, in the order sent below;
		// type 3 gives IsFridayBrunches=true. The query is set offline too, for refresh.
		switch(type){
			case 1:
				query = new String[]{"true","false","false","false"};
				break;
			case 2:
				query = new String[]{"false","true","false","false"};
				break;
			case 3:
				query = new String[]{"false","false","true","false"};
				break;
			case 4:
				query = new String[]{"false","false","false","true"};
				break;
			default:
				query = new String[]{"false","false","false","false"};
				break;
		}
		// When online, the stored list is not shown; the screen waits for the download. This check
		// accepts only Helper.isNetworkAvailable, while refresh also accepts a mobile network.
		if(Helper.isNetworkAvailable(this)){
			try{
				new getTopRestoAsync().execute(query);
			}catch(Exception e){
				Log.e("", e.getMessage(), e);
			}
		}else if(result!=null && result.size()>0){
			// load data from local store
			adapter = new TopRestaurantAdapter(this, R.layout.top_restaurants_snippet, result);
			list.setAdapter(adapter);
			list.setVisibility(View.VISIBLE);
			noDataContainer.setVisibility(View.GONE);
		}else{
			list.setVisibility(View.GONE);
			noDataContainer.setVisibility(View.VISIBLE);
		}
	}
	
	private void refresh(){
		try{
			if(Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)){
				new getTopRestoAsync().execute(query);
			}else{
				Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			Toast.makeText(context, "an error occurred " + getClass(), Toast.LENGTH_SHORT).show();
			Log.e("", "exception", e);
		}
	}
	/**
	 * Closes the database opened in initData before leaving; a close failure is only logged.
	 */
	public void goBack(View v){
		try{
			db.close();
		}catch(Exception e){
			Log.e(getPackageName(),e.getMessage(),e);
		}
		onBackPressed();
	}
	public void showFilters(View v){
		
	}
	
	@Override
	protected void onStart() {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onStart();
	}
	/**
	 * Takes the four flag strings and returns the converted restaurants, or null on any failure.
	 */
	private class getTopRestoAsync extends AsyncTask<String, Integer, ArrayList<Restaurant>>{

		@Override
		protected void onPreExecute() {
			Log.i(context.getPackageName(), "server start call - featured");
			progressContainer.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		protected ArrayList<Restaurant> doInBackground(String... params) {
			HttpParams myParams = new BasicHttpParams();
			HttpClient httpclient = new DefaultHttpClient(myParams);
			HttpContext localContext = new BasicHttpContext();

			// The flags go out in a fixed order. Type 2 gives
			// "IsTopRestaurant=false&IsFoodieLeaderboard=true&IsFridayBrunches=false&IsFourFiveStarHotel=false".
			String filter = "IsTopRestaurant=" + params[0] + "&IsFoodieLeaderboard="
					+ params[1] + "&IsFridayBrunches=" + params[2] + "&IsFourFiveStarHotel="
					+ params[3];
			
			String WebserviceUrl = "https://203.0.113.10/resto/Api/RestoApi/GetFeaturedRestaurant?"+filter;
			Log.i(context.getPackageName(), ""+WebserviceUrl);
			HttpGet request = new HttpGet(Helper.ServerUrl(WebserviceUrl));
			String result = null;
			try{
			HttpResponse response = httpclient.execute(request, localContext);

			// Any other status leaves result null, so the task returns null.
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
				HttpEntity responseEntity = response.getEntity();
				result = Helper.getASCIIContentFromEntity(responseEntity);
			}
			}catch(ClientProtocolException e){
				e.printStackTrace();
				Log.e(context.getPackageName(),
						"ClientProtocolException in callWebService(). "+ e.getMessage());
			} catch (Exception e){
				Log.e(context.getPackageName(),
						"unknown exception - get resto from server /GetFeaturedRestaurant");
			}
			if(result != null){
				if (!result.isEmpty()){
					JSONArray restoInfos = null;
					try {
						// The same JSON is parsed twice: by org.json for the list shown here, and
						// by Gson for the ORMLite model rows.
						restoInfos = new JSONArray(result);
						ArrayList<Restaurant> featured = Helper.FormulateTheData(restoInfos, db, false);
						// The detail screen reads restaurants by server id from the ORMLite store, as
						// the other lists leave them there.
						Dao<com.brirovio.apps.foodz.model.Restaurant, Integer> restaurantDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getRestaurantDao();
						for (com.brirovio.apps.foodz.model.Restaurant r : new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
								.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(result, com.brirovio.apps.foodz.model.Restaurant[].class))
							restaurantDao.createOrUpdate(r);
						// The list is returned only after every row is stored; a SQLException
						// while storing discards it and the task returns null.
						return featured;
					} catch (SQLException e) {
						Log.e(context.getPackageName(), e.getMessage(), e);
					} catch (JSONException e) {
						Log.i(context.getPackageName(), e.getMessage());
					} catch (MalformedURLException e) {
						Log.i(context.getPackageName(), e.getMessage());
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(ArrayList<Restaurant> result) {
			// Null leaves the list and no-data panel as they were. An empty array shows a toast
			// and the no-data panel.
			if(result!=null){
				Log.i(context.getPackageName(), "server response " + result.size());
				if (result.size() > 0){
					adapter = new TopRestaurantAdapter(context, R.layout.top_restaurants_snippet, result);
					list.setAdapter(adapter);
					list.setVisibility(View.VISIBLE);
					noDataContainer.setVisibility(View.GONE);
				}else{
					Toast.makeText(context, "no data", Toast.LENGTH_LONG).show();
					list.setVisibility(View.GONE);
					noDataContainer.setVisibility(View.VISIBLE);
				}
			}else{
				Log.i(context.getPackageName(), "no restaurant found");
			}
			// Runs on every path, so the progress view never stays visible after the task.
			progressContainer.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
		
	}
    

}
