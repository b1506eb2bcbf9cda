/*
 * Polls a server on a background thread for events in the currently selected city. It downloads
 * each event's image, upserts events and their restaurants into the local database, and notifies
 * when any event was inserted. onStartCommand starts the polling thread at most once and ignores
 * the intent's contents. Each pass re-reads the selected Ville and the first Config row to set the
 * sleep interval. When a network and a city are available, it then runs onPreExecute,
 * doInBackground and onPostExecute, which share the eventAdded and eventUpdated counters.
 * onDestroy interrupts the thread to end the loop.
 */
package com.brirovio.apps.foodz.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.ListRestaurantActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.StartPageActivity;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.Event;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.apache.http.HttpStatus;

public class EventService extends Service {
	/**
	 * Differs from the campaign service's ID 2, so event and campaign notifications do not replace
	 * each other.
	 */
	public static final int NOTIFICATION_ID = 36555;
	public static final int SLEEP_TIME = 1000 * 60 * 15; // 15 min
	private DatabaseHelper dbHelper;
	private Dao<Client, Integer> clientDao;
	private Dao<Config, Integer> configDao;
	private Dao<Event, Integer> eventDao;
	private Config config;
	private Client client;
	private Networking networking;
	private String mUrl;
	private Gson mGson;
	private Context context;
	/**
	 * Per-pass counters of updated and inserted events, reset by onPreExecute; only inserts lead
	 * to a notification.
	 */
	private int eventUpdated;
	private int eventAdded;
	private int timeToCheck;
	// the polling thread: one per service, stopped when the service is destroyed
	private Thread t;
	private Dao<Ville, Integer> villeDao;
	/**
	 * Selected city, re-read on every pass; sendNotification also uses it to put the city name
	 * into the opened screen's extras.
	 */
	private Ville ville;
	/**
	 * The %s receives the city name with spaces turned into %20, for example "New York" becomes
	 * "New%20York"; the page is always 0.
	 */
	public String url = "https://203.0.113.10/resto/Api/RestoApi/GetEvents?ville=%s&isVille=true&page=0";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(getPackageName(), "event start command");
		// Only one polling thread per instance; the intent is not read, so repeated start commands
		// change nothing.
		if (t != null)
			return START_STICKY;
		context = this;
		mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class,
				new ByteArrayToBase64TypeAdapter())
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		networking = new Networking();
		try {
			t = new Thread(new Runnable() {
				@Override
				public void run() {
					int x = 0;
					while (true) {
						try {
							// Re-queried on every pass, so a change of selected city or interval
							// takes effect from the next pass. The config is simply the table's
							// first row, with no client filter.
							ville = getVilleDao().queryBuilder().where()
									.eq("Selected", true).queryForFirst();
							config = getConfigDao().queryBuilder()
									.queryForFirst();
							// A null config throws NullPointerException here; it is caught and the
							// interval falls back to the default.
							try {
								timeToCheck = config.IntervalEvent;
							} catch (Exception ex) {
								Log.e("", "", ex);
								timeToCheck = 0;
							}

							// Example: IntervalEvent 30 gives 1000 * 60 * 30 = 1800000 ms; 0 or a
							// negative value gives SLEEP_TIME, 900000 ms.
							if (timeToCheck > 0) {
								timeToCheck = 1000 * 60 * timeToCheck; // minutes to milliseconds
							} else {
								timeToCheck = EventService.SLEEP_TIME;
							}
						} catch (SQLException e) {
							Log.e(getPackageName(),
									"event error service : " + e.getMessage());
						}
						synchronized (this) {

							try {
								if (Helper.isNetworkAvailable(context)
										|| Helper.isMobileNetworkAvailable(context)) {
									// Without a selected city nothing is fetched, but the pass
									// still sleeps below.
									if (ville != null) {
										onPreExecute();
										onPostExecute(doInBackground(ville.Name));
									} else {
										Log.e("", "no current ville: event service");
									}
								} else {
									Log.e("", "event service no network detected");
								}

								// Sleeps whether or not a fetch ran. The interrupt from onDestroy
								// raises InterruptedException here, and the return ends the
								// thread.
								Thread.sleep(timeToCheck);
							} catch (InterruptedException e) {
								return;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Log.i("", "event service running " + x++);
					}
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The interrupt stops the loop through the InterruptedException caught around
		// Thread.sleep.
		if (t != null)
			t.interrupt();
		super.onDestroy();
	}

	protected void onPreExecute() {
		eventUpdated = 0;
		eventAdded = 0;
	};

	/**
	 * Returns -2 when no argument is given. Otherwise it returns the HTTP status of the last
	 * request, or -1 when networking holds no status line. Exceptions are printed and still fall
	 * through to that status.
	 */
	protected Integer doInBackground(String... params) {
		try {
			if (params != null && params.length > 0) {
				// Only spaces are encoded; any other character of the city name goes into the URL
				// as it is.
				mUrl = String.format(url, params[0].replace(" ", "%20"));
				Log.d("", mUrl);
				String response = networking.getHttpResponseAsString(mUrl);
				if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The response is a JSON object whose "Events" field holds the array; it is
					// read back as JSON text and then parsed by Gson into Event objects.
					JSONObject json = new JSONObject(response);
					String result = json.getString("Events");
					Event[] events = mGson.fromJson(result, Event[].class);
					for (Event event : events) {
						// An image download failure is printed and skipped, so the event is still
						// saved, just without imageByte.
						if (event.ImageStr != null && event.ImageStr.length() > 0) {
							try {
								event.imageByte = Helper.DownloadImage(event.ImageStr).toByteArray();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// The event's restaurant is stored first, then the event; createOrUpdate
						// reports whether the row was inserted or updated.
						if (event.Restaurant != null)
							getDbHelper().getRestaurantDao().createOrUpdate(event.Restaurant);
						Dao.CreateOrUpdateStatus status = getEventDao()
								.createOrUpdate(event);
						if (status.isCreated()) {
							eventAdded++;
						} else {
							eventUpdated++;
						}
					}
				}

			} else {
				return -2;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A failure after a 200 response still returns 200, so counts from events processed before
		// the failure are reported.
		int status = -1;
		if (networking.getStatusLine() != null) {
			status = networking.getStatusLine().getStatusCode();
		}
		return status;
	}

	protected void onPostExecute(Integer result) {
		// Logs both counters on every pass, including passes where the fetch failed.
		Log.e("", "add " + eventAdded + " update " + eventUpdated);
		if (result != null) {
			switch (result) {
			case HttpStatus.SC_OK:
				try {
					// Only newly inserted events notify; a pass that only updated existing events
					// stays silent.
					if (eventAdded > 0) {
						sendNotification(getString(R.string.event_notification_message));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case -2:
				Log.e("", "missing arguments: ville name");
				break;
			// Non-200 statuses and -1 are ignored here without logging.
			default:
				break;
			}
		}
	}

	private void sendNotification(String msg) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationReceiverIntent = new Intent(context,
				ListRestaurantActivity.class);
		// Extras for ListRestaurantActivity under the key "bundle": choice 3, the city name when a
		// city is selected, and location type "is_ville".
		Bundle bundle = new Bundle();
		bundle.putInt("choice", 3);
		if (ville != null) {
			bundle.putString("RegionOrVille_name", ville.Name);
		}
		bundle.putString("location_type", "is_ville");
		notificationReceiverIntent.putExtra("bundle", bundle);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// The back stack uses StartPageActivity's declared parents, then the restaurant list
		// intent on top.
		stackBuilder.addParentStack(StartPageActivity.class);
		stackBuilder.addNextIntent(notificationReceiverIntent);
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setAutoCancel(true).setSmallIcon(R.drawable.notif_icon)
				.setContentTitle("Events")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg + "");
		mBuilder.setContentIntent(contentIntent);
		Notification noti = mBuilder.build();

		// Fixed ID, so a newer event notification replaces an earlier one.
		mNotificationManager.notify(NOTIFICATION_ID, noti);
	}

	/**
	 * Returns the field when it is set; otherwise it fetches a helper from OpenHelperManager
	 * without storing it in the field.
	 */
	private DatabaseHelper getDbHelper() {
		return dbHelper == null ? OpenHelperManager.getHelper(this,
				DatabaseHelper.class) : dbHelper;
	}

	private Dao<Client, Integer> getClientDao() throws SQLException {
		return clientDao == null ? clientDao = (getDbHelper()).getClientDao()
				: clientDao;
	}

	private Dao<Config, Integer> getConfigDao() throws SQLException {
		return configDao == null ? configDao = (getDbHelper()).getConfigDao()
				: configDao;
	}

	/**
	 * Like the other DAO getters, it looks the DAO up once, assigns it inside the ternary and
	 * reuses it afterwards.
	 */
	private Dao<Ville, Integer> getVilleDao() throws SQLException {
		return villeDao == null ? villeDao = (getDbHelper())
				.getVilleDao() : villeDao;
	}

	private Dao<Event, Integer> getEventDao() throws SQLException {
		return eventDao == null ? eventDao = getDbHelper()
				.getEventDao() : eventDao;
	}
}
