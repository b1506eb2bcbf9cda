/*
 * Runs a background polling loop as a started Android service that reports reservation status
 * changes to the logged-in client. Each round reads the earliest unseen, pending, upcoming
 * reservation from the local ORMLite database, plus the logged-in client and its configured
 * interval. It then asks a remote endpoint for validated reservations since that reservation's
 * date. Returned reservations whose state differs from the stored copy are written back, and those
 * still upcoming and not canceled are counted; a positive count raises one notification that opens
 * the reservation history screen. onPreExecute, doInBackground and onPostExecute run in that order
 * on the polling thread and share state only through fields.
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
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.ReservationHistoryActivity;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import org.apache.http.HttpStatus;

public class ReservationService extends Service {
    /**
     * Built in onStartCommand: reads byte arrays as Base64 and dates in the
     * "yyyy-MM-dd'T'HH:mm:ss" form, with no zone.
     */
    Gson mGson;

    private NotificationCompat.Builder builder;

    /**
     * Default poll period in milliseconds: 1000 * 60 * 15 = 900000, i.e. 15 minutes, used when no
     * positive interval is configured.
     */
    public final static int SLEEP_TIME = 1000 * 60 * 15;
    /**
     * Lower bound date sent to the server, recomputed at the start of every polling round before
     * doInBackground reads it.
     */
    private Date firstPendingReservationDate;
    private String mUrl;
    // url to make request
    private String url = "https://203.0.113.10/resto/Api/RestoApi/GetValidatedReservation?email=%s&datetime=%s";
    /**
     * Holds the status line of the last request, which doInBackground reads after each call.
     */
    private Networking networking;
    // constant
    public static final int NOTIFICATION_ID = 1;
    private int numberOfUpdates;
    private int updatedReservationCount;
    private Date now;
    private Reservation firstPendingReservation;

    private boolean isNew;

    // default start date when no pending reservation exists
    Calendar calendar;

    // the context
    private Context context;

    // database connecting
    private DatabaseHelper dbHelper;
    private Dao<Client, Integer> clientDao;
    private Dao<Reservation, Integer> reservationDao;
    private Dao<Config, Integer> configDao;

    //the client
    private Client client;
    private Config config;
    /**
     * Starts each round as minutes read from the config and is converted to milliseconds before
     * the thread sleeps on it.
     */
    private int timeToCheck;
    // the polling thread: one per service, stopped when the service is destroyed
    private Thread thr;

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d("", "onBind");
        // Binding is not supported, so the service is only used through start commands.
        return null;
    }

    public void onCreate()
    {
        Log.d("", "create service");
        try {
            // Looper.prepare throws if the thread already has a looper, hence the check first.
            if (Looper.myLooper() == null)
                Looper.prepare();
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onCreate();
    }

    /**
     * The bundle's TIME value is only read and logged; it does not change the polling interval,
     * which comes from the database config instead.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("", "start command");
        if(intent != null){
            Bundle income = intent.getBundleExtra("bundle");
            final String time;
            if(income != null){
                // Falls back to "1" when the bundle has no TIME entry.
                if(income.getString("TIME") != null){
                    time = income.getString("TIME");
                }else{
                    time = "1";
                }
                Log.d("","check interval : "+time+" min");
            }
        }
        // Repeated start commands return here, so each service instance runs at most one polling
        // thread.
        if (thr != null)
            return Service.START_STICKY;
        context = this;
        mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        networking = new Networking();
        try {
            thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    while (true) {
                        try {
                            // Takes the row with the smallest DateTime among those with Seen
                            // false, Etat "Pending" and a ReservationDateTime not before now; its
                            // DateTime, not its ReservationDateTime, becomes the query date.
                            firstPendingReservation = getReservationDao().queryBuilder().orderBy("DateTime", true).where().eq("Seen", false).and().eq("Etat", "Pending").and().ge("ReservationDateTime", new Date()).queryForFirst();
                            if (firstPendingReservation != null) {
                                firstPendingReservationDate = firstPendingReservation.DateTime;
                            } else {
                                // With no such reservation, the date is set to February 1, 2015
                                // (Calendar months are zero-based, so 1 is February), keeping the
                                // current time of day.
                                calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, 2015);
                                calendar.set(Calendar.MONTH,1);
                                calendar.set(Calendar.DAY_OF_MONTH,1);
                                firstPendingReservationDate = calendar.getTime();
                            }
                            // The client is looked up only until one is found, then kept for all
                            // later rounds.
                            if(client == null) {
                                client = getClientDao().queryBuilder().where().eq("IsLogged", true).queryForFirst();
                            }
                            if(client != null){
                                config = getConfigDao().queryBuilder().where().eq("Client_id",client.ID).queryForFirst();
                                try{
                                    // A missing config throws here, and the catch turns that into
                                    // an interval of 0.
                                    timeToCheck = config.IntervalReservation;
                                }catch(Exception e){
                                    Log.e("","config is null",e);
                                    timeToCheck = 0;
                                }
                            }else{
                                // no client: fall back to the default interval
                                timeToCheck = 0;
                            }
                            // For example, IntervalReservation 5 gives 5 * 60 * 1000 = 300000 ms,
                            // while 0 or a negative value gives SLEEP_TIME, 900000 ms.
                            if(timeToCheck <= 0){
                                timeToCheck = SLEEP_TIME;
                            }else{
                                timeToCheck = timeToCheck * 60 *1000;
                            }
                            Log.d("", "reservation intervale " + timeToCheck);
                            if (firstPendingReservationDate != null) {
                                Log.d("", "date = " + String.valueOf(firstPendingReservationDate)+" isnew = "+isNew);
                            }
                        } catch (SQLException e) {
                            // On a database error the round goes on with the values left from the
                            // previous round.
                            Log.e("", "error service : "+e.getMessage());
                        }
                        // end daos usage

                        synchronized (this) {
                            try {
                                // Without a network or client the request is skipped, but the
                                // thread still sleeps.
                                if (Helper.isNetworkAvailable(context) || Helper.isMobileNetworkAvailable(context)) {
                                    if (client != null) {
                                        onPreExecute();
                                        onPostExecute(doInBackground(client.Email));
                                    }
                                } else {
                                    Log.e("", "no network reservation service");
                                }
                                Thread.sleep(timeToCheck);
                            } catch (InterruptedException e) {
                                // An interrupt from onDestroy ends the loop and the thread.
                                return;
                            } catch (Exception e) {
                                // Any other exception also skips the sleep, so the next round
                                // starts at once.
                                Log.e("", "error service ", e);
                            }
                        }
                        Log.i("", "Reservation Service running " + i++);
                    }
                }
            });
            thr.start();
        }catch(Exception e){
            Log.e("","reservation service exception",e);
        }
        return Service.START_STICKY;
    }

    /**
     * Interrupting wakes the polling thread from its sleep; if it is busy instead, its next sleep
     * throws at once and the loop ends there.
     */
    public void onDestroy()
    {
        Log.d("", "destroy service");
        if (thr != null)
            thr.interrupt();
        super.onDestroy();
    }

    protected void onPreExecute() {
        // Resets the per-round counter; now is the cutoff below which changed reservations are not
        // counted.
        updatedReservationCount = 0;
        now = new Date();
    }

    /**
     * Returns the HTTP status code of the request, -1 when networking has no status line, -2 with
     * no email and -3 with no query date.
     */
    protected Integer doInBackground(String... params) {
        Integer result = null;
        if(params != null && params.length > 0){
            if(firstPendingReservationDate != null){
                // The email goes in unchanged and spaces in the formatted date become %20, so a
                // date and time separated by a space stay in a single query value.
                mUrl = String.format(url, params[0], Helper.DateTimeToString(firstPendingReservationDate).replace(" ", "%20"));
                try{
                    Log.d("",mUrl);
                    String response = networking.getHttpResponseAsString(mUrl);
                    if(networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        // start parsing
                        Reservation[] reservations = mGson.fromJson(response, Reservation[].class);
                        for (Reservation r : reservations) {
                            // Only reservations already stored locally are considered; ids unknown
                            // to the database are skipped.
                            Reservation rDb = getReservationDao().queryForId(r.Id);
                            if(rDb != null){
                                // A write happens only when the state text differs from the stored
                                // one.
                                if(!rDb.Etat.equals(r.Etat)){
                                    Dao.CreateOrUpdateStatus status = getReservationDao().createOrUpdate(r);
                                    if (status.isUpdated()) {
                                        // Counted only if not "Canceled" and dated at or after the
                                        // time captured in onPreExecute.
                                        if(!r.Etat.equals("Canceled") && r.ReservationDateTime.getTime() >= now.getTime()) {
                                            updatedReservationCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // end parsing
                }catch(IOException e){
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Reports the status even after a caught exception, so an OK code can come with a
                // partial update count.
                if(networking.getStatusLine() != null){
                    result = networking.getStatusLine().getStatusCode();
                }else{
                    result = -1;
                }
            }else{
                //error date null
                result = -3;
            }
        }else{
            //error no params setted
            result = -2;
        }
        return result;
    }

    /**
     * A notification is sent only for status 200 with at least one counted change; the other codes
     * are only logged.
     */
    protected void onPostExecute(final Integer code) {
        if (code != null) {
            switch (code) {
                case HttpStatus.SC_OK:
                    if(updatedReservationCount > 0) {
                        // send notification
                        sendNotification(updatedReservationCount);
                    }
                    isNew = false;
                    break;
                case -2:
                    // missing arguments : client email
                    Log.e("", "missing arguments: client id");
                    break;
                case -3:
                    Log.e("", "date error");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uses the fixed NOTIFICATION_ID, so each new notice replaces the previous one. The back stack
     * puts the history screen's parent activities under it, and the title shows the count, e.g. 3
     * gives "( 3 ) Réservations à jour".
     */
    private void sendNotification(int updatedReservation) {

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationReceiverIntent = new Intent(context,ReservationHistoryActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ReservationHistoryActivity.class);
        stackBuilder.addNextIntent(notificationReceiverIntent);
        PendingIntent pendingNotificationReceiverIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true).setSmallIcon(R.drawable.notif_icon).setContentTitle("( "+updatedReservation+" ) Réservations à jour").setContentText("Vous avez des nouvelles sur vos reservations");

        mBuilder.setContentIntent(pendingNotificationReceiverIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }


    /**
     * Returns the stored helper if set, otherwise the one from OpenHelperManager; the DAO getters
     * below cache their results, so this is called only until each DAO is set.
     */
    private DatabaseHelper getDbHelper() {
        return this.dbHelper == null ? OpenHelperManager.getHelper(this, DatabaseHelper.class) : this.dbHelper;
    }

    /**
     * Created on first use and reused afterwards; a SQLException propagates to the polling loop's
     * catch.
     */
    private Dao<Config,Integer> getConfigDao() throws SQLException {
        if(configDao == null){
            configDao = getDbHelper().getConfigDao();
        }
        return configDao;
    }
    private Dao<Client,Integer> getClientDao() throws SQLException {
        if(clientDao == null){
            clientDao = getDbHelper().getClientDao();
        }
        return clientDao;
    }
    private Dao<Reservation,Integer> getReservationDao() throws SQLException {
        if(reservationDao == null){
            reservationDao = getDbHelper().getReservationDao();
        }
        return reservationDao;
    }

}
