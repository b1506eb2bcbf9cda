/*
 * Shows the logged-in client's reservations as a list, read first from the local ORMLite database
 * and later refreshed from a web service. onCreate builds the Gson parser, finds the logged-in
 * client, loads that client's reservations and sets the locale, then inflates the layout and binds
 * a ReservationAdapter. The refresh button starts getMyReservationAsync, which downloads
 * reservations by email, saves each one and its attributes through the DAOs, and swaps the
 * adapter's data on success. Tapping a row opens ReservationDetailActivity for a result, and a
 * RESULT_OK answer reloads the list from the database.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.SelectedAttribute;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.http.HttpStatus;

public class ReservationHistoryActivity extends Activity {
    private UpdateBuilder<Reservation, Integer> updateBuilder;
    private Networking networking;
    /**
     * Parser for the server's JSON, set up in onCreate and used only by the background download.
     */
    private Gson mGson;
    /**
     * Client whose IsLogged column is true, or null when none is found; when null, nothing is
     * loaded and the refresh button only logs an error.
     */
    private Client client;
    //========== Activity
    private Context context;

    //===========Ui
    private ListView list;

    /**
     * Looked up in init but never shown or hidden by this class.
     */
    private LinearLayout progressContainer;
    /**
     * Shown in place of the list when there are no reservations to display.
     */
    private LinearLayout noResultContainer;

    private TextView headerSub;
    private ReservationAdapter adapter;
    private TextView headerText;

    //===========Database
    private DatabaseHelper dbHelper;
    /**
     * The three DAOs are filled lazily by their getters and then reused; read them through the
     * getters, never directly.
     */
    private Dao<SelectedAttribute, Integer> selectedAttributeDao;
    private Dao<Reservation, Integer> reservationDao;
    private Dao<Client, Integer> clientDao;

    //===========Data
    private List<Reservation> reservations;
    //===============Ui
    private LinearLayout btnSlide;

    private ProgressBar btnProgress;

    private FrameLayout btnRefresh;

    private ImageView btnRefreshImg;

    /**
     * Request code for the detail screen; onActivityResult reloads data only for this code.
     */
    public final static int REQUEST_CODE = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Dates must arrive as e.g. "2024-05-01T19:30:00" with no zone, and byte[] fields use
            // the registered adapter both ways.
            mGson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            networking = new Networking();
            // Must run before any DAO getter, since they read dbHelper without checking it.
            getDbHelper();
            // queryForFirst returns null when no row matches, which leaves client null and skips
            // the whole load.
            client = getClientDao().queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if (client != null) {
                updateBuilder = getReservationDao().updateBuilder();
                // Sorted by Id descending, so the newest reservations come first.
                reservations = getReservationDao().queryBuilder()
                        .orderBy("Id", false)
                        .where()
                        .eq("IDClient", client.ID)
                        .query();
                // Language 0 selects French; any other value selects US English.
                if (client.Language == 0) {
                    Helper.setLocale("fr", getBaseContext());
                } else {
                    Helper.setLocale("en-us", getBaseContext());
                }
            }
        } catch (Exception e) {
            // On any failure here reservations can stay null; the adapter and the visibility check
            // below both handle that.
            Log.e("", "", e);
        }
        // The layout must be set before init, which looks up the views this method uses next.
        setContentView(R.layout.wifi_result);
        init();
        context = this;
        try {
            // data may be null; the adapter's getCount then reports 0 rows.
            adapter = new ReservationAdapter(this, R.layout.wifi_reservation_item, reservations);
            list.setAdapter(adapter);
            // Shows either the list or the empty-result panel, never both.
            if (reservations != null && reservations.size() > 0) {
                list.setVisibility(View.VISIBLE);
                noResultContainer.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.GONE);
                noResultContainer.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.e(getPackageName(), e.getMessage());
        }


    }

    /**
     * Caches the DAO on first call; dbHelper must already be set or this throws a
     * NullPointerException.
     */
    private Dao<Reservation, Integer> getReservationDao() throws SQLException {
        if (reservationDao == null) {
            reservationDao = dbHelper.getReservationDao();
            return reservationDao;
        } else {
            return reservationDao;
        }

    }

    private Dao<SelectedAttribute, Integer> getSelectedAttributeDao() throws SQLException {
        if (selectedAttributeDao == null) {
            selectedAttributeDao = dbHelper.getSelectedAttributeDao();
            return selectedAttributeDao;
        } else {
            return selectedAttributeDao;
        }
    }

    private Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = dbHelper.getClientDao();
            return clientDao;
        } else {
            return clientDao;
        }

    }

    /**
     * OpenHelperManager hands back the shared ORMLite helper for this context; it is fetched once
     * and kept in the field.
     */
    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    private void init() {
        //---------------------
        //    UI
        //--------------------
        btnSlide = (LinearLayout) findViewById(R.id.btn_slide);
        // The slide button is hidden on this screen; only refresh is offered.
        btnSlide.setVisibility(View.GONE);
        btnProgress = (ProgressBar) findViewById(R.id.btn_progress);

        btnRefresh = (FrameLayout) findViewById(R.id.btn_refresh);
        btnRefreshImg = (ImageView) findViewById(R.id.btn_refresh_img);
        btnRefresh.setVisibility(View.VISIBLE);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                // Refresh runs only if either Helper network check passes; otherwise a toast asks
                // the user to connect.
                if (Helper.isNetworkAvailable(ReservationHistoryActivity.this) || Helper.isMobileNetworkAvailable(ReservationHistoryActivity.this)) {
                    if (client != null) {
                        // The client's email is the only argument; doInBackground reads it as
                        // params[0].
                        new getMyReservationAsync().execute(client.Email);
                    } else {
                        // no client logged yet
                        Log.e("", "you must be logged to do this");
                    }

                } else {
                    Toast.makeText(ReservationHistoryActivity.this, "please connect and try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
        list = (ListView) findViewById(R.id.list);
        headerText = (TextView) findViewById(R.id.header_text);
        // Fixed header text, not taken from string resources or the chosen locale.
        headerText.setText("Reservation Notification");
        headerSub = (TextView) findViewById(R.id.header_subtitle);
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);

        noResultContainer = (LinearLayout) findViewById(R.id.restaurant_menu_no_menus_container);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void goBack(View v) {
        ReservationHistoryActivity.this.onBackPressed();
    }

    public void showFilters(View v) {
    }

    @Override
    protected void onStart() {
        // Plays the slide-in animation on every start, not only on the first launch.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Only a RESULT_OK answer reloads; a cancelled detail screen leaves the list as it
                // was.
                if (resultCode == RESULT_OK) {
                    initDataOnActivityResult();
                }
                break;
            default:

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries the same rows as onCreate and hands them to the adapter; list and empty-panel
     * visibility are not updated here.
     */
    private void initDataOnActivityResult() {
        try {
            if (client != null) {
                reservations = getReservationDao().queryBuilder()
                        .orderBy("Id", false)
                        .where()
                        .eq("IDClient", client.ID)
                        .query();

                if (reservations != null) {
                    adapter.setReservations(reservations);
                }

            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    /**
     * One task object runs once per refresh click; url and newReservation start fresh for each new
     * instance.
     */
    private class getMyReservationAsync extends AsyncTask<String, Integer, Integer> {

        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetMyReservation";
        /**
         * Collects only the reservations saved during this download, and it replaces the adapter's
         * data on success.
         */
        private List<Reservation> newReservation = new ArrayList<Reservation>();

        public getMyReservationAsync() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(getPackageName(), "preparing the download...");
            btnRefreshImg.setVisibility(View.GONE);
            btnProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {

            try {
                url += "?email=" + params[0];
                String reservationText = networking.getHttpResponseAsString(url);
                // Rows are parsed and saved only when the status is 200; any other status falls
                // through to the returned code.
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Reservation[] array = mGson.fromJson(reservationText, Reservation[].class);
                    for (Reservation rsv : array) {

                        // createOrUpdate inserts new ids and overwrites existing ones, so
                        // downloading twice does not duplicate rows.
                        getReservationDao().createOrUpdate(rsv);
                        if (rsv.attributes != null && rsv.attributes.size() > 0) {
                            for (SelectedAttribute att : rsv.attributes) {
                                // Sets the back-reference before saving, so each stored attribute
                                // is linked to its parent reservation.
                                att.Reservation = rsv;
                                getSelectedAttributeDao().createOrUpdate(att);
                            }
                        }
                        newReservation.add(rsv);
                    }

                }
            } catch (IOException e) {
                Log.e("", "", e);
            } catch (SQLException e) {
                Log.e("", "", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the HTTP status even when parsing or saving failed, so a 200 can arrive with
            // an empty or partial list; -1 means no status line was available.
            return ((networking.getStatusLine() != null) ? networking.getStatusLine().getStatusCode() : -1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so it can touch the views.
            switch (result) {
                case HttpStatus.SC_OK:
                    // A 200 with no rows changes nothing and shows no toast.
                    if (newReservation != null && newReservation.size() > 0) {
                        adapter.setReservations(newReservation);
                        list.setVisibility(View.VISIBLE);
                        noResultContainer.setVisibility(View.GONE);
                        Toast.makeText(ReservationHistoryActivity.this, getString(R.string.everything_update), Toast.LENGTH_SHORT).show();

                    }

                    break;
                default:
                    // Adds the code to the message, e.g. "...404", or "...-1" when no response
                    // arrived.
                    Toast.makeText(ReservationHistoryActivity.this, getString(R.string.something_bad_happened) + result, Toast.LENGTH_SHORT).show();
                    break;
            }
            btnProgress.setVisibility(View.GONE);
            btnRefreshImg.setVisibility(View.VISIBLE);
        }

    }

    //=========
    //========= View Holder Pattern
    //==================
    private static class ViewHolder {
        final TextView restoName;
        final TextView reservationDate;
        final TextView reservationStat;
        /**
         * Updated on every bind, so the click listener reads the row this recycled view shows now.
         */
        public int position;
        final TextView reservationDetail;
        final TextView creationDate;
        final TextView numPeople;
        final Button cancelButton;
        final ImageView imgSmoking;
        final ImageView imgBebe;
        final ImageView imgTable;
        final ImageView imgStool;
        final LinearLayout reservationExpired;

        private ViewHolder(TextView restoName, TextView reservationDate, TextView reservationStat, LinearLayout reservationExpired, TextView reservationDetail, TextView creationDate, TextView numPeople,
                           Button cancelButton, ImageView imgSmoking, ImageView imgBebe, ImageView imgTable, ImageView imgStool) {
            this.restoName = restoName;
            this.reservationDate = reservationDate;
            this.reservationStat = reservationStat;
            this.reservationExpired = reservationExpired;
            this.reservationDetail = reservationDetail;
            this.creationDate = creationDate;
            this.numPeople = numPeople;
            this.cancelButton = cancelButton;
            this.imgSmoking = imgSmoking;
            this.imgBebe = imgBebe;
            this.imgTable = imgTable;
            this.imgStool = imgStool;
        }
    }

    //=======
    //======= ReservationAdapter
    //====================
    private class ReservationAdapter extends ArrayAdapter<Reservation> {

        /**
         * Layout id inflated for each new row.
         */
        private int resource;
        private List<Reservation> data;
        private Context context;
        private Reservation currentReservation;

        /**
         * Set once when the adapter is built, so the expiry check uses that time, not the time a
         * row is drawn.
         */
        private long today;

        public ReservationAdapter(Context context, int resource, List<Reservation> data) {
            super(context, resource, data);
            this.data = data;
            this.resource = resource;
            this.context = context;
            today = new Date().getTime();

        }

        @Override
        public int getCount() {
            // A null list counts as 0 rows, so the ListView shows nothing instead of failing.
            return (data != null) ? data.size() : 0;
        }

        @Override
        public Reservation getItem(int position) {
            return (data != null) ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; no stable ids are given.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up views only for new rows; recycled rows reuse the holder kept
            // in their tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row's root layout params are not applied
                // from the ListView.
                convertView = layoutInflater.inflate(resource, null);
                holder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.restaurantName),
                        (TextView) convertView.findViewById(R.id.reservationDate),
                        (TextView) convertView.findViewById(R.id.reservationStat),
                        (LinearLayout) convertView.findViewById(R.id.reservation_expired),
                        (TextView) convertView.findViewById(R.id.reservationDetail),
                        (TextView) convertView.findViewById(R.id.creationDate),
                        (TextView) convertView.findViewById(R.id.num_people),
                        (Button) convertView.findViewById(R.id.cancel_button),
                        (ImageView) convertView.findViewById(R.id.img_smoking),
                        (ImageView) convertView.findViewById(R.id.img_baby),
                        (ImageView) convertView.findViewById(R.id.img_table),
                        (ImageView) convertView.findViewById(R.id.img_stool));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // currentReservation is shared adapter state and only holds the row being bound during
            // this call.
            currentReservation = data.get(position);
            if (currentReservation != null) {
                holder.position = position;
                holder.restoName.setText(currentReservation.RestaurantName);

                holder.reservationDate.setText(Helper.DateTimeToString(currentReservation.ReservationDateTime));
                holder.reservationStat.setText(currentReservation.Etat);

                holder.creationDate.setText(Helper.DateTimeToString(currentReservation.DateTime));
                // The empty string makes the count a String; setText with a bare int would treat
                // it as a resource id.
                holder.numPeople.setText(currentReservation.NombrePlace + "");

                // Any reservation time before the adapter's creation time shows the expired
                // marker; e.g. yesterday's booking is flagged and tomorrow's is not.
                if (currentReservation.ReservationDateTime.getTime() < today) {
                    holder.reservationExpired.setVisibility(View.VISIBLE);
                } else {
                    holder.reservationExpired.setVisibility(View.GONE);
                }
                // Pending, Accepted and Validated each get their own color, and any other non-null
                // state gets red; a null state sets no color.
                if (currentReservation.Etat != null) {
                    if (currentReservation.Etat.equals("Pending")) {
                        holder.reservationStat.setBackgroundColor(getResources().getColor(R.color.zomato_orange));
                    } else if (currentReservation.Etat.equals("Accepted")) {
                        holder.reservationStat.setBackgroundColor(getResources().getColor(R.color.zomato_blue));
                    } else if (currentReservation.Etat.equals("Validated")) {
                        holder.reservationStat.setBackgroundColor(getResources().getColor(R.color.submit_green));
                    } else {
                        holder.reservationStat.setBackgroundColor(getResources().getColor(R.color.zomato_red));
                    }
                }

                // Cleared on empty so a recycled row does not show a previous row's message.
                if (currentReservation.ResponseMessage != null && !currentReservation.ResponseMessage.isEmpty()) {
                    holder.reservationDetail.setText(currentReservation.ResponseMessage);
                } else {
                    holder.reservationDetail.setText("");
                }
                // A new listener is set on every bind; it finds the row through the tag, not the
                // captured position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag holds the ViewHolder set when the row was inflated.
                        ViewHolder vh = (ViewHolder) view.getTag();
                        int pos = vh.position;
                        Intent detailIntent = new Intent(context, ReservationDetailActivity.class);
                        Bundle sendBundle = new Bundle();
                        // Sends the reservation's Id under the key "resto_id", with is_home set to
                        // 1, all inside a bundle extra named "bundle".
                        sendBundle.putInt("resto_id", data.get(pos).Id);
                        sendBundle.putInt("is_home", 1);
                        detailIntent.putExtra("bundle", sendBundle);
                        // Started for a result with REQUEST_CODE so onActivityResult can reload
                        // after an OK.
                        ReservationHistoryActivity.this.startActivityForResult(detailIntent, REQUEST_CODE, sendBundle);
                    }
                });
            }
            return convertView;
        }

        /**
         * Replaces the list reference (no copy or merge) and redraws; passing null makes getCount
         * return 0.
         */
        public void setReservations(List<Reservation> reservation) {
            data = reservation;
            notifyDataSetChanged();
        }


    }
}
