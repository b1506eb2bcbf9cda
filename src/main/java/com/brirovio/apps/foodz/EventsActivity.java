/*
 * Lists the events currently running for a city or, when a restaurant id is passed in, for one
 * restaurant. onCreate applies the logged-in client's language and reads the city name and
 * restaurant id from the incoming bundle. With a network connection and no restaurant id,
 * getEventAsync downloads the city's events, stores them locally and hands them to the adapter. In
 * every other case initList reads the stored events instead, so restaurant mode always uses the
 * local table. The events field is shared between both paths and the adapter.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.adapters.ListEventAdapter;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Event;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.http.HttpStatus;

public class EventsActivity extends Activity {
	
	private LinearLayout progressContainer;
	private TextView headerText;
	private TextView headerSubtitle;

	private ListView eventList;
	private ListEventAdapter eventAdapter;
	
	private LinearLayout sortButton;
	private LinearLayout filtersButton;

	private LinearLayout eventNoDataContainer;
	private TextView eventNoDataTxt;

	/**
	 * Zero when the bundle or key is missing, because Bundle.getInt defaults to 0; any value above
	 * 0 switches the screen to restaurant mode.
	 */
	private int  idRestaurant;
	private String villeName;
	
	private Context context;
	
	private DatabaseHelper dbHelper;
	private Dao<Event, Integer> eventDao;
	private Dao<Client, Integer> clientDao;
	
	private Networking networking;
	private Gson mGson;
	/**
	 * Null until initList or a getEventAsync task assigns it; the task's constructor replaces it
	 * with a fresh empty list.
	 */
	private List<Event> events;
	private RestoDB db;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			// Byte arrays in the JSON are read as Base64 text, and dates carry no zone part, so
			// they are parsed in the device's default time zone.
			mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
			networking = new Networking();
			
			// getDbHelper must run before the DAO getters, because they read dbHelper directly.
			getDbHelper();
			getEventDao();
			getClientDao();
			Client client = clientDao.queryBuilder().where().eq("IsLogged", true).queryForFirst();
			if(client != null) {
				if(client.Language == 0)
					Helper.setLocale("fr", getBaseContext());
				else 
					Helper.setLocale("en-us", getBaseContext());
			}
		} catch (Exception e) {
			Log.e("", "", e);
		}
		
		setContentView(R.layout.recommendations_layout);

		Intent incoming = getIntent();
		if (incoming != null) {
			Bundle bundle = incoming.getBundleExtra("bundle");
			if (bundle != null) {
				villeName = bundle.getString("RegionOrVille_name");
				idRestaurant = bundle.getInt("resto_id");
			}
		}
		
		context = this;
		initUi();
		initAdapter();
		// Offline means both checks fail; then only stored events can be shown.
		if (!Helper.isNetworkAvailable(this) && !Helper.isMobileNetworkAvailable(this)) {
			initList();
		} else {
			// With a connection, a city fetches fresh data, while a restaurant id still uses the
			// local table.
			if (idRestaurant <= 0) {
				new getEventAsync().execute(villeName);
			} else {
				initList();
			}
		}
		
	}

	private DatabaseHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this,DatabaseHelper.class);
		}
		return dbHelper;
	}
	
	private Dao<Client, Integer> getClientDao() throws SQLException {
		if (clientDao == null) {
			clientDao = dbHelper.getClientDao();
		}
		return clientDao;
	}
	
	private Dao<Event, Integer> getEventDao() throws SQLException {
		if (eventDao == null) {
			eventDao = dbHelper.getEventDao();
		}
		return eventDao;
	}

	private void initAdapter() {
		// events is still null at this point, and rows arrive later through setData; the last
		// argument tells the adapter whether it lists one restaurant's events.
		eventAdapter = new ListEventAdapter(this, R.layout.event_item_layout, events, idRestaurant > 0);
		eventList.setAdapter(eventAdapter);
	}
	
	private void initList() {
		try {
			QueryBuilder<Event, Integer> eventQueryBuilder = eventDao.queryBuilder();
			Calendar calendar = Calendar.getInstance();
			// Selects active events for the city or restaurant that run today: weekly events whose
			// WeekDay matches today, or non-weekly ones (IsWeekly false or null) whose DateStart
			// to DateEnd range contains now. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday,
			// so subtracting 1 gives 0 to 6; on a Wednesday (4) it matches WeekDay 3.
			Where<Event, Integer> where = eventQueryBuilder.where();
			where.and(
					idRestaurant <= 0 ? where.eq(Event.VILLE_NAME, villeName) : where.eq("RestaurantId", idRestaurant), 
					where.eq("IsActive", true), 
					where.or(
							where.and(
									where.isNotNull("IsWeekly"), 
									where.eq("IsWeekly", true),
									where.eq("WeekDay", calendar.get(Calendar.DAY_OF_WEEK) - 1)),
							where.and(
									where.or(
											where.isNull("IsWeekly"), 
											where.eq("IsWeekly", false)
									), 
									where.and(
											where.le("DateStart", new Date()), 
											where.ge("DateEnd", new Date())
									)
							)
					));
			events = where.query();
			eventAdapter.setData(events);
			eventAdapter.notifyDataSetChanged();
			// An empty result shows the no-data panel with the no-internet toast, even in
			// restaurant mode with a connection; the list view's visibility is left unchanged.
			if ( events != null && events.size() > 0) {
				eventList.setVisibility(View.VISIBLE);
				eventNoDataContainer.setVisibility(View.GONE);
			} else {
				Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
				eventNoDataContainer.setVisibility(View.VISIBLE);
			}
			// Hides the progress indicator for both outcomes, inside the try.
			progressContainer.setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

	private void initUi() {
		findViewById(R.id.btn_slide).setVisibility(View.GONE);
		
		progressContainer = (LinearLayout) findViewById(R.id.progress_container);
		
		headerText = (TextView) findViewById(R.id.header_text);
		headerSubtitle = (TextView) findViewById(R.id.header_subtitle);
		headerText.setText(getString(R.string.current_events));
		
		eventList = (ListView) findViewById(R.id.list);
		
		eventNoDataContainer = (LinearLayout) findViewById(R.id.event_no_data_container);
		eventNoDataTxt = (TextView) findViewById(R.id.event_retry);
		eventNoDataTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry fetches again only in city mode and only when isNetworkAvailable is true;
				// in restaurant mode a tap with a connection does nothing.
				if (Helper.isNetworkAvailable(context)) {
					if (idRestaurant <= 0) {
						new getEventAsync().execute(villeName);
					}
				} else {
					Toast.makeText(context, getString(R.string.no_internet_found), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public void goBack(View b) {
		onBackPressed();
	}
	
	/**
	 * Each instance runs once, as AsyncTask requires, so its url field is appended to only once.
	 */
	private class getEventAsync extends AsyncTask<String, Integer, Integer> {
		
		private String url = "https://203.0.113.10/resto/Api/RestoApi/GetEvents";
		
		public getEventAsync() {
			// Runs on the UI thread when the task is built, so the shared events list is emptied
			// before the background work fills it.
			events = new ArrayList<Event>();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Only spaces are escaped, so the city "Le Mans" becomes ville=Le%20Mans and other
				// characters go as they are; only the first page is requested.
				url += "?ville=" + params[0].replace(" ", "%20") + "&page=0";
				String evtTxt = networking.getHttpResponseAsString(url);
				// A non-200 status skips parsing and leaves events empty.
				if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					JSONObject holder = new JSONObject(evtTxt);
					// The Events member is taken as text and parsed a second time by Gson into an
					// Event array.
					String eList = holder.getString("Events");
					Event[] tmp = mGson.fromJson(eList, Event[].class);
					for (Event itm : tmp) {
						// Saves the restaurant row before its event, and createOrUpdate updates
						// rows with a matching id instead of adding them again.
						if (itm.Restaurant != null)
							dbHelper.getRestaurantDao().createOrUpdate(itm.Restaurant);
						eventDao.createOrUpdate(itm);
						events.add(itm);
					}
				}
			} catch (IOException e) {
				Log.e("", "", e);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				Log.e("", "", e);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns -1 when the networking object has no status line; onPostExecute treats that
			// like any other non-200 code.
			return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only a 200 changes the list; any other code, including -1, leaves the list and the
			// no-data panel as they were and only hides the progress indicator.
			switch (result) {
				case HttpStatus.SC_OK:
					if (events != null && events.size() > 0) {
						eventAdapter.setData(events);
						eventAdapter.notifyDataSetChanged();
						eventList.setVisibility(View.VISIBLE);
						eventNoDataContainer.setVisibility(View.GONE);
					} else {
						Toast.makeText(context, getString(R.string.no_event_found), Toast.LENGTH_SHORT).show();
						eventNoDataContainer.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
			progressContainer.setVisibility(View.GONE);
		}
		
	}
	
}
