/*
 * Polls a server on a background thread for pending campaigns addressed to a user email, stores
 * them in the local database and posts a notification when new ones are inserted. onStartCommand
 * records the email from the start intent's "bundle" extra and starts the polling thread at most
 * once per service instance. Each pass loads the logged-in Client and its Config, derives the
 * sleep interval, then, if a network is up, runs onPreExecute, doInBackground and onPostExecute in
 * that order. Those three share the numberOfUpdates counter. onDestroy interrupts the thread,
 * which ends the loop.
 */
package com.brirovio.apps.foodz.services;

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
import com.brirovio.apps.foodz.CampaignActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Campaign;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import org.apache.http.HttpStatus;

public class CampaignService extends Service {
	/**
	 * Static, so it outlives a service instance; set from the start intent, otherwise filled from
	 * the logged-in client's email, and passed to doInBackground on every pass.
	 */
	private static String userEmail;
	public static final int NOTIFICATION_ID = 2;
	/**
	 * Default wait between passes in milliseconds: 1000 * 60 * 15 = 900000, used whenever the
	 * config gives no positive interval.
	 */
	public static final int SLEEP_TIME = 1000 * 60 * 15; // 15 min
	private DatabaseHelper dbHelper;
	private Dao<Client, Integer> clientDao;
	private Dao<Config, Integer> configDao;
	private Dao<Campaign, Integer> campaignDao;
	private Config config;
	private Client client;
	private Networking networking;
	private String mUrl;
	private NotificationCompat.Builder builder;
	private Gson mGson;
	private Context context;
	/**
	 * Count of campaigns newly inserted during the current pass; reset by onPreExecute,
	 * incremented by doInBackground, read by onPostExecute.
	 */
	private int numberOfUpdates;
	/**
	 * Holds the configured interval in minutes, then the same value converted to milliseconds just
	 * before it is passed to Thread.sleep.
	 */
	private int timeToCheck;
	// the polling thread: one per service, stopped when the service is destroyed
	private Thread t;
	/**
	 * The single %s receives the user email through String.format in doInBackground.
	 */
	private String url = "https://203.0.113.10/resto/Api/RestoApi/GetPendingCompagnes?email=%s";

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d("", "campaign onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("", "campaign service created");
		try {
			// Looper.prepare throws if the thread already has a looper, so it is called only when
			// the current thread lacks one.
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
		Log.d("", "start command");
		// getting user email
		if (intent != null) {
			Bundle income = intent.getBundleExtra("bundle");
			if (income != null) {
				String timeToCheckStr = income.getString("TIME") != null ? income
						.getString("TIME") : "10";
				Log.d("", "check interval : " + timeToCheckStr + " min");
				// A missing Email becomes an empty string, which the polling loop later replaces
				// with the logged-in client's email.
				userEmail = income.getString("Email") != null ? income
						.getString("Email") : "";
			}

		}

		// Only one polling thread per instance; later start commands just update userEmail above
		// and return.
		if (t != null)
			return START_STICKY;
		mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class,
				new ByteArrayToBase64TypeAdapter())
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		networking = new Networking();
		context = this;
		try {
			t = new Thread(new Runnable() {
				@Override
				public void run() {
					int x = 0;
					while (true) {
						try {
							// start from the configured minutes on every pass
							timeToCheck = 0;
							// Once found, the client and its config are kept for the life of the
							// thread and are not queried again.
							if (client == null) {
								client = getClientDao().queryBuilder().where()
										.eq("IsLogged", true).queryForFirst();
							}
							if (client != null) {
								if (config == null) {
									config = getConfigDao().queryBuilder()
											.where()
											.eq("Client_id", client.ID)
											.queryForFirst();
								}
								// A missing config throws NullPointerException here; it is caught
								// and the interval falls back to the default.
								try {
									timeToCheck = config.IntervalCampaign;
								} catch (Exception ex) {
									Log.e("", "", ex);
									timeToCheck = 0;
								}

								if (userEmail == null || userEmail.isEmpty()) {
									userEmail = client.Email;
								}
							}
							// Example: IntervalCampaign 10 gives 1000 * 60 * 10 = 600000 ms; 0 or
							// a negative value gives 900000 ms.
							if (timeToCheck <= 0) {
								timeToCheck = SLEEP_TIME;
							} else {
								timeToCheck = 1000 * 60 * timeToCheck; // minutes to milliseconds
							}
							Log.d("", "check  " + new Date().toString());
						} catch (SQLException e) {
							Log.e("", "error service : " + e.getMessage());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						synchronized (this) {

							try {
								if (Helper.isNetworkAvailable(context) || Helper
										.isMobileNetworkAvailable(context)) {
									// All three steps run on this polling thread, not the main
									// thread; the counter reset must come before the fetch,
									// because the notification text reads it afterwards.
									onPreExecute();
									onPostExecute(doInBackground(userEmail));
								} else {
									Log.e("", "no network in campaign service");
								}
								// The sleep also runs when offline, so every pass waits. The
								// interrupt from onDestroy raises InterruptedException here, and
								// the return ends the thread.
								Thread.sleep(timeToCheck);
							} catch (InterruptedException e) {
								return;
							} catch (Exception e) {
								Log.e("", "error service  ", e);
							}
						}
						Log.i("", "Service running " + x++);
					}
				}
			});
			t.start();
		} catch (Exception e) {
			Log.e("", "campaign service exception", e);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The interrupt stops the polling loop through the InterruptedException caught around
		// Thread.sleep.
		if (t != null)
			t.interrupt();
		super.onDestroy();
	}

	protected void onPreExecute() {
		numberOfUpdates = 0;
	};

	/**
	 * Returns -2 when no argument is given. Otherwise it returns the HTTP status of the last
	 * request, or -1 when networking holds no status line. Exceptions are printed and still fall
	 * through to that status.
	 */
	protected Integer doInBackground(String... params) {
		try {
			if (params != null && params.length > 0) {
				mUrl = String.format(url, (params[0]));
				Log.d("", mUrl);
				String response = networking.getHttpResponseAsString(mUrl);
				if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Campaign[] campaigns = mGson.fromJson(response,
							Campaign[].class);
					for (Campaign campaign : campaigns) {
						// The campaign's restaurant is stored before the campaign itself. Only
						// inserts count toward numberOfUpdates; rows that already existed and were
						// updated do not.
						if (campaign.Restaurant != null)
							getDbHelper().getRestaurantDao().createOrUpdate(campaign.Restaurant);
						Dao.CreateOrUpdateStatus status = getCampaignDao()
								.createOrUpdate(campaign);
						if (status.isCreated()) {
							numberOfUpdates++;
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

		// A parse or database failure after a 200 response still returns 200, so onPostExecute
		// reports the campaigns counted before the failure.
		int status = -1;
		if (networking.getStatusLine() != null) {
			status = networking.getStatusLine().getStatusCode();
		}
		return status;
	}

	protected void onPostExecute(Integer result) {
		if (result != null) {
			// Only a 200 can lead to a notification; -2 and every other value, including -1, are
			// just logged.
			switch (result) {
			case HttpStatus.SC_OK:
				if (numberOfUpdates > 0) {
					// The count and a closing parenthesis are appended to the string resource; for
					// example, three new campaigns append "3)".
					sendNotification(getString(R.string.notification_campaign)
							+ numberOfUpdates + ")");
				}
				break;
			case -2:
				Log.e("", "campaign service no arguments: email missing");
				break;
			default:
				Log.e("", "network issue");
				break;
			}
		}
	}

	private void sendNotification(String msg) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationReceiverIntent = new Intent(context,
				CampaignActivity.class);
		// Builds the back stack from CampaignActivity's declared parent. FLAG_UPDATE_CURRENT with
		// request code 0 reuses any existing PendingIntent and updates its extras.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		stackBuilder.addParentStack(CampaignActivity.class);
		stackBuilder.addNextIntent(notificationReceiverIntent);

		PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setAutoCancel(true).setSmallIcon(R.drawable.notif_icon)
				.setContentTitle(getString(R.string.campaign))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg + "");
		mBuilder.setContentIntent(contentIntent);
		// Fixed ID 2, so each new campaign notification replaces the previous one instead of
		// stacking.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Returns the field when it is set; otherwise it fetches a helper from OpenHelperManager
	 * without storing it in the field.
	 */
	private DatabaseHelper getDbHelper() {
		return dbHelper == null ? OpenHelperManager.getHelper(this,
				DatabaseHelper.class) : dbHelper;
	}

	/**
	 * Each DAO getter assigns the field inside the ternary, so the DAO is looked up once and then
	 * reused.
	 */
	private Dao<Client, Integer> getClientDao() throws SQLException {
		return clientDao == null ? clientDao = (getDbHelper()).getClientDao()
				: clientDao;
	}

	private Dao<Config, Integer> getConfigDao() throws SQLException {
		return configDao == null ? configDao = (getDbHelper()).getConfigDao()
				: configDao;
	}

	private Dao<Campaign, Integer> getCampaignDao() throws SQLException {
		return campaignDao == null ? campaignDao = getDbHelper()
				.getCampaignDao() : campaignDao;
	}
}
