/*
 * Shows a paged list of restaurants, or of events, for one town, region, collection or keyword
 * search, loading each page from a web API and falling back to the local ORMLite database when no
 * network is up. onCreate reads the launch bundle, opens the DAOs and calls GetData, which picks
 * an AsyncTask or a local query. Each task saves what it receives through saveRestaurantToDb,
 * appends it to the shared restaurants list and updates the page counters that onScroll uses to
 * fetch the next page. Filter and sort panels slide over the list; SetupFilter and the sort
 * buttons work only on restaurants already loaded, and any active filter stops further paging.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.adapters.ListEventAdapter;
import com.brirovio.apps.foodz.adapters.ListRestoAdapter;
import com.brirovio.apps.foodz.data.Cuisine;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Collection;
import com.brirovio.apps.foodz.model.Event;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.Region;
import com.brirovio.apps.foodz.model.RestauOpen;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.RestaurantInCollection;
import com.brirovio.apps.foodz.model.TableAttribute;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.ZoneActivity;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener itself so that GetData can register the activity as the list's
 * scroll listener; onScroll then drives the page-by-page loading.
 */
public class ListRestaurantActivity extends Activity implements AbsListView.OnScrollListener {

    /**
     * Greater than zero when launched from a keyword search (bundle key Search); GetData and
     * onScroll then use the keyword task instead of the collection or location task.
     */
    private int search;
    /**
     * Search text from the bundle key RESTO_NAME, sent as the keyWords parameter with spaces
     * turned into %20.
     */
    private String keyWords;
    private TextView headerText;
    private ViewPager filterPager;
    private View searchOverlay;
    /**
     * Category from the bundle: onCreate gives 1 the delivery header, 2 dine-in, 3 events, 4 café
     * and 5 the search title. The same number is sent to the server as choice and picks the local
     * query in initLocalData.
     */
    private int choice;
    private LinearLayout sortBtn;
    private LinearLayout sortContainer;
    /**
     * Track whether the filter panel or the sort panel is open; the button handlers, the overlay
     * and onBackPressed read them to close an open panel before anything else, so at most one
     * panel is shown at a time.
     */
    private boolean isFiltersContainerVisibile = false;
    private boolean isSortContainerVisibile = false;
    private RelativeLayout filterSection;
    private LinearLayout filtersBtn;
    private TextView sortRating;
    private TextView sortCost;
    private TextView sortPopularity;
    private FilterPageAdapter filterAdapter;
    private ImageView triangle;
    private TextView sectionLocation;
    private TextView sectionCuisine;
    private TextView sectionBudget;
    private TextView sectionMore;
    private LinearLayout searchResultContainer;
    private LinearLayout searchResultsNoResultsContainer;
    private LinearLayout searchResultNoDataContainer;
    /**
     * Gate the filter and sort buttons: cleared while a task runs or when there is nothing to
     * show, set again once restaurants are in the adapter. Filters start enabled and sort starts
     * disabled until data arrives.
     */
    private boolean isFiltersEnabled = true;
    private boolean isSortEnabled = false;

    private TextView empty1;
    /**
     * Direction flags for the three sort buttons: false means the next tap sorts in the first
     * direction. Each tap flips its own flag and closeOtherSort clears the other two.
     */
    private boolean isSortRating;
    private boolean isSortCost;
    private boolean isSortPop;

    private LinearLayout progressContainer;
    private Networking networking;
    private DatabaseHelper dbHelper;

    /**
     * Filled once by the lazy getters called from onCreate; the rest of the class reads these
     * fields directly, so any DAO whose getter was not reached because onCreate's setup failed
     * stays null.
     */
    private Dao<Restaurant, Integer> restaurantDao;
    private Dao<RestauOpen, Integer> restauOpenDao;
    private Dao<ZoneActivity, Integer> zoneDao;
    private Dao<Collection, Integer> collectionDao;
    private Dao<RestaurantInCollection, Integer> restaurantInCollectionDao;
    private Dao<PhotoWithThumb, Integer> photoWithThumbsDao;
    private Dao<TableAttribute, Integer> tableAttributeDao;
    private Dao<Client, Integer> clientDao;
    private Dao<Ville, Integer> villeDao;
    private Dao<Region, Integer> regionDao;
    private Dao<Event, Integer> eventDao;

    private ListView listResto;
    private ListRestoAdapter adapter;
    private LinearLayout retryTextView;
    private View filterTop;
    private Gson mGson;
    private String locationName;
    private int locationId;
    private String locationType;
    /**
     * All restaurants loaded so far, across pages: each task appends its page here from its
     * background thread, initLocalData replaces it, and SetupFilter filters from it, so clearing
     * every filter brings back everything loaded.
     */
    private List<Restaurant> restaurants;
    /**
     * Set by the filter page adapters when anything is selected on the location, cuisine, budget
     * or more page; isFilterEnabled ORs them to stop paging, and SetupFilter runs one stage for
     * each that is on.
     */
    private boolean CUISINE_FILTER_ON;
    private boolean LOCATION_FILTER_ON;
    private boolean BUDGET_FILTER_ON;
    private boolean MORE_FILTER_ON;
    /**
     * One flag per toggle on the more page, written by FilterPageAdapter.onCheckedChanged and read
     * by the matching stage in SetupFilter.
     */
    private boolean IS_OPEN;
    private boolean IS_IN_45_STARS_HOTELS;
    private boolean IS_SERVES_VEG;
    private boolean IS_OUTDOOR_SEATING;
    private boolean IS_WIFI;
    private boolean IS_LUXURY_DINING;
    private boolean IS_DESERTS_BAKES;
    private boolean IS_PET_FRIENDLY;
    private boolean IS_CAFE;
    private boolean IS_ROOF_TOP_RESTAURANT;
    private boolean IS_AFTERNOON_TEA;
    private boolean IS_RESERVATION;
    /**
     * Set in onCreate when choice is 3; GetData then lists events with ListEventAdapter instead of
     * restaurants, and filter and sort stay disabled.
     */
    private boolean IsEvent;
    private List<Event> events;
    private ListEventAdapter eventAdapter;
    /**
     * Captured by the open-now stage of SetupFilter each time filters are applied, not kept up to
     * date in between.
     */
    private Date currentDate;
    private int currentDay;
    /**
     * True when the bundle's location_type is is_ville; it picks town rather than region columns
     * in local queries and is sent as the isVille parameter. The default true stays only when no
     * bundle is given.
     */
    private Boolean isVille = true;

