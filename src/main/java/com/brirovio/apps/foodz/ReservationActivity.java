/*
 * Lets a logged-in client pick a date, time, party size, seating options and table attributes for
 * one restaurant, then posts the reservation to a server and stores the accepted copy in the local
 * ORMLite database. onCreate loads the logged client and the restaurant named in the intent, and
 * initUi wires the views. The picker fragments call back into DisplayNewDate and DisplayNewTime,
 * which fill the shared dateOnly and timeOnly strings. SendReservation checks those fields and
 * either offers to edit a same-day reservation through bind, or fills reservationToSend and runs
 * postReservationAsync, whose isSending flag blocks the pickers until the reply arrives.
 */
package com.brirovio.apps.foodz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.Reservation.DatePickerFragment;
import com.brirovio.apps.foodz.Reservation.TimePickerFragment;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.SelectedAttribute;
import com.brirovio.apps.foodz.model.TableAttribute;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.brirovio.apps.foodz.viewmodel.TableAttributeViewModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.apache.http.HttpStatus;

/**
 * Implements View.OnClickListener so one switch in onClick serves the calendar, time, now, plus,
 * minus and find-tables controls registered in initUi.
 */
public class ReservationActivity extends FragmentActivity implements View.OnClickListener {

    private RelativeLayout calendarBtn, timeBtn;
    private Button btnNow, btnMinus, btnPlus, btnNumber, btnFindTables;
    private CheckBox checkBoxFumeur, checkboxBebe, checkboxComptoir;
    private TextView chooseDateDay, chooseDateTime , tvFumeur, tvBebe, tvTable, headerSubtitle, headerText, empty1;
    /**
     * Unpadded strings such as "year-3-7" and "9:5", built by the Display methods; they stay null
     * until a date and a time are chosen, and SendReservation refuses to send while either is null
     * or empty.
     */
    private String dateOnly, timeOnly;
    private ProgressBar progressReservation;

    /**
     * Seating flags toggled both by their checkbox and by the label beside it, then copied into
     * the reservation when it is sent.
     */
    private boolean isFumeur, isBebe, isComptoir;
    /**
     * Month is stored 1-based, as DisplayNowDateTime adds one to Calendar.MONTH; these values also
     * key the same-day lookup in SendReservation.
     */
    private int day, month, year;

    /**
     * idResto comes from the intent bundle and is 0 when absent; numberOfPeople starts at 0, so
     * the first press of plus gives 1 and sending is refused until then.
     */
    private int idResto, numberOfPeople;

    /**
     * DAOs are cached on first use by the getters below, and they all go through dbHelper, so
     * getDbHelper must run before any of them.
     */
    private DatabaseHelper dbHelper;
    private Dao<Client, Integer> clientDao;
    private Dao<Restaurant, Integer> restaurantDao;
    private Dao<TableAttribute, Integer> tableAttributeDao;
    private Dao<Reservation, Integer> reservationDao;
    private Dao<SelectedAttribute, Integer> selectedAttributeDao;

    private LinearLayout root, searchResultNoResult;

    /**
     * Stays null when no restaurant id was passed or no row was found, and SendReservation then
     * refuses to do anything.
     */
    private Restaurant selectedResto;
    private Context context;
    private ListView restaurantAttributeList;
    private ListAttributesAdapter attributesAdapter;

    /**
     * Only created once the restaurant loads; bind marks it as an edit of an existing reservation,
     * and the background task gives it the server id.
     */
    private Reservation reservationToSend;
    private Client client;