    /**
     * Looks up the views of search_results_page and wires their listeners, so it must run after
     * setContentView. The order matters inside too: sortingRootines and ActionbarAnimation each
     * attach listeners to views found earlier in this method.
     */
    private void initUi() {
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);
        headerText = (TextView) findViewById(R.id.header_text);
        sectionLocation = (TextView) findViewById(R.id.section_location);
        sectionCuisine = (TextView) findViewById(R.id.section_cuisines);
        sectionBudget = (TextView) findViewById(R.id.section_budget);
        sectionMore = (TextView) findViewById(R.id.section_more);
        triangle = (ImageView) findViewById(R.id.triangle);
        filterSection = (RelativeLayout)findViewById(R.id.filters_sections);
        sortContainer = (LinearLayout) findViewById(R.id.sort_options_container);
        filterTop = findViewById(R.id.filters_top);
        filterApply = (LinearLayout)findViewById(R.id.filter_apply);
        // The apply button runs SetupFilter, which narrows the loaded list and then closes the
        // panel.
        filterApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetupFilter();
            }
        });
        filterText = (ToggleButton)findViewById(R.id.filter_text);
        searchOverlay = findViewById(R.id.search_overlay);
        // Black so that the 0.6 alpha set when a panel opens dims the list behind it.
        searchOverlay.setBackgroundColor(getResources().getColor(R.color.black));
        sortBtn = (LinearLayout) findViewById(R.id.sort_button);
        sortRating = (TextView)findViewById(R.id.sort_rating);
        sortCost = (TextView)findViewById(R.id.sort_cost);
        sortPopularity = (TextView)findViewById(R.id.sort_popularity);
        // Must follow the three findViewById calls above, since it attaches its click listeners to
        // those views.
        sortingRootines();
        filtersBtn = (LinearLayout)findViewById(R.id.filters_button);

        findViewById(R.id.current_location).setVisibility(View.GONE);
        searchResultContainer = (LinearLayout) findViewById(R.id.search_results_container);
        searchResultsNoResultsContainer = (LinearLayout) findViewById(R.id.search_results_no_results_container);
        searchResultNoDataContainer = (LinearLayout) findViewById(R.id.search_results_no_data_container);

        retryTextView = (LinearLayout)findViewById(R.id.search_results_no_data_retry_container);
        // Retry reloads only when a network is up; context is read at click time, after onCreate
        // has assigned it.
        retryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Helper.isNetworkAvailable(context) || Helper.isMobileNetworkAvailable(context)) {
                    GetData(false);
                } else {
                    Toast.makeText(context,getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
                }
            }
        });

        empty1 = (TextView) findViewById(R.id.empty1);

        listResto = (ListView) findViewById(R.id.list);

        // Sets up the filter pager and the panel buttons; it reads searchOverlay, filtersBtn,
        // sortBtn, filterSection, triangle and the section tabs found above.
        ActionbarAnimation();


        // The overlay starts hidden so it catches no touches until a panel opens.
        searchOverlay.setVisibility(View.INVISIBLE);
        listResto.setVisibility(View.VISIBLE);

    }

    /**
     * Chooses where the first page comes from. Events come from the online task or a local query.
     * Restaurants come from Helper.RESTO_LIST_CACHE when isBackAgain is true and it holds data;
     * otherwise from the search, collection or location task when a network is up, or from the
     * local database when not.
     */
    private void GetData(boolean isBackAgain) {
        // Events cannot be filtered or sorted here, so both buttons stay disabled on this path.
        if (IsEvent) {
            isFiltersEnabled = false;
            isSortEnabled = false;
            // Starts with an empty list so the ListView already has an adapter while the task
            // runs.
            eventAdapter = new ListEventAdapter(this, R.layout.event_item_layout, new ArrayList<Event>(), false);
            listResto.setAdapter(eventAdapter);
            if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)) {
                // Sends the location name and the isVille flag as strings, which getEventAsync
                // reads as strings[0] and strings[1].
                new getEventAsync().execute(new String[]{locationName, isVille.toString()});
            } else {
                // Offline, shows today's events stored by earlier downloads; an empty or null
                // result shows the no-data container with the no-event text.
                events = getListEvent();
                if (events == null || events.size() <= 0) {
                    searchResultContainer.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    searchResultsNoResultsContainer.setVisibility(View.GONE);
                    searchResultNoDataContainer.setVisibility(View.VISIBLE);
                    empty1.setText(getString(R.string.no_event_found));
                } else {
                    eventAdapter.setData(events);
                    searchResultContainer.setVisibility(View.VISIBLE);
                    progressContainer.setVisibility(View.GONE);
                    searchResultNoDataContainer.setVisibility(View.GONE);
                    searchResultsNoResultsContainer.setVisibility(View.GONE);
                }

            }
        } else {
            // The loading footer is added before setAdapter, which older ListView versions
            // require; it stays while more pages may come and is removed once the last page is
            // reached or a filter is applied.
            mFooterView = LayoutInflater.from(context).inflate(R.layout.loading_view, null);
            adapter = new ListRestoAdapter(this, new ArrayList<Restaurant>(), R.layout.restaurant_snippet);
            listResto.addFooterView(mFooterView);
            listResto.setAdapter(adapter);
            // Registers this activity so onScroll can request further pages as the user nears the
            // bottom.
            listResto.setOnScrollListener(this);
            // Reuses the list the last successful keyword search stored in the static
            // Helper.RESTO_LIST_CACHE, so nothing is fetched and filter and sort are enabled at
            // once.
            if (isBackAgain && Helper.RESTO_LIST_CACHE != null && Helper.RESTO_LIST_CACHE.size() > 0) {
                adapter.setRestaurant(Helper.RESTO_LIST_CACHE);
                listResto.setAdapter(adapter);
                // Only this branch sets an item click listener; it opens DetailActivity without
                // extras.
                listResto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(context, DetailActivity.class);
                        startActivity(intent);
                    }
                });
                isFiltersEnabled = true;
                isSortEnabled = true;
            } else {
                // A keyword search takes priority over collection and location browsing.
                if (search > 0) {
                    progressContainer.setVisibility(View.VISIBLE);
                    if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)) {
                        Log.i("", "searching resto from server...");
                        new getSearchRestaurantAsync().execute(new String[]{keyWords});
                    } else {
                        // Offline, a search falls back to the same location and choice query used
                        // for browsing; the keywords are not applied to local data.
                        initLocalData();
                        initAdapter(restaurants);
                    }
                } else {
                    if (isCollection) {
                        if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)) {
                            // Passes the collection id as an Integer;
                            // getRestaurantInCollectionAsync puts it in the id query parameter.
                            new getRestaurantInCollectionAsync().execute(idCollection);
                        } else {
                            try {
                                // Offline, the collection is resolved in two steps: read the link
                                // rows whose IdCollection matches, collect their IdRestaurant
                                // values, then load the restaurants whose ID is in that list.
                                final List<RestaurantInCollection> restaurantInCollections = restaurantInCollectionDao.queryBuilder().where()
                                        .eq("IdCollection", idCollection).query();
                                final List<Integer> ids = new ArrayList<>();

                                for (RestaurantInCollection restaurantInCollection : restaurantInCollections) {
                                    ids.add(restaurantInCollection.IdRestaurant);
                                }
                                restaurants = restaurantDao.queryBuilder().where().in("ID", ids).query();
                            } catch (SQLException e) {
                                // On a database error restaurants keeps whatever it held, and the
                                // size check below decides between the list and the no-data view.
                                Log.e("","",e);
                            } catch (Exception e) {
                                Log.e("","",e);
                            }

                            if (restaurants != null && restaurants.size() > 0) {
                                adapter.setRestaurant(restaurants);
                                // Local data is shown all at once, so there is no next page and
                                // the footer goes.
                                listResto.removeFooterView(mFooterView);
                                searchResultContainer.setVisibility(View.VISIBLE);
                                progressContainer.setVisibility(View.GONE);
                            }else{
                                progressContainer.setVisibility(View.GONE);
                                searchResultNoDataContainer.setVisibility(View.VISIBLE);
                                searchResultsNoResultsContainer.setVisibility(View.GONE);
                                searchResultContainer.setVisibility(View.GONE);
                                empty1.setText(getString(R.string.no_restaurant_found));
                            }
                        }
                    } else {
                        progressContainer.setVisibility(View.VISIBLE);
                        if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)) {
                            Log.i(getPackageName(), "loading restaurant from server...");
                            // Parameters in the order getRestaurantAsync reads them: location
                            // name, choice as text, isVille as text.
                            new getRestaurantAsync().execute(new String[]{locationName, "" + choice, isVille.toString()});
                        } else {
                            initLocalData();
                            initAdapter(restaurants);
                        }
                    }
                }
            }
            Log.i(getPackageName(), "" + locationId + " " + locationName);
        }
    }



    /**
     * Builds one where clause for events that are active, belong to the current town or region
     * (isVille picks VILLE_NAME or REGION_NAME) and run today, and returns the matching rows, or
     * an empty list when anything throws.
     */
    private List<Event> getListEvent() {
        try {
            Where<Event, Integer> where;
            QueryBuilder<Event, Integer> eventQueryBuilder = eventDao.queryBuilder();
            where = eventQueryBuilder.where();
            // Today is matched two ways: weekly events whose WeekDay equals Calendar.DAY_OF_WEEK
            // minus 1, so Sunday (1) gives 0 and Saturday (7) gives 6; other events, with IsWeekly
            // null or false, need DateStart at or before now and DateEnd at or after now.
            Calendar calendar = Calendar.getInstance();
            where.and(
                    where.eq("IsActive", true),
                    isVille ? where.eq(Event.VILLE_NAME, locationName) : where.eq(Event.REGION_NAME, locationName),
                    where.or(
                            where.and(
                                    where.isNotNull("IsWeekly"),
                                    where.eq("IsWeekly", true),
                                    where.eq("WeekDay", calendar.get(Calendar.DAY_OF_WEEK) - 1)
                            ),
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
                    )
            );
            return where.query();
        } catch (Exception ex) {
            Log.e("", "", ex);
        }
        // An error yields an empty list, which GetData and getEventAsync's caller show as no
        // events.
        return new ArrayList<>();
    }

    /**
     * Replaces restaurants with a local query ordered by Rank descending and filtered by choice
     * and location: 1 keeps home delivery, 2 keeps dine-in or a Category containing Restaurant, 4
     * keeps a Category containing Café. It does not touch the adapter; callers pass the result to
     * initAdapter.
     */
    private void initLocalData() {
        try {
            Where<Restaurant, Integer> where = restaurantDao.queryBuilder().orderBy("Rank",false).where();
            // Each case ANDs its own condition with a match on the Ville or Region column, chosen
            // by isVille.
            switch (choice) {
                case 1:
                    where.and(where.eq("IsHomeDelivery", true),
                            (isVille?where.eq("Ville", locationName):where.eq("Region", locationName)));
                    break;
                case 2:
                    where.and(where.or(where.eq("IsDineInAvailable", true), where.like("Category", "%Restaurant%")),
                            (isVille?where.eq("Ville", locationName):where.eq("Region", locationName)));
                    break;
                case 4:
                    where.and(where.like("Category", "%Café%"),
                            (isVille?where.eq("Ville", locationName):where.eq("Region", locationName)));
                    break;
                // Choice 5 adds no condition; it only shows the no-internet toast and hides the
                // progress bar before the query runs.
                case 5:
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    progressContainer.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            restaurants = where.query();
            try {
                // Local data is complete, so no further page will load and the footer is dropped;
                // the try keeps a failure here from losing the query result.
                listResto.removeFooterView(mFooterView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (SQLException ex) {
            // On any failure restaurants keeps its previous value, which may be null; initAdapter
            // treats null as no results.
            Log.e(getPackageName(), ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a list already in memory, or the no-results state when it is null or empty, and clears
     * mIsLoading in every case so onScroll may fire again.
     */
    private void initAdapter(List<Restaurant> restaurants) {

        try {
            if ((restaurants != null) && (restaurants.size() > 0)) {
                adapter.setRestaurant(restaurants);
                // Removes the footer when no further page is expected, with page p ending at
                // p*20+20. On page 0 the bound is 20: a list of 12 restaurants, or a server total
                // of 15, both remove it.
                if(MAXIMUM_ITEMS < ((page*20)+20) || restaurants.size() < ((page*20)+20)){
                    listResto.removeFooterView(mFooterView);
                }
                // Data is present, so the filter and sort buttons start working.
                isFiltersEnabled = true;
                isSortEnabled = true;

                progressContainer.setVisibility(View.GONE);
                searchResultsNoResultsContainer.setVisibility(View.GONE);
                searchResultNoDataContainer.setVisibility(View.GONE);
                searchResultContainer.setVisibility(View.VISIBLE);
            }else{
                searchResultsNoResultsContainer.setVisibility(View.VISIBLE);
                searchResultNoDataContainer.setVisibility(View.GONE);
                searchResultContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
                empty1.setText(getString(R.string.no_results));
                // Nothing to filter or sort, so both buttons are disabled and the footer goes.
                isFiltersEnabled = false;
                isSortEnabled = false;
                listResto.removeFooterView(mFooterView);
            }
        } catch (Exception ex) {
            Log.e("", "", ex);
        }
        mIsLoading = false;
    }

    /**
     * Caches the name and the checkbox of a row_region_list row; the region and cuisine adapters
     * both use it, since both inflate that layout with the same ids.
     */
    private static class ViewHolder {
        final TextView cityName;
        final CheckBox cityChecked;

        private ViewHolder(TextView cityName, CheckBox cityChecked) {
            this.cityName = cityName;
            this.cityChecked = cityChecked;
        }
    }

    /**
     * Obtains the ORMLite helper once through OpenHelperManager and caches it; every DAO getter
     * below reads this.dbHelper directly, so this must be called first.
     */
    private DatabaseHelper getDbHelper() {
        if (this.dbHelper == null) {
            this.dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }

        return this.dbHelper;
    }

    /**
     * Each DAO getter fetches its DAO from the helper on the first call and returns the cached
     * field afterwards; a database error surfaces as SQLException in onCreate, where it is logged.
     */
    private Dao<Client, Integer> getClientDao() throws SQLException {
        if (this.clientDao == null) {
            this.clientDao = this.dbHelper.getClientDao();
        }

        return this.clientDao;
    }

    private Dao<Collection, Integer> getCollectionDao() throws SQLException {
        if (this.collectionDao == null) {
            this.collectionDao = this.dbHelper.getCollectionDao();
        }

        return this.collectionDao;
    }

    private Dao<Region, Integer> getRegionDao() throws SQLException {
        if (this.regionDao == null) {
            this.regionDao = this.dbHelper.getRegionDao();
        }

        return this.regionDao;
    }

    private Dao<Restaurant, Integer> getRestaurantDao() throws SQLException {
        if (this.restaurantDao == null) {
            this.restaurantDao = this.dbHelper.getRestaurantDao();
        }

        return this.restaurantDao;
    }

    private Dao<RestauOpen, Integer> getRestauOpenDao() throws SQLException {
        if (this.restauOpenDao == null) {
            this.restauOpenDao = this.dbHelper.getRestauOpenDao();
        }

        return this.restauOpenDao;
    }

    private Dao<ZoneActivity, Integer> getZoneDao() throws SQLException {
        if (this.zoneDao == null) {
            this.zoneDao = this.dbHelper.getZoneActivitieDao();
        }

        return this.zoneDao;
    }

    private Dao<TableAttribute, Integer> getTableAttributeDao() throws SQLException {
        if (this.tableAttributeDao == null) {
            this.tableAttributeDao = this.dbHelper.getTableAttributeDao();
        }

        return this.tableAttributeDao;
    }

    /**
     * Used by saveRestaurantToDb both to delete old photos and to store new ones.
     */
    private Dao<PhotoWithThumb, Integer> getPhotoWithThumbsDao() throws SQLException {
        if (this.photoWithThumbsDao == null) {
            this.photoWithThumbsDao = this.dbHelper.getPhotoWithThumbDao();
        }

        return this.photoWithThumbsDao;
    }

    private Dao<Ville, Integer> getVilleDao() throws SQLException {
        if (this.villeDao == null) {
            this.villeDao = this.dbHelper.getVilleDao();
        }

        return this.villeDao;
    }


    /**
     * Needed by getListEvent for the local event query and by getEventAsync to store events.
     */
    private Dao<Event, Integer> getEventDao() throws SQLException {
        if (this.eventDao == null) {
            this.eventDao = this.dbHelper.getEventDao();
        }

        return this.eventDao;
    }

    /**
     * Used only by the offline collection path in GetData.
     */
    private Dao<RestaurantInCollection, Integer> getRestaurantInCollectionDao() throws SQLException {
        if (this.restaurantInCollectionDao == null) {
            this.restaurantInCollectionDao = this.dbHelper.getRestaurantInCollectionDao();
        }

        return this.restaurantInCollectionDao;
    }

    /**
     * Fetches one page of restaurants for a town or region and choice, stores it and shows it.
     * doInBackground returns the HTTP status, or -1 when there is no status line, and
     * onPostExecute switches on that value on the UI thread.
     */
    private class getRestaurantAsync extends AsyncTask<String, Integer, Integer> {
        /**
         * Each instance appends its query string to this base once, so every request needs a fresh
         * task, as GetData and onScroll create.
         */
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetRestaurantsFiltred";
        /**
         * Holds just this page; onPostExecute hands it to the adapter, while the full list grows
         * in restaurants.
         */
        private List<Restaurant> addedRestaurant = new ArrayList<>();

        public getRestaurantAsync() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Buttons stay disabled until the page arrives, so filtering and sorting never run
            // while the list is still being filled.
            isFiltersEnabled = false;
            isSortEnabled = false;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                // Builds the query from ville, choice, isVille and the current page; spaces become
                // %20 so a name with spaces fits in the query string.
                url += "?ville=" + strings[0].replace(" ", "%20") + "&choice=" + strings[1]+"&isVille="+strings[2]+"&page="+page;
                String restaurantJsonString = networking.getHttpResponseAsString(url);
                // Only a 200 response is parsed; the JSON holds the page as text under
                // ApiRestaurantViewModels and the overall total under RestaurantCount.
                if (networking.getStatusLine()!=null&&networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(restaurantJsonString);
                    String listRestaurant = jsonObject.getString("ApiRestaurantViewModels");
                    int count = jsonObject.getInt("RestaurantCount");
                    // Gson uses the date format and the byte[] base64 adapter set up in onCreate.
                    Restaurant[] array = mGson.fromJson(listRestaurant, Restaurant[].class);
                    // The page is written to the database first, so it is also available to the
                    // offline paths later.
                    addedRestaurant = saveRestaurantToDb(array);
                    if (restaurants == null) {
                        restaurants = new ArrayList<>();
                    }
                    // Appended on the worker thread to the shared list that SetupFilter and the
                    // failure path read later.
                    restaurants.addAll(addedRestaurant);
                    MAXIMUM_ITEMS = count;
                    // More pages are expected when the total reaches at least the end of the next
                    // page: on page 1 with 45 in total, 45 >= 40 is true; with 38 it is false.
                    mMoreDataAvailable = (MAXIMUM_ITEMS >= ((page*20)+20));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // -1 lands in the default branch of onPostExecute, like any code other than 200.
            return (networking.getStatusLine()!=null?networking.getStatusLine().getStatusCode():-1);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            switch (integer) {
                case HttpURLConnection.HTTP_OK:
                    if ((addedRestaurant!=null)&&(addedRestaurant.size() > 0)) {
                        searchResultContainer.setVisibility(View.VISIBLE);
                        progressContainer.setVisibility(View.GONE);
                        searchResultNoDataContainer.setVisibility(View.GONE);
                        searchResultsNoResultsContainer.setVisibility(View.GONE);
                        isFiltersEnabled = true;
                        isSortEnabled = true;

                        // Passes only this page's restaurants to the adapter and enables the
                        // buttons.
                        adapter.setRestaurant(addedRestaurant);
                        // The footer goes when the total fits within the pages loaded: on page 0
                        // with 18 in total, 18 <= 20 removes it.
                        if(MAXIMUM_ITEMS <= (page*20)+20){
                            listResto.removeFooterView(mFooterView);
                        }
                    } else {
                        searchResultsNoResultsContainer.setVisibility(View.VISIBLE);
                        searchResultContainer.setVisibility(View.GONE);
                        progressContainer.setVisibility(View.GONE);
                        searchResultNoDataContainer.setVisibility(View.GONE);
                        empty1.setText(getString(R.string.no_restaurant_found));
                        listResto.removeFooterView(mFooterView);
                    }
                    // Clearing mIsLoading lets onScroll request the next page.
                    mIsLoading = false;
                    break;
                default:
                    // On failure, if nothing has been loaded yet the local database supplies the
                    // list; otherwise the pages already loaded are shown again.
                    Toast.makeText(context, getString(R.string.no_results), Toast.LENGTH_SHORT).show();
                    if (restaurants == null || restaurants.size() <= 0) {
                        initLocalData();
                    }
                    // initAdapter also clears mIsLoading, so a failed page does not stop later
                    // scrolling from retrying.
                    initAdapter(restaurants);
                    break;
            }
        }
    }

    /**
     * Downloads the events for a town or region, stores them with their images and linked
     * restaurant, then shows today's subset read back from the database.
     */
    private class getEventAsync extends AsyncTask<String, Integer, Integer> {
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetEvents";

        /**
         * Makes sure events is not null before the task runs, since onPostExecute reads it even if
         * nothing is fetched.
         */
        public getEventAsync() {
            if (events == null)
                events = new ArrayList<>();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                // Query parameters: ville with spaces as %20, isVille and the current page.
                url += "?ville=" + strings[0].replace(" ", "%20") + "&isVille="+strings[1]+"&page="+page;
                String eventsJson = networking.getHttpResponseAsString(url);
                if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject eventJson = new JSONObject(eventsJson);
                    String eventList = eventJson.getString("Events");
                    int eventCount = eventJson.getInt("EventCount");
                    Event[] array = mGson.fromJson(eventList, Event[].class);
                    // Each event's image is downloaded here in the background and kept as bytes on
                    // the event, so it is stored with the row; a failed download is caught per
                    // event and that event is still saved.
                    for (Event event : array) {
                        try {
                            ByteArrayOutputStream baos = Helper.DownloadImage(event.ImageStr);
                            event.imageByte = baos.toByteArray();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The linked restaurant is saved before the event, so the event's
                        // reference points to a stored row.
                        if (event.Restaurant != null)
                            restaurantDao.createOrUpdate(event.Restaurant);
                        eventDao.createOrUpdate(event);
                    }
                    // Rereads through getListEvent, so only events that are active and run today
                    // are shown, not the whole server list.
                    events = getListEvent();
                    MAXIMUM_ITEMS = eventCount;
                    // Here more data needs the total to exceed the page end: on page 0 with
                    // exactly 20 events the result is false.
                    mMoreDataAvailable = (MAXIMUM_ITEMS > (page*20)+20);
                }
            } catch (IOException ex) {
                Log.e("", "", ex);
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (SQLException ex) {
                Log.e("", "", ex);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return (networking.getStatusLine()!=null?networking.getStatusLine().getStatusCode():-1);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            switch (integer) {
                case HttpURLConnection.HTTP_OK:
                    if ((events != null) && (events.size() > 0)) {
                        eventAdapter.setData(events);
                        eventAdapter.notifyDataSetChanged();
                        searchResultContainer.setVisibility(View.VISIBLE);
                        searchResultsNoResultsContainer.setVisibility(View.GONE);
                        searchResultNoDataContainer.setVisibility(View.GONE);
                        // The footer stays only while the total reaches the page end: 15 events on
                        // page 0 gives 15 < 20, so it is removed.
                        if
                                (MAXIMUM_ITEMS < (page*20)+20)
                        {
                            listResto.removeFooterView(mFooterView);
                        }

                    } else {
                        Toast.makeText(context, getString(R.string.no_event_found), Toast.LENGTH_SHORT).show();
                        searchResultsNoResultsContainer.setVisibility(View.VISIBLE);
                        searchResultNoDataContainer.setVisibility(View.GONE);
                        searchResultContainer.setVisibility(View.GONE);
                        empty1.setText(getString(R.string.no_event_found));
                        listResto.removeFooterView(mFooterView);

                    }
                    break;
                // Other status codes leave the list as it is; only the progress bar is hidden
                // below.
                default:
                    break;
            }

            // Runs for every outcome, success or not.
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches one page of restaurants matching keywords and stores them like the location task; on
     * success it also keeps the full accumulated list in Helper.RESTO_LIST_CACHE for GetData's
     * cache branch.
     */
    private class getSearchRestaurantAsync extends AsyncTask<String, Integer, Integer> {
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetRestaurantByKeyWords";
        private List<Restaurant> result = new ArrayList<>();

        public getSearchRestaurantAsync() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isFiltersEnabled = false;
            isSortEnabled = false;
        }

        @Override
        protected Integer doInBackground(String... strings) {

            try {
                // Query parameters: keyWords with spaces as %20, and the current page.
                url += "?keyWords=" + strings[0].replace(" ", "%20")+"&page="+page;
                String restaurantJsonString = networking.getHttpResponseAsString(url);
                if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(restaurantJsonString);
                    String listRestaurant = jsonObject.getString("ApiRestaurantViewModels");
                    int count = jsonObject.getInt("RestaurantCount");
                    Restaurant[] array = mGson.fromJson(listRestaurant, Restaurant[].class);
                    result = saveRestaurantToDb(array);
                    if (restaurants == null) {
                        restaurants = new ArrayList<>();
                    }
                    restaurants.addAll(result);
                    MAXIMUM_ITEMS = count;
                    mMoreDataAvailable = (MAXIMUM_ITEMS >= (page*20)+20);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return (networking.getStatusLine()!=null?networking.getStatusLine().getStatusCode():-1);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            switch (integer) {
                case HttpURLConnection.HTTP_OK:
                    if ((result != null) && (result.size() > 0)) {
                        searchResultContainer.setVisibility(View.VISIBLE);
                        progressContainer.setVisibility(View.GONE);
                        searchResultNoDataContainer.setVisibility(View.GONE);
                        searchResultsNoResultsContainer.setVisibility(View.GONE);

                        // Stores the whole accumulated list, not just this page, in the static
                        // cache.
                        Helper.RESTO_LIST_CACHE = restaurants;
                        isFiltersEnabled = true;
                        isSortEnabled = true;
                        adapter.setRestaurant(result);
                        if(MAXIMUM_ITEMS <= (page*20)+20){
                            listResto.removeFooterView(mFooterView);
                        }
                    } else {
                        searchResultsNoResultsContainer.setVisibility(View.VISIBLE);
                        searchResultContainer.setVisibility(View.GONE);
                        progressContainer.setVisibility(View.GONE);
                        searchResultNoDataContainer.setVisibility(View.GONE);
                        empty1.setText(getString(R.string.no_restaurant_found));
                        listResto.removeFooterView(mFooterView);
                    }
                    mIsLoading = false;
                    break;
                default:
                    // A failed search shows the no-results state; this task has no local fallback.
                    Toast.makeText(context, getString(R.string.no_restaurant_in_search), Toast.LENGTH_SHORT).show();
                    searchResultContainer.setVisibility(View.GONE);
                    searchResultNoDataContainer.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    searchResultsNoResultsContainer.setVisibility(View.VISIBLE);
                    break;
            }
            // Empties this task's page list once it has been handed to the adapter.
            if(result != null){
                result.clear();
            }
        }
    }

    /**
     * Fetches one page of a collection's restaurants by collection id, then stores and shows it
     * the same way as the location task.
     */
    private class getRestaurantInCollectionAsync extends AsyncTask<Integer, Integer, Integer> {

        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetRestaurantInCollection";
        private List<Restaurant> addedRestaurant = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isFiltersEnabled = false;
            isSortEnabled = false;

            // The full progress bar shows only for the first page; later pages rely on the list
            // footer.
            if(page == 0){
                progressContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            try {
                // Query parameters: the collection id and the current page.
                url += "?id=" + integers[0]+"&page="+page;
                String restaurantJsonString = networking.getHttpResponseAsString(url);
                if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(restaurantJsonString);
                    String listRestaurant = jsonObject.getString("ApiRestaurantViewModels");
                    int count = jsonObject.getInt("RestaurantCount");
                    Restaurant[] array = mGson.fromJson(listRestaurant, Restaurant[].class);
                    addedRestaurant = saveRestaurantToDb(array);

                    if (restaurants == null) {
                        restaurants = new ArrayList<>();
                    }
                    restaurants.addAll(addedRestaurant);
                    MAXIMUM_ITEMS = count;
                    mMoreDataAvailable = (MAXIMUM_ITEMS >= (page*20) + 20);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException ex) {
                Log.e("", "", ex);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return (networking.getStatusLine()!=null?networking.getStatusLine().getStatusCode():-1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            switch (result) {
                case HttpURLConnection.HTTP_OK:
                    if ((addedRestaurant != null) && (addedRestaurant.size() > 0)) {
                        searchResultContainer.setVisibility(View.VISIBLE);
                        progressContainer.setVisibility(View.GONE);
                        searchResultNoDataContainer.setVisibility(View.GONE);
                        searchResultsNoResultsContainer.setVisibility(View.GONE);

                        isFiltersEnabled = true;
                        isSortEnabled = true;

                        adapter.setRestaurant(addedRestaurant);

                        if (MAXIMUM_ITEMS <= (page*20) + 20) {
                            listResto.removeFooterView(mFooterView);
                        }
                    } else {
                        Log.i(context.getPackageName(), "server response : no data");
                        searchResultsNoResultsContainer.setVisibility(View.VISIBLE);
                        searchResultContainer.setVisibility(View.GONE);
                        progressContainer.setVisibility(View.GONE);
                        searchResultNoDataContainer.setVisibility(View.GONE);
                        empty1.setText(getString(R.string.no_restaurant_found));
                        listResto.removeFooterView(mFooterView);
                    }
                    mIsLoading = false;
                    break;
                default:
                    // On failure shows the no-results state with a toast and drops the footer.
                    Toast.makeText(context, getString(R.string.no_restaurant_in_collection), Toast.LENGTH_SHORT).show();
                    searchResultsNoResultsContainer.setVisibility(View.VISIBLE);
                    searchResultContainer.setVisibility(View.GONE);
                    searchResultNoDataContainer.setVisibility(View.GONE);
                    listResto.removeFooterView(mFooterView);
                    break;
            }

            if (addedRestaurant != null) {
                addedRestaurant.clear();
            }

            // Hidden on every path, including the first-page progress bar shown in onPreExecute.
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * True from the moment onScroll starts a page request until its result is shown; onScroll does
     * nothing while it is set, so only one page request runs at a time.
     */
    private boolean mIsLoading = false;
    /**
     * Set by each task from the server total; it starts false, so onScroll loads nothing until a
     * first page has reported its count.
     */
    private boolean mMoreDataAvailable = false;
    /**
     * Holds mIsLoading across onStart and onStop.
     */
    private boolean mWasLoading = false;
    /**
     * With the threshold 2 and 21 items in total, the next page is requested once the first
     * visible position plus the visible count reaches 19.
     */
    private int AUTOLOAD_THRESHOLD = 2; // When should autoload be triggered, shouldn't be zero.
    private Context context;
    /**
     * Total count reported by the server for the current query; starts at 20, one page, until a
     * task replaces it.
     */
    private int MAXIMUM_ITEMS = 20;
    /**
     * The loading row inflated in GetData; removed when no more pages are expected or when a
     * filter is applied.
     */
    private View mFooterView;
    private int idCollection;
    /**
     * True when the bundle's isCollection is above 0; it selects the collection task and the
     * collection header.
     */
    private boolean isCollection;
    /**
     * Zero-based page index sent to the server; the code treats pages as 20 items, so page p ends
     * at p*20+20, and onScroll increments it just before each further request.
     */
    private int page = 0;
    private String collectionName;
    private ToggleButton filterText;
    /**
     * Number of toggles on the more page that are on; MORE_FILTER_ON follows whether it is above
     * zero.
     */
    private int checkedCount;
    private int currentHour;


    /**
     * Sets up JSON parsing, networking and every DAO, applies the logged-in client's language,
     * then builds the UI, reads the launch bundle and starts loading. Setup errors are only
     * logged, so the UI still appears.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        try {
            // Byte arrays travel as base64 text and dates use the pattern yyyy-MM-dd'T'HH:mm:ss
            // without a zone.
            mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            networking = new Networking();


            // getDbHelper must come first, as each DAO getter reads the helper field.
            getDbHelper();
            getRestaurantDao();
            getRestauOpenDao();
            getCollectionDao();
            getZoneDao();
            getPhotoWithThumbsDao();
            getTableAttributeDao();
            getVilleDao();
            getRegionDao();
            getClientDao();
            getEventDao();
            getRestaurantInCollectionDao();

            // Language 0 selects French, any other value US English; with no logged-in client the
            // locale is left as it is.
            Client client = clientDao.queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if(client != null){
                if(client.Language == 0){
                    Helper.setLocale("fr",getBaseContext());
                }else{
                    Helper.setLocale("en-us",getBaseContext());
                }
            }
        } catch (Exception ex) {
            Log.e("", "", ex);
        }
        // The locale is set before the layout is inflated and before initUi looks up its views.
        setContentView(R.layout.search_results_page);
        initUi();

        // context is assigned after initUi; the listeners created there read it only when clicked.
        context = this;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle d = intent.getBundleExtra("bundle");
            if (d != null) {
                // The collection name and id are read only when isCollection is set.
                isCollection = d.getInt("isCollection", 0) > 0;
                if (isCollection) {
                    collectionName = d.getString("collectionName");
                    idCollection = d.getInt("idCollection");
                }
                choice = d.getInt("choice", 0);
                search = d.getInt("Search", 0);
                keyWords = d.getString("RESTO_NAME");
                locationId = d.getInt("location_id");
                locationName = d.getString("RegionOrVille_name");
                locationType = d.getString("location_type");
                // Any other or absent location_type means a region.
                isVille = locationType != null && locationType.equals("is_ville");
            }
            // Default header, replaced below for known choices and for collections.
            headerText.setText("Restaurants in " + locationName);

        }
        // Reset on each launch; only choice 1 marks delivery mode in the shared Helper.
        Helper.IS_DELIVERY = 0;
        switch (choice) {
            case 1:
                headerText.setText(getString(R.string.header_delivery_in) + " " + locationName);
                Helper.IS_DELIVERY = 1;
                break;
            case 2:
                headerText.setText(getString(R.string.header_dine_in) + " " + locationName);
                break;
            case 3:
                headerText.setText(getString(R.string.header_events_in) + " " + locationName);
                // Choice 3 switches GetData to the event path.
                IsEvent = true;
                break;
            case 4:
                headerText.setText(getString(R.string.header_cafe_in) + " " + locationName);
                break;
            case 5:
                headerText.setText(getString(R.string.search_restaurant_title));
                break;
            default:
                break;
        }
        // A collection title replaces any choice header.
        if (isCollection) {
            headerText.setText("Restaurant in " + collectionName);
        }

        // A normal launch has an intent, so GetData gets false and the static cache is bypassed.
        GetData(intent == null ? true : false);

    }

    /**
     * Nothing to do here; paging is decided in onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * Requests the next page when the user nears the end of the list. It does nothing while a page
     * is loading, when no more data is expected, or while any filter is on.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //is the bottom item visible & not loading more already ? Load more !
        if (!mIsLoading && mMoreDataAvailable && !isFilterEnabled()) {
            // Once the list holds the server total, paging stops and the footer is removed: with
            // MAXIMUM_ITEMS 40, a list of 40 items ends it.
            if (totalItemCount >= MAXIMUM_ITEMS) {
                mMoreDataAvailable = false;
                listResto.removeFooterView(mFooterView);
            } else if ((totalItemCount - AUTOLOAD_THRESHOLD) <= (firstVisibleItem + visibleItemCount)) {
                Log.d("", "loading more data... p"+page);
                if (Helper.isNetworkAvailable(context) || Helper.isMobileNetworkAvailable(context)) {
                    // mIsLoading is set and page incremented only when a network is up, so offline
                    // scrolling neither advances the page nor blocks later tries.
                    mIsLoading = true;
                    page++;
                    // Uses the same kind of task GetData chose for the first page: search first,
                    // then collection, then location.
                    if (search>0){
                        new getSearchRestaurantAsync().execute(new String[]{keyWords});
                    } else {
                        if(isCollection){
                            new getRestaurantInCollectionAsync().execute(idCollection);
                        }else {
                            new getRestaurantAsync().execute(new String[]{locationName, "" + choice, isVille.toString()});
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any of the four filter groups has a selection.
     */
    private boolean isFilterEnabled() {
        return LOCATION_FILTER_ON || CUISINE_FILTER_ON || BUDGET_FILTER_ON || MORE_FILTER_ON;
    }

    /**
     * Attaches the three sort handlers. Each sorts adapter.data in place, switches its own icon,
     * calls closeOtherSort to reset the other two, flips its direction flag, refreshes the list
     * and closes the panel.
     */
    private void sortingRootines() {
        sortRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("", "rating");
                if (!isSortRating) {
                    // First tap: returns 1 when the first Note is lower, so higher ratings come
                    // first; equal Notes fall back to Rank, with the higher Rank first.
                    Collections.sort(adapter.data, new Comparator<Restaurant>() {
                        @Override
                        public int compare(Restaurant restaurant, Restaurant restaurant2) {
                            return (restaurant.Note < restaurant2.Note) ? 1 : (restaurant.Note.equals(restaurant2.Note) ? (restaurant.Rank < restaurant2.Rank) ? 1 : (restaurant.Rank == restaurant2.Rank) ? 0 : -1 : -1);
                        }
                    });
                    sortRating.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_rate_downgreen), null, null);
                    sortRating.invalidate();
                } else {
                    // Second tap orders by Note the other way, lower first, with the same Rank
                    // tiebreak.
                    Collections.sort(adapter.data, new Comparator<Restaurant>() {
                        @Override
                        public int compare(Restaurant restaurant, Restaurant restaurant2) {
                            return (restaurant.Note > restaurant2.Note) ? 1 : (restaurant.Note.equals(restaurant2.Note) ? (restaurant.Rank < restaurant2.Rank) ? 1 : (restaurant.Rank == restaurant2.Rank) ? 0 : -1 : -1);
                        }
                    });
                    sortRating.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_rate_upgreen), null, null);
                    sortRating.invalidate();
                }
                // Resets the cost and popularity icons and flags, so their next tap starts in the
                // first direction.
                closeOtherSort(1);
                isSortRating = (!isSortRating);
                adapter.notifyDataSetChanged();
                CloseSortOption();
            }
        });
        sortCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("", "cost");
                if (!isSortCost) {
                    // First tap puts the lower getPrixMoyen first, returning 1 when the first is
                    // dearer; equal prices fall back to Rank, higher first. Prices 800 and 300 end
                    // up as 300 then 800.
                    Collections.sort(adapter.data, new Comparator<Restaurant>() {
                        @Override
                        public int compare(Restaurant restaurant, Restaurant restaurant2) {
                            return (restaurant.getPrixMoyen() > restaurant2.getPrixMoyen()) ? 1 : (restaurant.getPrixMoyen() == restaurant2.getPrixMoyen()) ? (restaurant.Rank < restaurant2.Rank) ? 1 : (restaurant.Rank == restaurant2.Rank) ? 0 : -1 : -1;
                        }
                    });
                    sortCost.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_coin_upgreen), null, null);
                    sortCost.invalidate();
                } else {
                    // Second tap puts the dearest first.
                    Collections.sort(adapter.data, new Comparator<Restaurant>() {
                        @Override
                        public int compare(Restaurant restaurant, Restaurant restaurant2) {
                            return (restaurant.getPrixMoyen() < restaurant2.getPrixMoyen()) ? 1 : (restaurant.getPrixMoyen() == restaurant2.getPrixMoyen()) ? (restaurant.Rank < restaurant2.Rank) ? 1 : (restaurant.Rank == restaurant2.Rank) ? 0 : -1 : -1;
                        }
                    });
                    sortCost.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_coin_downgreen), null, null);
                    sortCost.invalidate();
                }
                closeOtherSort(2);
                isSortCost = !isSortCost;
                adapter.notifyDataSetChanged();
                CloseSortOption();

            }
        });
        sortPopularity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("", "pop");
                if (!isSortPop) {
                    // First tap: more reviews first, since a larger first ReviewCount returns -1;
                    // equal counts use the Rank tiebreak.
                    Collections.sort(adapter.data, new Comparator<Restaurant>() {
                        @Override
                        public int compare(Restaurant restaurant, Restaurant restaurant2) {
                            return (restaurant.ReviewCount >= restaurant2.ReviewCount) ? (restaurant.ReviewCount == restaurant2.ReviewCount) ? (restaurant.Rank < restaurant2.Rank) ? 1 : (restaurant.Rank == restaurant2.Rank) ? 0 : -1 : -1 : 1;
                        }
                    });
                    sortPopularity.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_likegreen_up), null, null);
                    sortPopularity.invalidate();
                } else {
                    // Second tap: fewer reviews first.
                    Collections.sort(adapter.data, new Comparator<Restaurant>() {
                        @Override
                        public int compare(Restaurant restaurant, Restaurant restaurant2) {
                            return (restaurant.ReviewCount <= restaurant2.ReviewCount) ? (restaurant.ReviewCount == restaurant2.ReviewCount) ? (restaurant.Rank < restaurant2.Rank) ? 1 : (restaurant.Rank == restaurant2.Rank) ? 0 : -1 : -1 : 1;
                        }
                    });
                    sortPopularity.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_likegreen_down), null, null);
                    sortPopularity.invalidate();
                }
                closeOtherSort(3);
                isSortPop = !isSortPop;
                adapter.notifyDataSetChanged();
                CloseSortOption();
            }
        });
    }

    /**
     * Given the sort just used (1 rating, 2 cost, 3 popularity), resets the other two to their
     * neutral icons and clears their direction flags; any other value changes nothing.
     */
    private void closeOtherSort(int i) {
        switch (i) {
            case 1:
                sortPopularity.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_like), null, null);
                sortPopularity.invalidate();
                sortCost.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_coin_down), null, null);
                sortCost.invalidate();
                isSortCost = false;
                isSortPop = false;
                break;
            case 2:
                sortRating.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_rate_down), null, null);
                sortRating.invalidate();
                sortPopularity.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_like), null, null);
                sortPopularity.invalidate();
                isSortRating = false;
                isSortPop = false;
                break;
            case 3:
                sortRating.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_rate_down), null, null);
                sortRating.invalidate();
                sortCost.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sort_coin_down), null, null);
                sortCost.invalidate();
                isSortRating = false;
                isSortCost = false;
                break;
        }
    }

    private LinearLayout filterApply;

    /**
     * One flag per budget slab; the slab click handler keeps at most one set, and SetupFilter maps
     * them to prices above 0 up to 500, above 500 up to 1000, above 1000 up to 3000, and above
     * 3000.
     */
    private boolean IS_BUDGET_0;
    private boolean IS_BUDGET_500;
    private boolean IS_BUDGET_1000;
    private boolean IS_BUDGET_3000;

    /**
     * Slides the sort panel up by its own height over 200 ms while fading the overlay to 0, then
     * hides both and restores the button colour when the animation ends. The visible flag is
     * cleared at once, before the animation finishes.
     */
    private void CloseSortOption() {
        ViewPropertyAnimator.animate(sortContainer).translationY(-sortContainer.getHeight()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                ViewPropertyAnimator.animate(searchOverlay).alpha(0f).setDuration(200).start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                searchOverlay.setVisibility(View.GONE);
                sortContainer.setVisibility(View.GONE);
                sortBtn.setBackgroundColor(getResources().getColor(R.color.zomato_red));

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
        isSortContainerVisibile = false;
    }

    /**
     * Wires the four filter section tabs, the filter pager, the overlay and the filter and sort
     * buttons. The tab listeners use filterPager, which is assigned further down; that works
     * because they read the field only when tapped.
     */
    private void ActionbarAnimation() {

        sectionLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page indices match FilterPageAdapter: 0 location, 1 cuisine, 2 budget, 3 more;
                // the triangle slides to the tapped tab's x position.
                filterPager.setCurrentItem(0);
                ViewPropertyAnimator.animate(triangle).translationX(ViewHelper.getX(view)).start();
            }
        });

        sectionCuisine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterPager.setCurrentItem(1);
                ViewPropertyAnimator.animate(triangle).translationX(ViewHelper.getX(view)).start();
            }
        });

        sectionBudget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterPager.setCurrentItem(2);
                ViewPropertyAnimator.animate(triangle).translationX(ViewHelper.getX(view)).start();
            }
        });

        sectionMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterPager.setCurrentItem(3);
                ViewPropertyAnimator.animate(triangle).translationX(ViewHelper.getX(view)).start();
            }
        });

        filterPager = (ViewPager) findViewById(R.id.pager);
        filterAdapter = new FilterPageAdapter();
        filterPager.setAdapter(filterAdapter);
        filterPager.setCurrentItem(0);


        // Tapping the dimmed area closes whichever panel is open.
        searchOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isFiltersContainerVisibile) {
                    CloseFilterOption();
                } else if (isSortContainerVisibile) {
                    CloseSortOption();
                }

            }
        });
        filtersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while filters are disabled; if either panel is open the tap only closes
                // it.
                if(isFiltersEnabled) {
                    if (isFiltersContainerVisibile) {
                        CloseFilterOption();
                    } else if (isSortContainerVisibile) {
                        CloseSortOption();
                    } else {
                        //show
                        filterSection.setVisibility(View.VISIBLE);
                        searchOverlay.setVisibility(View.VISIBLE);
                        // Puts the panel its own height above its place and the overlay fully
                        // transparent, then slides the panel to 0 and fades the overlay to 0.6
                        // over 200 ms.
                        ViewHelper.setY(filterSection, -filterSection.getHeight());
                        ViewHelper.setAlpha(searchOverlay, 0f);
                        ViewPropertyAnimator.animate(filterSection).translationY(0).setDuration(200).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                ViewPropertyAnimator.animate(searchOverlay).alpha(0.6f).setDuration(200).start();
                                filtersBtn.setBackgroundColor(getResources().getColor(R.color.zomato_red_feedback));
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        }).start();

                        // Set at once, so a second tap during the slide closes the panel.
                        isFiltersContainerVisibile = true;
                    }
                }
            }
        });

        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the filter button, gated by isSortEnabled.
                if(isSortEnabled) {
                    if (isSortContainerVisibile) {
                        CloseSortOption();
                    } else if (isFiltersContainerVisibile) {
                        CloseFilterOption();
                    } else {
                        searchOverlay.setVisibility(View.VISIBLE);
                        sortContainer.setVisibility(View.VISIBLE);
                        ViewHelper.setTranslationY(sortContainer, -sortContainer.getHeight());
                        ViewHelper.setAlpha(searchOverlay, 0f);
                        ViewPropertyAnimator.animate(sortContainer).translationY(0).setDuration(200).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                ViewPropertyAnimator.animate(searchOverlay).alpha(0.6f).setDuration(200).start();
                                sortBtn.setBackgroundColor(getResources().getColor(R.color.zomato_red_feedback));

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        }).start();
                        isSortContainerVisibile = true;
                    }
                }
            }
        });


    }

    /**
     * Supplies the four filter pages and receives their input: it is the checked-change listener
     * for the more toggles and the click listener for the budget slabs, writing the activity's
     * filter flags that SetupFilter reads.
     */
    private class FilterPageAdapter extends PagerAdapter implements CompoundButton.OnCheckedChangeListener,
            View.OnClickListener {

        @Override
        public int getCount() {
            // Fixed at four, so instantiateItem only sees positions 0 to 3.
            return 4;
        }

        private View locationView;
        private View cuisineView;
        private View budgetView;
        private View moreView;

        private ListView locationList;
        private ListView cuisineList;
        private EditText locationListFilter;
        private EditText cuisineListFilter;

        private List<Region> regions;
        private ArrayList<Cuisine> cuisines;
        private ToggleButton opennowCheck;
        private ToggleButton star45Check;
        private ToggleButton servesVegCheck;
        private ToggleButton outDoorCheck;
        private ToggleButton wifiCheck;
        private ToggleButton luxuryDiningCheck;
        private ToggleButton dessertsBakesCheck;
        private ToggleButton petFriendlyCheck;
        private ToggleButton cafeCheck;
        private ToggleButton roofTopCheck;
        private ToggleButton afternoonTeaCheck;
        private ToggleButton reservationCheck;
        private TextView costText1;
        private LinearLayout costSlab1;
        private LinearLayout costSlab2;
        private LinearLayout costSlab3;
        private TextView costText2;
        private TextView costText3;
        private TextView costText4;
        private LinearLayout costSlab4;

        /**
         * Inflates each page once and keeps it in a field, so the choices made on it survive when
         * the pager destroys and recreates the page. The page is added to the container and
         * returned as its own key, which isViewFromObject relies on.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            int resId = 0;

            switch (position) {
                case 0:

                    resId = R.layout.filters_location;


                    // Only a town gets the region list, filled from regions whose VilleName equals
                    // the location; for a region the layout is inflated fresh each time, with no
                    // list and no adapter.
                    if (isVille) {
                        if (locationView == null) {
                            locationView = inflater.inflate(resId, null);
                            locationList = (ListView) locationView.findViewById(R.id.localities_list);
                            locationListFilter = (EditText) locationView.findViewById(R.id.location_list_filter);
                            locationListFilter.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                    // Typing narrows the region list through RegionListAdapter's
                                    // prefix filter.
                                    regionAdapter.getFilter().filter(charSequence);
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {

                                }
                            });
                            try {
                                regions = regionDao.queryBuilder().where()
                                        .eq("VilleName", locationName).query();

                                regionAdapter = new RegionListAdapter(context, R.layout.row_region_list, regions);
                                locationList.setAdapter(regionAdapter);
                            } catch (Exception e) {
                                Log.e("", "", e);
                            }
                        }
                    } else {
                        locationView = inflater.inflate(resId, null);
                    }
                    view = locationView;
                    break;
                case 1:

                    resId = R.layout.filters_cusines;
                    if (cuisineView == null) {
                        cuisineView = inflater.inflate(resId, null);
                        cuisineList = (ListView) cuisineView.findViewById(R.id.cuisines_list);
                        cuisineListFilter = (EditText) cuisineView.findViewById(R.id.cuisine_list_filter);
                        cuisineListFilter.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                cuisineAdapter.getFilter().filter(charSequence);
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                        try {
                            cuisines = new ArrayList<>();
                            // Cuisine names come from the cuisines string array resource, each
                            // wrapped in a Cuisine.
                            String[] list = getResources().getStringArray(R.array.cuisines);
                            for (String s : list) {
                                cuisines.add(new Cuisine(s));
                            }
                            // Reuses the row_region_list row layout for cuisines.
                            cuisineAdapter = new CuisineListAdapter(context, R.layout.row_region_list, cuisines);
                            cuisineList.setAdapter(cuisineAdapter);
                        } catch (Exception e) {
                            Log.e(getPackageName(), "", e);
                        }
                    }
                    view = cuisineView;
                    break;
                case 2:

                    resId = R.layout.filters_budget;
                    if (budgetView == null) {
                        // The four slabs share this adapter as click listener; onClick tells them
                        // apart by view id.
                        budgetView = inflater.inflate(resId, null);

                        costSlab1 = (LinearLayout) budgetView.findViewById(R.id.cost_slab_1);
                        costSlab1.setOnClickListener(this);
                        costSlab2 = (LinearLayout) budgetView.findViewById(R.id.cost_slab_2);
                        costSlab2.setOnClickListener(this);
                        costSlab3 = (LinearLayout) budgetView.findViewById(R.id.cost_slab_3);
                        costSlab3.setOnClickListener(this);
                        costSlab4 = (LinearLayout) budgetView.findViewById(R.id.cost_slab_4);
                        costSlab4.setOnClickListener(this);

                        costText1 = (TextView) budgetView.findViewById(R.id.cost_text_1);
                        costText2 = (TextView) budgetView.findViewById(R.id.cost_text_2);
                        costText3 = (TextView) budgetView.findViewById(R.id.cost_text_3);
                        costText4 = (TextView) budgetView.findViewById(R.id.cost_text_4);

                    }
                    view = budgetView;
                    break;
                case 3:
                    resId = R.layout.filters_more;

                    if (moreView == null) {

                        moreView = inflater.inflate(resId, null);

                        // Every toggle shares this adapter as listener; onCheckedChanged maps each
                        // id to its flag.
                        opennowCheck = (ToggleButton) moreView.findViewById(R.id.opennow_check);
                        opennowCheck.setOnCheckedChangeListener(this);
                        star45Check = (ToggleButton) moreView.findViewById(R.id.star45_check);
                        star45Check.setOnCheckedChangeListener(this);
                        servesVegCheck = (ToggleButton) moreView.findViewById(R.id.servesveg_check);
                        servesVegCheck.setOnCheckedChangeListener(this);
                        outDoorCheck = (ToggleButton) moreView.findViewById(R.id.outdoor_check);
                        outDoorCheck.setOnCheckedChangeListener(this);
                        wifiCheck = (ToggleButton) moreView.findViewById(R.id.wifi_check);
                        wifiCheck.setOnCheckedChangeListener(this);
                        luxuryDiningCheck = (ToggleButton) moreView.findViewById(R.id.luxury_dining_check);
                        luxuryDiningCheck.setOnCheckedChangeListener(this);
                        dessertsBakesCheck = (ToggleButton) moreView.findViewById(R.id.desserts_bakes_check);
                        dessertsBakesCheck.setOnCheckedChangeListener(this);
                        petFriendlyCheck = (ToggleButton) moreView.findViewById(R.id.pet_friendly_check);
                        petFriendlyCheck.setOnCheckedChangeListener(this);
                        cafeCheck = (ToggleButton) moreView.findViewById(R.id.cafe_check);
                        cafeCheck.setOnCheckedChangeListener(this);

                        roofTopCheck = (ToggleButton) moreView.findViewById(R.id.rooftop_check);
                        roofTopCheck.setOnCheckedChangeListener(this);
                        afternoonTeaCheck = (ToggleButton) moreView.findViewById(R.id.afternoon_tea_check);
                        afternoonTeaCheck.setOnCheckedChangeListener(this);
                        reservationCheck = (ToggleButton) moreView.findViewById(R.id.reservation_check);
                        reservationCheck.setOnCheckedChangeListener(this);
                    }
                    view = moreView;
                    break;
                default:
                    view = null;
                    break;
            }

            collection.addView(view, 0);

            return view;
        }

        /**
         * Detaches the page; the view cached in its field is kept for the next instantiateItem.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        /**
         * No state is saved for the pager.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * Copies a toggle's new state into its flag, then updates the checked count. An unknown id
         * gets a not-supported toast but still changes the count.
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()) {
                case R.id.opennow_check:
                    IS_OPEN = b;
                    break;
                case R.id.star45_check:
                    IS_IN_45_STARS_HOTELS = b;
                    break;
                case R.id.servesveg_check:
                    IS_SERVES_VEG = b;
                    break;
                case R.id.outdoor_check:
                    IS_OUTDOOR_SEATING = b;
                    break;
                case R.id.wifi_check:
                    IS_WIFI = b;
                    break;
                case R.id.luxury_dining_check:
                    IS_LUXURY_DINING = b;
                    break;
                case R.id.desserts_bakes_check:
                    IS_DESERTS_BAKES = b;
                    break;
                case R.id.pet_friendly_check:
                    IS_PET_FRIENDLY = b;
                    break;
                case R.id.cafe_check:
                    IS_CAFE = b;
                    break;
                case R.id.rooftop_check:
                    IS_ROOF_TOP_RESTAURANT = b;
                    break;
                case R.id.afternoon_tea_check:
                    IS_AFTERNOON_TEA = b;
                    break;
                case R.id.reservation_check:
                    IS_RESERVATION = b;
                    break;
                default:
                    Toast.makeText(context, compoundButton.getText() + " is not supported yet", Toast.LENGTH_SHORT).show();

                    break;
            }

            updateCheckedCount(b);
        }

        /**
         * Keeps a running count of toggles that are on. Checking wifi and cafe gives 2; unchecking
         * wifi gives 1, so MORE_FILTER_ON stays true and the More tab keeps its open icon, which
         * is set only on the change from off to on.
         */
        private void updateCheckedCount(boolean b) {
            if (b) {
                checkedCount++;
            } else {
                checkedCount--;
            }

            if (checkedCount > 0) {
                if(!MORE_FILTER_ON){
                    sectionMore.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.search_moreopen), null, null);
                }
                MORE_FILTER_ON = true;

            } else {
                MORE_FILTER_ON = false;
                sectionMore.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.search_more), null, null);
            }

        }

        /**
         * Each slab first clears the other three flags and icons, then toggles its own, so a
         * second tap on a selected slab unselects it. BUDGET_FILTER_ON and the Budget tab icon are
         * then recomputed from the four flags.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cost_slab_1:
                    deselectOne();
                    //condition to check if already has image filter selected
                    if (IS_BUDGET_0)
                        costText1.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin), null, null);
                    else
                        costText1.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coingreen), null, null);
                    IS_BUDGET_0 = !IS_BUDGET_0;

                    break;
                case R.id.cost_slab_2:
                    deselectTwo();
                    if (IS_BUDGET_500)
                        costText2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin2), null, null);
                    else
                        costText2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coingreen2), null, null);
                    IS_BUDGET_500 = !IS_BUDGET_500;

                    break;
                case R.id.cost_slab_3:
                    deselectThree();
                    if (IS_BUDGET_1000)
                        costText3.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin3), null, null);
                    else
                        costText3.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coingreen3), null, null);
                    IS_BUDGET_1000 = !IS_BUDGET_1000;

                    break;
                case R.id.cost_slab_4:
                    deselectFort();
                    if (IS_BUDGET_3000)
                        costText4.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin4), null, null);
                    else
                        costText4.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coingreen4), null, null);
                    IS_BUDGET_3000 = !IS_BUDGET_3000;

                    break;
            }

            BUDGET_FILTER_ON = IS_BUDGET_0 || IS_BUDGET_500 || IS_BUDGET_1000|| IS_BUDGET_3000;
            if(BUDGET_FILTER_ON){
                sectionBudget.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.search_dollaropen), null, null);
            }else{
                sectionBudget.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.search_dollar), null, null);
            }
        }

        /**
         * Clears the flags and icons of slabs 2 to 4; each deselect method leaves out the slab
         * being tapped so its own toggle can act on it.
         */
        private void deselectOne() {
            IS_BUDGET_500 = IS_BUDGET_1000 = IS_BUDGET_3000 = false;
            costText2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin2), null, null);
            costText3.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin3), null, null);
            costText4.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin4), null, null);
        }

        private void deselectTwo() {
            IS_BUDGET_0 = IS_BUDGET_1000 = IS_BUDGET_3000 = false;
            costText1.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin), null, null);
            costText3.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin3), null, null);
            costText4.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin4), null, null);
        }

        private void deselectThree() {
            IS_BUDGET_0 = IS_BUDGET_500 = IS_BUDGET_3000 = false;
            costText1.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin), null, null);
            costText2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin2), null, null);
            costText4.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin4), null, null);
        }

        private void deselectFort() {
            IS_BUDGET_0 = IS_BUDGET_500 = IS_BUDGET_1000 = false;
            costText1.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin), null, null);
            costText2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin2), null, null);
            costText3.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.filter_coin3), null, null);
        }
    }

    /**
     * Lists the town's regions with check boxes. regions is the list shown, narrowed by getFilter;
     * original is the full list, used to collect selections so regions hidden by the filter still
     * count.
     */
    private class RegionListAdapter extends ArrayAdapter<Region> implements Filterable {
        private List<Region> regions;
        private Context context;
        private int resource;
        private List<Region> original;
        private ArrayList<Region> selectedRegion;
        private Region region;

        public RegionListAdapter(Context context, int resource, List<Region> objects) {
            super(context, resource, objects);
            // Both fields start as the same list object; the filter later replaces regions with a
            // new list.
            original = objects;
            this.regions = objects;
            this.context = context;
            this.resource = resource;
        }

        @Override
        public int getCount() {
            // Counts the shown list, so filtering changes the number of rows.
            return regions != null ? regions.size() : 0;
        }

        @Override
        public Region getItem(int i) {
            return regions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycles rows through ViewHolder and binds the name and check state. The click listener
         * is set again on each bind so it uses the position being bound.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resource, null);
                viewHolder = new ViewHolder((TextView) view.findViewById(R.id.regiontextView), (CheckBox) view.findViewById(R.id.regionCheck));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();

            }
            region = regions.get(position);
            viewHolder.cityName.setText(region.Name);
            viewHolder.cityChecked.setChecked(region.isChecked);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips isChecked on the Region object, which is the same object held in
                    // original, so setSelection sees the change.
                    final Region region = regions.get(position);
                    region.isChecked = !region.isChecked;
                    viewHolder.cityChecked.setChecked(region.isChecked);
                    RegionListAdapter.this.setSelection();
                }
            });

            return view;
        }

        /**
         * Rebuilds selectedRegion from every checked region in original, then sets
         * LOCATION_FILTER_ON and the Location tab icon by whether any is checked.
         */
        private void setSelection() {
            if (selectedRegion == null) {
                selectedRegion = new ArrayList<>();
            }
            selectedRegion.clear();
            for (Region r : original) {
                if (r.isChecked) {
                    selectedRegion.add(r);
                }
            }

            if (selectedRegion != null && selectedRegion.size() > 0) {
                LOCATION_FILTER_ON = true;
                sectionLocation.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.search_locationopen), null, null);
            }else{
                sectionLocation.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.search_location),null, null);
                LOCATION_FILTER_ON = false;
            }
        }

        /**
         * Replaces only the source list for filtering and selection; the shown list is left as it
         * is.
         */
        public void setListRegion(ArrayList<Region> listRegion) {
            original = listRegion;
        }

        /**
         * Returns an empty list before the first selection, never null.
         */
        public ArrayList<Region> getSelectedRegion() {
            return selectedRegion != null ? selectedRegion : new ArrayList<Region>();
        }

        /**
         * Case-insensitive prefix match on Name against original: typing ma keeps Maple but not
         * Amara. Results are published by swapping regions and notifying the list.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    regions = (ArrayList<Region>) filterResults.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<Region> FilteredArrayNames = new ArrayList<Region>();

                    // Lower-cases the typed text once before the loop; each Name is lower-cased at
                    // its comparison.
                    charSequence = charSequence.toString().toLowerCase();
                    for (int i = 0; i < original.size(); i++) {
                        Region dataNames = original.get(i);
                        if (dataNames.Name.toLowerCase().startsWith(charSequence.toString())) {
                            FilteredArrayNames.add(dataNames);
                        }
                    }

                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;

                    Log.d(context.getPackageName(), results.values.toString());
                    return results;
                }
            };
            return filter;
        }
    }


    /**
     * Same structure as RegionListAdapter for cuisines: cuisines is shown, original is the full
     * list, and selections set CUISINE_FILTER_ON and the Cuisine tab icon.
     */
    private class CuisineListAdapter extends ArrayAdapter<Cuisine> implements Filterable {

        private ArrayList<Cuisine> cuisines;
        private Context context;
        private int resource;
        private ArrayList<Cuisine> original;
        private ArrayList<Cuisine> selectedCuisine;
        private Cuisine cuisine;

        public CuisineListAdapter(Context context, int resource, ArrayList<Cuisine> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
            this.original = objects;
            this.cuisines = objects;
        }

        @Override
        public int getCount() {
            return cuisines != null ? cuisines.size() : 0;
        }

        @Override
        public Cuisine getItem(int i) {
            return cuisines.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resource, null);
                viewHolder = new ViewHolder((TextView) view.findViewById(R.id.regiontextView), (CheckBox) view.findViewById(R.id.regionCheck));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();

            }

            cuisine = cuisines.get(position);
            viewHolder.cityName.setText(cuisine.Name);
            viewHolder.cityChecked.setChecked(cuisine.IsChecked);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the shared Cuisine object, so setSelection, which scans original,
                    // counts it even after the shown list is filtered.
                    final Cuisine cuisine = cuisines.get(position);
                    cuisine.IsChecked = !cuisine.IsChecked;
                    viewHolder.cityChecked.setChecked(cuisine.IsChecked);
                    CuisineListAdapter.this.setSelection();
                }
            });

            return view;
        }

        /**
         * Rebuilds selectedCuisine from every checked cuisine in original; the Cuisine tab shows
         * its open icon while at least one is checked.
         */
        private void setSelection() {
            if (selectedCuisine == null) {
                selectedCuisine = new ArrayList<>();
            }
            selectedCuisine.clear();
            for (Cuisine r : original) {
                if (r.IsChecked) {
                    selectedCuisine.add(r);
                }
            }

            if (selectedCuisine != null && selectedCuisine.size() > 0) {
                CUISINE_FILTER_ON = true;
                sectionCuisine.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.search_cuisineopen), null, null);
            } else {
                sectionCuisine.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.search_cuisine), null, null);
                CUISINE_FILTER_ON = false;
            }
        }

        public void setListCuisine(ArrayList<Cuisine> listCuisine) {
            original = listCuisine;
        }

        public ArrayList<Cuisine> getSelectedCuisine() {
            return selectedCuisine != null?selectedCuisine : new ArrayList<Cuisine>();
        }

        /**
         * Prefix filter like the region one, case-insensitive: typing it keeps names that start
         * with It or it.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    cuisines = (ArrayList<Cuisine>) filterResults.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<Cuisine> FilteredArrayNames = new ArrayList<>();

                    charSequence = charSequence.toString().toLowerCase();
                    for (int i = 0; i < original.size(); i++) {
                        Cuisine dataNames = original.get(i);
                        if (dataNames.Name.toLowerCase().startsWith(charSequence.toString())) {
                            FilteredArrayNames.add(dataNames);
                        }
                    }

                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;

                    Log.d(context.getPackageName(), results.values.toString());
                    return results;
                }
            };
            return filter;
        }
    }

    /**
     * Created when the location page is first built; stays null for a region location, where no
     * list exists and LOCATION_FILTER_ON therefore never gets set.
     */
    private RegionListAdapter regionAdapter;
    private CuisineListAdapter cuisineAdapter;

    /**
     * Has the public (View) signature that a layout's android:onClick can bind to; it routes
     * through onBackPressed so open panels close first.
     */
    public void goBack(View v) {
        this.onBackPressed();
    }

    /**
     * Back closes an open filter or sort panel first; only with both closed does it leave the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (isFiltersContainerVisibile) {
            CloseFilterOption();
        } else if (isSortContainerVisibile) {
            CloseSortOption();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Applies the slide transition, then saves mIsLoading in mWasLoading and clears it.
     */
    @Override
    protected void onStart(){
        overridePendingTransition(R.anim.slide_in_right
                , R.anim.slide_out_left);
        super.onStart();
        // check for previous state
        mWasLoading = mIsLoading;
        mIsLoading = false;
    }

    /**
     * If a load was in progress at the last onStart, mIsLoading is set back to true.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // restore previous state
        if (mWasLoading) {
            mWasLoading = false;
            mIsLoading = true;
        }

    }

    /**
     * Mirror of CloseSortOption for the filter panel: slide up, fade the overlay, then hide both
     * and restore the filter button colour.
     */
    private void CloseFilterOption() {
        ViewPropertyAnimator.animate(filterSection).translationY(-filterSection.getHeight()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                ViewPropertyAnimator.animate(searchOverlay).setDuration(200).alpha(0).start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                searchOverlay.setVisibility(View.GONE);
                filterSection.setVisibility(View.GONE);
                filtersBtn.setBackgroundColor(getResources().getColor(R.color.zomato_red));
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
        isFiltersContainerVisibile = false;
    }

    /**
     * Rebuilds the shown list from restaurants by running the active stages in a fixed order:
     * location, cuisine, budget, then each more toggle. filtered carries the result from stage to
     * stage, each stage keeping only matches, and every stage pushes its result to the adapter.
     * With no filter on, the full loaded list returns. The panel is closed in every case.
     */
    private void SetupFilter() {
        // Reset so the first active stage starts from the full loaded list.
        filtered = null;

        if (!LOCATION_FILTER_ON && !CUISINE_FILTER_ON && !BUDGET_FILTER_ON && !MORE_FILTER_ON) {
            updateRestaurantAdapter(new ArrayList<>(restaurants));
            filterText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.search_filter),null,null,null);

        } else {


            // The location stage builds filtered from scratch: selected names are joined as
            // North-East- and a restaurant is kept when that text contains its non-empty Region,
            // so a Region of East is kept.
            if (LOCATION_FILTER_ON) {
                if (filtered == null) {
                    filtered = new ArrayList<>();
                }

                String regions = "";
                for (Region r : regionAdapter.getSelectedRegion()) {
                    regions += r.Name+"-";
                }



                for (Restaurant restau : restaurants) {
                    if (restau.Region != null && !restau.Region.isEmpty()) {
                        if (regions.contains(restau.Region)) {
                            filtered.add(restau);
                        }
                    }
                }

                updateRestaurantAdapter(filtered);

            }

            // Keeps a restaurant when its Cuisine text contains any selected cuisine name,
            // ignoring case; the break stops at the first match so it is added once.
            if (CUISINE_FILTER_ON) {
                Log.e(getPackageName(), "selected cuisine : " + cuisineAdapter.getSelectedCuisine().size());

                // Starts from a copy of the whole loaded list when no earlier stage ran; the later
                // stages follow the same rule.
                if (filtered == null) {
                    filtered = new ArrayList<>(restaurants);
                }

                ArrayList<Restaurant> tmp = new ArrayList<>();

                for (Restaurant resto : filtered) {

                    for (Cuisine c : cuisineAdapter.getSelectedCuisine()) {
                        if (resto.Cuisine != null) {
                            if (resto.Cuisine.toLowerCase().contains(c.Name.toLowerCase())) {
                                tmp.add(resto);
                                break;
                            }
                        }
                    }
                    Log.e(getPackageName(), "resto " + resto.Name + " - " + resto.Cuisine);

                }

                filtered = new ArrayList<>(tmp);
                updateRestaurantAdapter(filtered);
            }
            // Only one slab can be set, so one range applies, top bound included: a getPrixMoyen
            // of 500 falls in the first slab and 750 in the second. A price of 0 or below matches
            // no slab.
            if (BUDGET_FILTER_ON) {
                if (filtered == null) {
                    filtered = new ArrayList<>(restaurants);
                }

                ArrayList<Restaurant> tmp = new ArrayList<>();

                if (IS_BUDGET_0) {
                    for (Restaurant resto : filtered) {
                        if (resto.getPrixMoyen() > 0 && resto.getPrixMoyen() <= 500) {
                            tmp.add(resto);
                        }
                    }
                } else if (IS_BUDGET_500) {
                    for (Restaurant resto : filtered) {
                        if (resto.getPrixMoyen() > 500 && resto.getPrixMoyen() <= 1000) {
                            tmp.add(resto);
                        }
                    }
                } else if (IS_BUDGET_1000) {
                    for (Restaurant resto : filtered) {
                        if (resto.getPrixMoyen() > 1000 && resto.getPrixMoyen() <= 3000 ) {
                            tmp.add(resto);
                        }
                    }
                } else if (IS_BUDGET_3000) {
                    for (Restaurant resto : filtered) {
                        if (resto.getPrixMoyen() > 3000 ) {
                            tmp.add(resto);
                        }
                    }
                }

                filtered = new ArrayList<>(tmp);
                updateRestaurantAdapter(filtered);
            }
            // Each more toggle narrows filtered further, so checking wifi and pet friendly keeps
            // only restaurants with both.
            if (MORE_FILTER_ON) {
                if (IS_OPEN) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }
                    // Hour and day are read once per apply; DAY_OF_WEEK runs from 1 for Sunday to
                    // 7 for Saturday and is compared with each RestauOpen.DayInt.
                    currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    currentDate = new Date();
                    Log.e("","day of week " +currentDay);
                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {

                        //is holidays??
                        boolean isHoliday = false;
                        // A restaurant is skipped while now lies between DayOffFrom and DayOffTo,
                        // both inclusive; with either date null it is not treated as on holiday.
                        if (resto.DayOffFrom != null && resto.DayOffTo != null) {
                            isHoliday = currentDate.compareTo(resto.DayOffFrom) >= 0 && currentDate.compareTo(resto.DayOffTo) <= 0;
                        }

                        Log.e("","is holiday "+ isHoliday +" from "+resto.DayOffFrom+" to "+resto.DayOffTo);

                        if (!isHoliday && resto.RestauOpens != null && resto.RestauOpens.size() > 0) {

                            for (RestauOpen restauOpen : resto.RestauOpens) {

                                if (restauOpen.DayInt == currentDay) {
                                    // Open when IsOpen is set and the whole hour lies in H11 to
                                    // H12 or H21 to H22, ends included: at hour 14 with 12 to 15
                                    // the restaurant is kept; at 16 it is kept only if the second
                                    // span covers 16.
                                    if (restauOpen.IsOpen && (currentHour >= restauOpen.H11 && currentHour <= restauOpen.H12 ||
                                            currentHour >= restauOpen.H21 && currentHour <= restauOpen.H22)) {
                                        tmp.add(resto);
                                    }

                                    Log.e("", "currentH: " + currentHour + " - restoOpen: " + restauOpen.IsOpen + " " + restauOpen.H11 + "->" + restauOpen.H12 + " and " + restauOpen.H21 + "->" + restauOpen.H22);
                                }
                            }
                        }

                    }


                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                    tmp.clear();

                }

                if (IS_WIFI) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        // A null flag counts as not matching, here and in the other boolean stages
                        // below.
                        if (resto.IsWifi != null) {
                            if (resto.IsWifi) {
                                tmp.add(resto);
                            }
                        }
                        Log.e(getPackageName(), "wifi is in :" + resto.IsWifi);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }

                if (IS_OUTDOOR_SEATING) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsOutdoorSeating != null) {
                            if (resto.IsOutdoorSeating) {
                                tmp.add(resto);
                            }
                        }
                        Log.e(getPackageName(), "outdoor :" + resto.IsOutdoorSeating);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }


                if (IS_IN_45_STARS_HOTELS) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsFourFiveStarHotel != null) {
                            if (resto.IsFourFiveStarHotel) {
                                tmp.add(resto);
                            }
                        }
                        Log.e(getPackageName(), "is 4/5 stars :" + resto.IsFourFiveStarHotel);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);

                }

                // The veg toggle keeps restaurants whose IsServeNoVegetarian is true.
                if (IS_SERVES_VEG) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsServeNoVegetarian != null) {
                            if (resto.IsServeNoVegetarian) {
                                tmp.add(resto);
                            }
                        }
                        Log.e(getPackageName(), "is serves vegetarian :" + resto.IsServeNoVegetarian);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }

                if (IS_LUXURY_DINING) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsLuxuryDining != null) {
                            if (resto.IsLuxuryDining) {
                                tmp.add(resto);
                            }
                        }
                        Log.e(getPackageName(), "is luxury dining :" + resto.IsLuxuryDining);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }

                if (IS_DESERTS_BAKES) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsDessertsBakes != null) {
                            if (resto.IsDessertsBakes) {
                                tmp.add(resto);
                            }
                        }
                        Log.e(getPackageName(), "is desserts and bakes :" + resto.IsDessertsBakes);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }

                if (IS_PET_FRIENDLY) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsPetFriendly != null) {
                            if (resto.IsPetFriendly) {
                                tmp.add(resto);
                            }
                        }
                        Log.e(getPackageName(), "IsPetFriendly :" + resto.IsPetFriendly);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }

                if (IS_CAFE) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        // Café matching is by Category text, lower-cased, containing café with its
                        // accent.
                        if (resto.Category != null && resto.Category.toLowerCase().contains("café")) {
                            tmp.add(resto);
                        }
                        Log.e(getPackageName(), "café :" + resto.Category);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }

                if (IS_ROOF_TOP_RESTAURANT) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsRoofTop != null && resto.IsRoofTop) {
                            tmp.add(resto);
                        }
                        Log.e(getPackageName(), "IsRoofTop :" + resto.IsRoofTop);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }

                if (IS_AFTERNOON_TEA) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsAfternoonTea != null && resto.IsAfternoonTea) {
                            tmp.add(resto);
                        }
                        Log.e(getPackageName(), "IsAfternoonTea :" + resto.IsAfternoonTea);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }

                if (IS_RESERVATION) {
                    if (filtered == null) {
                        filtered = new ArrayList<>(restaurants);
                    }

                    ArrayList<Restaurant> tmp = new ArrayList<>();

                    for (Restaurant resto : filtered) {
                        if (resto.IsReservation != null) {
                            if (resto.IsReservation) {
                                tmp.add(resto);
                            }
                        }
                        Log.e(getPackageName(), "IsReservation :" + resto.IsReservation);
                    }

                    filtered = new ArrayList<>(tmp);
                    updateRestaurantAdapter(filtered);
                }
            }

            // The tick icon shows that a filter is applied, even when the result is empty.
            filterText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.search_filtertick), null, null,null);

        }

        // Closes the panel whether or not any filter was applied.
        CloseFilterOption();
    }

    /**
     * Working list of SetupFilter; null means no stage has run yet in the current apply.
     */
    private List<Restaurant> filtered = null;

    /**
     * Replaces the adapter's data with the given list and shows the filter-specific empty message
     * when it is empty. The loading footer is removed in every case, inside a try so a failure
     * there does not stop the update.
     */
    private void updateRestaurantAdapter(List<Restaurant> newList) {
        adapter.data = newList;
        adapter.notifyDataSetChanged();

        if (newList.size() <= 0) {
            empty1.setText(getString(R.string.no_data_filter_active));
            searchResultsNoResultsContainer.setVisibility(View.VISIBLE);
            searchResultContainer.setVisibility(View.GONE);
        } else {
            searchResultsNoResultsContainer.setVisibility(View.GONE);
            searchResultContainer.setVisibility(View.VISIBLE);
        }

        try {
            listResto.removeFooterView(mFooterView);
        } catch (Exception ex) {
            Log.e("", "", ex);
        }

    }

    /**
     * Stores each restaurant and its children and returns them in server order, or null when array
     * is null. The tasks call it from their background thread and append the result to
     * restaurants.
     */
    private List<Restaurant> saveRestaurantToDb(Restaurant[] array) throws SQLException {
        List<Restaurant> restaurantsToAdd = null;
        if (array != null) {
            restaurantsToAdd = new ArrayList<>();

            for (Restaurant resto : array) {
                // OldVersion is kept from the stored row before createOrUpdate, so the server's
                // copy does not overwrite the local value.
                final Restaurant restoTmp = restaurantDao.queryForId(resto.ID);
                if (restoTmp != null) {
                    resto.OldVersion = restoTmp.OldVersion;
                }
                restaurantDao.createOrUpdate(resto);
                if (resto.PhotoThumbList != null && resto.PhotoThumbList.size() > 0) {

                    // a newer version replaces the stored photos
                    if(resto.OldVersion < resto.Version) {
                        try {

                            // With version 2 arriving over a stored 1, every photo row for this
                            // restaurant is deleted, then OldVersion becomes 2 and is saved, so a
                            // later load of version 2 keeps its photos.
                            DeleteBuilder<PhotoWithThumb, Integer> photoWithThumbIntegerDeleteBuilder = photoWithThumbsDao.deleteBuilder();
                            photoWithThumbIntegerDeleteBuilder.where().eq("Restaurant_id", resto.ID);
                            final int deleted = photoWithThumbIntegerDeleteBuilder.delete();

                            Log.e("", "deleted "+deleted+" idresto "+resto.ID+" old "+resto.OldVersion+" new "+resto.Version);

                            resto.OldVersion = resto.Version;
                            restaurantDao.update(resto);

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    // Each photo, table attribute, opening-hours row and zone gets its Restaurant
                    // set before saving, so its foreign key points to this restaurant.
                    for (PhotoWithThumb photo : resto.PhotoThumbList) {
                        photo.Restaurant = resto;
                        photoWithThumbsDao.createOrUpdate(photo);
                    }
                }

                if (resto.TableAttributes != null && resto.TableAttributes.size() > 0) {
                    for (TableAttribute tableAttribute : resto.TableAttributes) {
                        tableAttribute.Restaurant = resto;
                        tableAttributeDao.createOrUpdate(tableAttribute);
                    }
                }

                if (resto.RestauOpens != null && resto.RestauOpens.size() > 0) {
                    for (RestauOpen restauOpen : resto.RestauOpens) {
                        restauOpen.Restaurant = resto;
                        restauOpenDao.createOrUpdate(restauOpen);
                    }
                }

                if (resto.ZoneActivity != null && resto.ZoneActivity.size() > 0) {
                    for (ZoneActivity zoneActivity : resto.ZoneActivity) {
                        zoneActivity.Restaurant = resto;
                        zoneDao.createOrUpdate(zoneActivity);
                    }
                }

                // Added even when it has no children; the list keeps the server array's order.
                restaurantsToAdd.add(resto);
            }
        }

        return restaurantsToAdd;
    }
}