    private Gson mGson, sGson; //with exclusion for server POST
    private Networking networking;
    /**
     * True while postReservationAsync is running; onClick checks it before opening the date or
     * time picker.
     */
    private boolean isSending;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Database and locale setup failures are only printed, so the layout still loads even if
        // the client cannot be read.
        try {
            // mGson reads the server reply, encoding byte arrays as Base64 and parsing dates in
            // the given ISO-like pattern.
            mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            sGson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            networking = new Networking();
            //region DB init
            getDbHelper();
            // The first client flagged IsLogged is the session user; if none exists, client stays
            // null and SendReservation asks the user to log in.
            client = getClientDao().queryBuilder()
                    .where()
                    .eq("IsLogged", true).queryForFirst();
            if (client != null) {
                // Language 0 selects French; any other value selects US English.
                if (client.Language == 0)
                    Helper.setLocale("fr", getBaseContext());
                else
                    Helper.setLocale("en-us", getBaseContext());
            }
            //endregion
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.wifi_reservation_date_activity);
        context = this;
        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing bundle or missing key leaves idResto at 0, which leads to the no-results
            // branch below.
            Bundle b = intent.getBundleExtra("bundle");
            idResto = b != null ? b.getInt("resto_id") : 0;
        }
        // Must run before the branches below, which use headerText, root and the list view.
        initUi();
        if (idResto > 0) {
            headerText.setText("Reservation");
            try {
                selectedResto = getRestaurantDao().queryForId(idResto);
                if (selectedResto != null) {

                    // Only active attributes of this restaurant are loaded; the adapter is built
                    // from the view models derived from them.
                    selectedResto.TableAttributes = getTableAttributeDao().queryBuilder().where()
                            .eq("IsActive", true).and().eq("Restaurant_id", idResto).query();

                    headerSubtitle.setText(selectedResto.Name);
                    headerSubtitle.setVisibility(View.VISIBLE);
                    attributesAdapter = new ListAttributesAdapter(this, R.layout.restaurant_attribute_item,
                            selectedResto.getTableAttributeViewModel());
                    restaurantAttributeList.setAdapter(attributesAdapter);
                    reservationToSend = new Reservation();
                }
            } catch (SQLException e) {
                Log.e(getPackageName(), e.getMessage());
            } catch (Exception e) {
                Log.e("", "", e);
            }
            // The form is shown even when the restaurant lookup failed; in that case selectedResto
            // stays null and sending is blocked.
            root.setVisibility(View.VISIBLE);
        } else {
            headerText.setText(getString(R.string.no_results));
            root.setVisibility(View.GONE);
            searchResultNoResult.setVisibility(View.VISIBLE);
            empty1.setText(getString(R.string.error_try_again));
        }
    }

    /**
     * Creates the ORMLite helper on the first call and returns the same instance afterwards.
     */
    private DatabaseHelper getDbHelper() {
        return dbHelper == null ?
                dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class) : dbHelper;
    }

    /**
     * Returns the cached DAO, fetching it from dbHelper on the first call; the four getters below
     * follow the same pattern.
     */
    private Dao<Client, Integer> getClientDao() throws SQLException {
        return clientDao == null ?
                clientDao = dbHelper.getClientDao() : clientDao;
    }

    private Dao<Restaurant, Integer> getRestaurantDao() throws SQLException {
        return restaurantDao == null ?
                restaurantDao = dbHelper.getRestaurantDao() : restaurantDao;
    }

    private Dao<TableAttribute, Integer> getTableAttributeDao() throws SQLException {
        return tableAttributeDao == null ?
                tableAttributeDao = dbHelper.getTableAttributeDao() : tableAttributeDao;
    }

    private Dao<Reservation, Integer> getReservationDao() throws SQLException {
        return reservationDao == null ?
                reservationDao = dbHelper.getReservationDao() : reservationDao;
    }

    private Dao<SelectedAttribute, Integer> getSelectedAttributeDao() throws SQLException {
        return selectedAttributeDao == null ?
                selectedAttributeDao = dbHelper.getSelectedAttributeDao() : selectedAttributeDao;
    }

    /**
     * Looks up the views and attaches listeners; each seating option has two click handlers, on
     * the checkbox and on its label, that flip the same flag.
     */
    private void initUi() {
        root = (LinearLayout) findViewById(R.id.root);
        searchResultNoResult = (LinearLayout) findViewById(R.id.search_results_no_results_container);

        empty1 = (TextView) findViewById(R.id.empty1);

        headerText = (TextView) findViewById(R.id.header_text);
        headerSubtitle = (TextView) findViewById(R.id.header_subtitle);

        // The slide button of the shared header layout has no use on this screen, so it is hidden.
        findViewById(R.id.btn_slide).setVisibility(View.GONE);

        calendarBtn = (RelativeLayout) findViewById(R.id.calendar_btn);
        timeBtn = (RelativeLayout) findViewById(R.id.time_btn);

        btnNow = (Button) findViewById(R.id.now_btn);
        btnMinus = (Button) findViewById(R.id.minus_btn);
        btnPlus = (Button) findViewById(R.id.plus_btn);
        btnNumber = (Button) findViewById(R.id.btn_number);
        btnFindTables = (Button) findViewById(R.id.btn_find_tables);

        checkBoxFumeur = (CheckBox) findViewById(R.id.chekcbox_fumeur);
        checkBoxFumeur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is the source of truth: it is flipped first and the box is then set to
                // match it.
                isFumeur = !isFumeur;
                checkBoxFumeur.setChecked(isFumeur);
                Log.d(getPackageName(), "fumeur  = " + isFumeur);
            }
        });
        checkboxBebe = (CheckBox) findViewById(R.id.chekcbox_bebe);
        checkboxBebe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBebe = !isBebe;
                checkboxBebe.setChecked(isBebe);
                Log.d(getPackageName(), "bebe = " + isBebe);
            }
        });
        checkboxComptoir = (CheckBox) findViewById(R.id.chekcbox_table);
        checkboxComptoir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isComptoir = !isComptoir;
                checkboxComptoir.setChecked(isComptoir);
                Log.d(getPackageName(), "table = " + isComptoir);
            }
        });

        tvFumeur = (TextView) findViewById(R.id.textview_fumeur);
        tvFumeur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label flips the same flag as the checkbox and updates the box, so
                // the two stay in step.
                isFumeur = !isFumeur;
                checkBoxFumeur.setChecked(isFumeur);
                Log.d(getPackageName(), "isFumeur = " + isFumeur);
            }
        });

        tvBebe = (TextView) findViewById(R.id.textview_bebe);
        tvBebe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBebe = !isBebe;
                checkboxBebe.setChecked(isBebe);
                Log.d(getPackageName(), "isBebe = " + isBebe);
            }
        });
        tvTable = (TextView) findViewById(R.id.textview_table);
        tvTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isComptoir = !isComptoir;
                checkboxComptoir.setChecked(isComptoir);
                Log.d(getPackageName(), "isComptoir = " + isComptoir);
            }
        });

        chooseDateDay = (TextView) findViewById(R.id.choose_date_day);
        chooseDateTime = (TextView) findViewById(R.id.choose_date_time);

        progressReservation = (ProgressBar) findViewById(R.id.progress_reservation);

        calendarBtn.setOnClickListener(this);
        timeBtn.setOnClickListener(this);
        btnNumber.setOnClickListener(this);
        btnNow.setOnClickListener(this);
        btnPlus.setOnClickListener(this);
        btnMinus.setOnClickListener(this);
        btnFindTables.setOnClickListener(this);

        // The adapter is attached later in onCreate, and only if the restaurant loads.
        restaurantAttributeList = (ListView) findViewById(R.id.reservation_attr_list);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.calendar_btn:
                // Pickers stay closed while a reservation is being sent, so the date and time
                // cannot change mid-request.
                if (!isSending)
                    OpenDateDialog();
                break;
            case R.id.time_btn:
                if (!isSending)
                    OpenTimeDialog();
                break;
            case R.id.now_btn:
                DisplayNowDateTime();
                break;
            case R.id.minus_btn:
                // The count never drops below 1 once set; for example, at 2 a press gives 1, and
                // further presses leave it at 1.
                if (numberOfPeople > 1) {
                    btnNumber.setText(--numberOfPeople + "");
                }
                break;
            case R.id.plus_btn:
                // Pre-increment updates the field before it is shown, so from 0 the button reads
                // 1.
                btnNumber.setText(++numberOfPeople + "");
                break;
            case R.id.btn_find_tables:
                SendReservation();
                break;
            case R.id.chekcbox_bebe:
                // Flips the flag and makes the box match, as the listeners in initUi do.
                isBebe = isBebe ? false : true;
                checkboxBebe.setChecked(isBebe);
                break;
            case R.id.chekcbox_table:
                isComptoir = isComptoir ? false : true;
                checkboxComptoir.setChecked(isComptoir);

                break;
        }
    }

    /**
     * TimePickerFragment is expected to report the chosen time through DisplayNewTime.
     */
    private void OpenTimeDialog() {
        DialogFragment timePickerFrag = new TimePickerFragment();
        timePickerFrag.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * DatePickerFragment is expected to report the chosen date through DisplayNewDate.
     */
    private void OpenDateDialog() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Formats the chosen time for display with two-digit minutes, while timeOnly keeps the raw
     * numbers; for example, hour 9 and minute 5 show "9:05" but store "9:5".
     */
    public void DisplayNewTime(int hour, int minute) {
        String showMins = hour + ":";
        if (minute < 10)
            showMins += "0" + minute;
        else
            showMins += minute;

        timeOnly = hour + ":" + minute;
        chooseDateTime.setText(showMins);
    }

    /**
     * Shows the date as day-month with leading zeros, stores the parts for the same-day lookup,
     * and builds the unpadded dateOnly; day 7 and month 3 show "07-03" and store "year-3-7".
     */
    public void DisplayNewDate(int year, int month, int day) {
        String showDay = "";

        if (day < 10)
            showDay += "0" + day;
        else
            showDay += day;
        if (month < 10)
            showDay += "-0" + month;
        else
            showDay += "-" + month;


        this.day = day;
        this.month = month;
        this.year = year;
        dateOnly = year + "-" + month + "-" + day;
        chooseDateDay.setText(showDay);
    }

    /**
     * Fills the date with today and the time with the start of the next hour; at 14:37 the time
     * becomes "15:00".
     */
    public void DisplayNowDateTime() {
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(calendar.YEAR);
        // Calendar.MONTH is 0-based, so one is added to match the 1-based month used elsewhere.
        month = calendar.get(calendar.MONTH) + 1;
        day = calendar.get(calendar.DAY_OF_MONTH);

        String showDate = "";
        if (day < 10)
            showDate += "0" + day;
        else
            showDate += day;
        if (month < 10)
            showDate += "-0" + month;
        else
            showDate += "-" + month;

        dateOnly = year + "-" + month + "-" + day;
        timeOnly = (calendar.get(calendar.HOUR_OF_DAY) + 1) + ":00";

        chooseDateDay.setText(showDate);
        chooseDateTime.setText((calendar.get(calendar.HOUR_OF_DAY) + 1) + ":00");
    }

    /**
     * Loads an existing reservation into the form so the user can edit it; called from the
     * same-day dialog in SendReservation.
     */
    public void bind(Reservation reservation) {
        // Goes through the same display methods as the pickers, so dateOnly, timeOnly and the date
        // fields match what a manual choice would give.
        DisplayNewDate(reservation.Year, reservation.Month, reservation.Day);
        Calendar cal = Calendar.getInstance();
        cal.setTime(reservation.ReservationDateTime);
        DisplayNewTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        numberOfPeople = reservation.NombrePlace;
        btnNumber.setText(reservation.NombrePlace + "");

        // Restores the checked attributes only when the stored reservation has some; otherwise the
        // current selection stays as it is.
        if (reservation.attributes != null && reservation.attributes.size() > 0) {
            attributesAdapter.setSelectedAttrs(reservation.getAttributesViewModel());
        }


        // Reusing the stored id and setting IsEdited makes the next press of the find-tables
        // button skip the same-day prompt and send an update.
        reservationToSend.Id = reservation.Id;
        reservationToSend.IsEdited = true;
    }

    /**
     * Checks in order that there is a restaurant, a logged client, a date and time, and at least
     * one person, and shows a toast for the first check that fails.
     */
    public void SendReservation() {
        if (selectedResto != null) {
            if (client != null) {
                if (dateOnly != null && dateOnly.length() > 0 && timeOnly != null && timeOnly.length() > 0) {
                    // The date and time strings are joined with a space and parsed by Helper, for
                    // example "year-3-7 9:5".
                    reservationToSend.ReservationDateTime = Helper.getDateTimeFromStringReservation(dateOnly + " " + timeOnly);
                    if (numberOfPeople > 0) {

                        Log.e("", "day" + "=" + day + " month" + "=" + month + " year" + "=" + year);

                        Reservation previousResa = null;
                        try {
                            // Finds any stored reservation on the same day, month and year; the
                            // query does not filter by restaurant or client.
                            previousResa = getReservationDao().queryBuilder().where().eq("Day", day).and().eq("Month", month).and().eq("Year", year).queryForFirst();
                        }
                        catch (SQLException e) {
                            Log.e("", "", e);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A null IsEdited counts as a new reservation, so the user is asked before
                        // a second booking on the same day.
                        if ( previousResa != null && (reservationToSend.IsEdited == null || !reservationToSend.IsEdited)) {
                            try {
                                // Loads the attributes of the earlier booking so that bind can
                                // restore its checked boxes if the user chooses to edit.
                                previousResa.attributes = getSelectedAttributeDao().queryForEq("Reservation_id", previousResa.Id);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            final Reservation finalPreviousResa = previousResa;
                            new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.reservation_same_day_title))
                                    .setMessage(getString(R.string.reservation_same_day_message) + " " + Helper.DateTimeToTimeString(previousResa.ReservationDateTime)
                                            + getString(R.string.foor) + previousResa.NombrePlace + " pers.\n" + getString(R.string.state) + " : " + previousResa.Etat + "\n" +
                                            getString(R.string.edit_reservation))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            bind(finalPreviousResa);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create().show();
                        } else {
                            // Only attributes with a positive id are sent; if none are selected,
                            // the reservation keeps its previous attribute list.
                            if (attributesAdapter != null) {
                                List<TableAttributeViewModel> selectedAttributes = attributesAdapter.getSelectedAttrs();
                                if (selectedAttributes != null && selectedAttributes.size() > 0) {
                                    reservationToSend.attributes = new ArrayList<>();
                                    for (TableAttributeViewModel tvm : selectedAttributes) {
                                        if (tvm.getIdAttr() > 0) {
                                            reservationToSend.attributes.add(new SelectedAttribute(tvm.getIdAttr(), tvm.getIdResto(), tvm.getName()));
                                        }
                                    }
                                }
                                Log.d(getPackageName(), "we got attrs");
                            }

                            reservationToSend.Day = day;
                            reservationToSend.Month = month;
                            reservationToSend.Year = year;
                            // DateTime records when the request was made, while
                            // ReservationDateTime holds the booked slot.
                            reservationToSend.DateTime = new Date();
                            reservationToSend.NombrePlace = numberOfPeople;
                            reservationToSend.IsFumeur = isFumeur;
                            reservationToSend.IsSiegeBebe = isBebe;
                            reservationToSend.IsComptoir = isComptoir;
                            reservationToSend.Client = client;
                            reservationToSend.IDClient = client.ID;
                            reservationToSend.Restaurant = selectedResto;
                            reservationToSend.IDRestaurant = selectedResto.ID;
                            reservationToSend.RestaurantName = selectedResto.Name;

                            // Either Wi-Fi or mobile data is enough to send; otherwise only a
                            // toast is shown and nothing is queued.
                            if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)) {
                                new postReservationAsync().execute();
                            } else {
                                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else
                        Toast.makeText(this, getString(R.string.choose_people), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, getString(R.string.choose_date_no_date), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(this, getString(R.string.connect_to_reserve), Toast.LENGTH_SHORT).show();

        } else
            Toast.makeText(this, "you're not supposed to be here O_o", Toast.LENGTH_SHORT).show();
    }

    public void goBack(View v) {
        this.onBackPressed();
    }

    /**
     * Called from a layout click handler; it does nothing on this screen.
     */
    public void showFilters(View v) {

    }

    @Override
    protected void onStart() {
        // Sets the slide-in animation for this screen before the activity starts.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onStart();
    }

    /**
     * Caches the row's checkbox so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        final CheckBox attrNameCk;

        private ViewHolder(CheckBox attrNameCk) {
            this.attrNameCk = attrNameCk;
        }
    }

    /**
     * Shows the restaurant's table attributes as checkboxes and keeps the checked ones in
     * selectedAttrs, which SendReservation reads and bind replaces.
     */
    private class ListAttributesAdapter extends ArrayAdapter<TableAttributeViewModel> {

        private int resource;
        private List<TableAttributeViewModel> attrs;
        /**
         * Membership uses contains and remove, so it relies on the equality of
         * TableAttributeViewModel.
         */
        private List<TableAttributeViewModel> selectedAttrs;
        private Context context;

        /**
         * Only used inside getView; the listener reads each row's item from the checkbox tag,
         * because this field changes on every call.
         */
        private TableAttributeViewModel currentAttribute;

        public ListAttributesAdapter(Context c, int resource, List<TableAttributeViewModel> attrs) {
            super(c, resource, attrs);
            this.context = c;
            this.resource = resource;
            this.attrs = attrs;
            selectedAttrs = new ArrayList<>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent ignores the layout parameters of the row's root
                // element.
                convertView = vi.inflate(resource, null);
                holder = new ViewHolder((CheckBox) convertView.findViewById(R.id.restaurant_attribute_item_name_chk));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            currentAttribute = attrs.get(position);
            holder.attrNameCk.setText(currentAttribute.getName());
            // The old listener is cleared before setChecked, so restoring a recycled row's state
            // cannot add or remove the item that row showed before.
            holder.attrNameCk.setOnCheckedChangeListener(null);
            if (selectedAttrs != null && selectedAttrs.contains(currentAttribute))
                holder.attrNameCk.setChecked(true);
            else
                holder.attrNameCk.setChecked(false);

            // Even rows get a grey background and odd rows get white.
            if (position % 2 == 0)
                convertView.setBackgroundColor(context.getResources().getColor(R.color.grey));
            else
                convertView.setBackgroundColor(context.getResources().getColor(R.color.white));

            // The tag ties the checkbox to this row's attribute, so the listener acts on the right
            // item after the view is recycled.
            holder.attrNameCk.setTag(currentAttribute);
            holder.attrNameCk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b)
                        addToSelection((TableAttributeViewModel) compoundButton.getTag());
                    else
                        removeFromSelection((TableAttributeViewModel) compoundButton.getTag());
                }
            });

            return convertView;
        }

        public void removeFromSelection(TableAttributeViewModel restaurantAttributes) {
            // An empty or null selection is left alone.
            if (selectedAttrs != null && selectedAttrs.size() > 0) {
                try {
                    if (selectedAttrs.contains(restaurantAttributes)) {
                        selectedAttrs.remove(restaurantAttributes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Creates the list if bind passed null, and skips duplicates, so each attribute is held at
         * most once.
         */
        public void addToSelection(TableAttributeViewModel restaurantAttributes) {
            if (selectedAttrs == null) {
                selectedAttrs = new ArrayList<>();
                selectedAttrs.add(restaurantAttributes);
            } else {
                try {
                    if (selectedAttrs.contains(restaurantAttributes))
                        return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                selectedAttrs.add(restaurantAttributes);
            }
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            return attrs != null ? attrs.size() : 0;
        }

        public List<TableAttributeViewModel> getSelectedAttrs() {
            return selectedAttrs;
        }

        /**
         * Replaces the selection, for example with a stored reservation's attributes, and redraws
         * so the rows show the new state.
         */
        public void setSelectedAttrs(List<TableAttributeViewModel> attrs) {
            this.selectedAttrs = attrs;
            notifyDataSetChanged();
        }

        @Override
        public TableAttributeViewModel getItem(int position) {
            return attrs != null ? attrs.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Sends reservationToSend and saves the accepted result locally; the steps run in the order
     * onPreExecute, doInBackground, onPostExecute.
     */
    private class postReservationAsync extends AsyncTask<String, Integer, Integer> {

        /**
         * Endpoint that receives the reservation as JSON in a POST request.
         */
        private String url = "https://203.0.113.10/resto/Api/RestoApi/PostReservation";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the spinner and disables the action buttons until the reply arrives.
            progressReservation.setVisibility(View.VISIBLE);
            btnFindTables.setEnabled(false);
            btnMinus.setEnabled(false);
            btnPlus.setEnabled(false);
            btnNow.setEnabled(false);
            isSending = true;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                // sGson writes only the fields marked @Expose, which limits what is sent in the
                // body.
                String reservationString = networking.PostData(url, sGson.toJson(reservationToSend));
                // Only 201 or 200 leads to a local save; any other status only reaches
                // onPostExecute as a code.
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED|| networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    JSONObject reservationWithAttrsJson = new JSONObject(reservationString);
                    int idServer = reservationWithAttrsJson.getInt("Id");
                    // The reply's Attributes field is a JSON array string, which is parsed into
                    // SelectedAttribute objects with mGson.
                    SelectedAttribute[] array = mGson.fromJson(reservationWithAttrsJson.getString("Attributes"), SelectedAttribute[].class);

                    // A server id of 0 or less leaves the local database unchanged, even when the
                    // status was a success.
                    if (idServer > 0) {
                        reservationToSend.Id = idServer;
                        // A saved reservation starts as Pending, and IsEdited is cleared so a
                        // later send counts as new.
                        reservationToSend.Etat = "Pending";
                        reservationToSend.IsEdited = false;
                        getReservationDao().createOrUpdate(reservationToSend);
                        for(SelectedAttribute sa : array)   {
                            // Each returned attribute is linked to the saved reservation before it
                            // is stored.
                            sa.Reservation = reservationToSend;
                            getSelectedAttributeDao().createOrUpdate(sa);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns -1 when no status line exists, which onPostExecute reports with the
            // unknown-result message.
            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The result is a boxed int and never null, so the controls are re-enabled after every
            // attempt.
            if (result != null) {
                switch (result) {
                    case 0:
                        Toast.makeText(context, getString(R.string.reservation_0) + result, Toast.LENGTH_LONG).show();
                        break;
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        Toast.makeText(context, getString(R.string.reservation_ok), Toast.LENGTH_LONG).show();
                        // On success the screen closes, and the user returns to the previous
                        // screen.
                        onBackPressed();
                        break;
                    case 400:
                        Toast.makeText(context, getString(R.string.reservation_400), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(context, getString(R.string.dont_know) + result, Toast.LENGTH_LONG).show();
                        break;
                }
                progressReservation.setVisibility(View.INVISIBLE);
                btnFindTables.setEnabled(true);
                btnMinus.setEnabled(true);
                btnPlus.setEnabled(true);
                btnNow.setEnabled(true);
                isSending = false;
            }
        }
    }
}
