/*
 * Home screen fragment that shows a panel for picking a Ville and a pager of premium restaurants
 * and collections for the selected one. The caller must run init before the view is created,
 * because init supplies the context, the database helper, the Ville DAO, the Gson instance and the
 * pager adapter that onCreateView and initUi use. onCreateView reads the selected Ville from the
 * local database and passes it to GetPremiumResto. That method either starts getCollectionAsync,
 * which downloads the data, saves it and fills the pager, or calls displayLocalCollection, which
 * rebuilds the pager from stored rows. When no Ville rows are stored, getVilleAsync fetches them.
 * Picking a Ville in the panel, or detecting one from the GSM cell, writes the Selected flag back
 * to the database.
 */
package com.brirovio.apps.foodz.fragments.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.ListRestaurantActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.adapters.ListVilleAdapter;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Collection;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.RestauOpen;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.RestaurantInCollection;
import com.brirovio.apps.foodz.model.TableAttribute;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.ZoneActivity;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.pagers.CollectionPagerAdapter;
import com.brirovio.apps.foodz.pagers.FlipperPagerAdapter;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.brirovio.apps.foodz.viewmodel.CollectionViewModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Built through init rather than through constructor arguments. The fields hold the views found in
 * initUi, the DAOs fetched lazily from dbHelper, and whether the city panel is open.
 */
public class homeFragment extends Fragment {


    /**
     * Ville rows shown in the selector: read ordered by Code in onCreateView, or all stored rows
     * after getVilleAsync has saved the server list.
     */
    private List<Ville> villes;

    /**
     * Milliseconds used by every arrow rotation and every panel slide in this class.
     */
    public static final int DURATION = 200;
    /**
     * True while the city panel is shown. The arrow click, a row click and CloseAnimaion each flip
     * it.
     */
    public Boolean cityOpen = false;
    private ListVilleAdapter adapter;
    private ListView citiesListView;
    private ImageView cityArrow;
    private TextView homeCity;
    private LinearLayout homeCities;
    /**
     * Distance in pixels the panel is moved above its place while hidden. init replaces this
     * default with its offset argument.
     */
    private int citySearchHeight = 1515;
    private EditText searchCity;
    private EditText homeSearchText;
    private ViewPager topRestoPager;
    private CollectionPagerAdapter collectionAdapter;
    private FlipperPagerAdapter flipperAdapter;
    private List<Restaurant> restaurants;
    /**
     * Replaced by the handler given to init, and again by a new Handler in displayLocalCollection.
     * onPause and onResume act on whichever one is current.
     */
    public Handler handler = new Handler();
    /**
     * Index of the page the auto slide shows next. It is static, so all instances of this fragment
     * share it.
     */
    static int i = 0;
    private Context context;
    private boolean dbOpened = false;
    private Networking networking;
    private RestoDB db;
    private DatabaseHelper dbHelper;
    private Gson mGson;
    private EditText editText;
    /**
     * Built once in init. Prepared with no where clause, it sets Selected to false on every Ville
     * row.
     */
    private UpdateBuilder<Ville, Integer> villeUpdateBuilder;
    private Ville ville;
    private Dao<Collection, Integer> collectionDao;
    private Dao<RestaurantInCollection, Integer> restaurantInCollectionDao;
    private Dao<Restaurant, Integer> restaurantDao;
    private Dao<Ville, Integer> villeDao;
    private Dao<PhotoWithThumb, Integer> photoWithThumbsDao;
    private Dao<RestauOpen, Integer> restauOpenDao;
    private Dao<ZoneActivity, Integer> zoneDao;
    private Dao<TableAttribute, Integer> tableAttributeDao;
    private Client client;
    /**
     * Keeps a second tap on detect location from starting another lookup while one runs. It is
     * cleared when no lookup could start, or in the lookup's onPostExecute.
     */
    private boolean isCheckingLocation;
    /**
     * Created only in displayLocalCollection. Once posted, it posts itself again every 8000 ms.
     */
    public Runnable autoSlideRunnable;
    private ImageView detectLocationIcon;
    private ProgressBar detectLocationLoader;
    private LinearLayout detectLocation;
    private LinearLayout progressContainer;

    /**
     * Must run before onCreateView, which uses villeDao and collectionAdapter. It returns this so
     * the call can be chained onto construction. The context stored here is later replaced by the
     * hosting activity.
     */
    public homeFragment init(Context context, Handler handler, int offset, DatabaseHelper dbHelper, Dao<Ville, Integer> villeDao, Client client) {
        this.context = context;
        this.dbHelper = dbHelper;
        this.villeDao = villeDao;
        this.client = client;
        // Reads and writes byte arrays as Base64 strings, and dates in the zone-less pattern the
        // server uses. getCollectionAsync builds its own Gson the same way.
        mGson = new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        networking = new Networking();
        // Starts empty, so that initUi can attach it to the pager before any data arrives.
        collectionAdapter = new CollectionPagerAdapter(context, new ArrayList<Restaurant>(), new ArrayList<Collection>());
        this.handler = handler;
        this.citySearchHeight = offset;

        // A SQLException here is only logged, and init still returns the fragment with any DAO it
        // failed to get left null.
        try {
            getCollectionDao();
            getRestaurantInCollectionDao();
            getRestaurantDao();
            // Reused for every Ville selection made in the panel.
            villeUpdateBuilder = this.villeDao.updateBuilder();
        } catch (SQLException e) {
            Log.e("", "", e);
        }

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.home, container, false);

        try {


            // From here on, the adapter, the toasts and the helpers use the hosting activity as
            // their context.
            context = getActivity();
            collectionAdapter.setContext(context);
            initUi(rootView);
            try {

                // Only the first row with Selected true is used; null means no Ville has been
                // picked yet, and the pager then stays empty. Passing false to GetPremiumResto
                // lets stored data be shown unless the last download is old enough.
                this.ville = this.villeDao.queryBuilder().where().eq("Selected", true).queryForFirst();
                if (this.ville != null) {
                    GetPremiumResto(this.ville, false);
                    homeCity.setText(this.ville.Name);
                }
                villes = this.villeDao.queryBuilder().orderBy("Code", true).query();

                // With no stored Ville rows and no network, the selector is left without an
                // adapter; the search box's TextWatcher checks for that.
                if (villes != null && villes.size() > 0) {
                    initVilleSelector(villes);

                } else if (Helper.isNetworkAvailable(getActivity()) || Helper.isMobileNetworkAvailable(getActivity())) {
                    // On success the task stores the rows, reloads villes and calls
                    // initVilleSelector itself.
                    new getVilleAsync().execute();
                }

            } catch (Exception e) {
                Log.e("", "", e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Attaches a fresh adapter over the given list. A row click closes the panel, makes that Ville
     * the only selected one in the database and reloads the pager for it.
     */
    private void initVilleSelector(List<Ville> villes) {
        adapter = new ListVilleAdapter(getActivity(), R.layout.row_ville_list, villes, true);
        citiesListView.setAdapter(adapter);
        citiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The row is taken from the adapter's own list at the clicked position.
                Ville ville = adapter._listVille.get(position);
                homeCity.setText(ville.Name);
                // Slides the panel up by citySearchHeight and turns the arrow back to 0 degrees.
                // The panel is set to GONE only when the slide ends.
                ViewPropertyAnimator.animate(homeCities).translationY(-citySearchHeight).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        ViewPropertyAnimator.animate(cityArrow).rotation(0).setDuration(DURATION).start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        homeCities.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();

                // Order matters: the bulk update clears Selected on every row, and only then is
                // the chosen row written with Selected true. In the other order the chosen row
                // would be cleared as well.
                try {
                    ville.Selected = true;
                    homeFragment.this.ville = ville;
                    villeUpdateBuilder.updateColumnValue("Selected", false);
                    villeDao.update(villeUpdateBuilder.prepare());
                    villeDao.createOrUpdate(ville);
                    // Passing true starts a download whatever the cache age and network state,
                    // since selected is tested before the other conditions.
                    GetPremiumResto(ville, true);

                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Clearing the text also resets the list filter, through the TextWatcher set in
                // initUi.
                searchCity.setText("");
                // Flips the flag, because a row can only be clicked while the panel is open.
                cityOpen = !cityOpen ? true : false;

            }
        });
    }

    /**
     * Finds the views in the inflated layout and sets their listeners. It must run before anything
     * in the fragment shows or hides a view.
     */
    private void initUi(ViewGroup rootView) {
        citiesListView = (ListView) rootView.findViewById(R.id.cities_listview);
        cityArrow = (ImageView) rootView.findViewById(R.id.city_arrow);
        homeCity = (TextView) rootView.findViewById(R.id.home_city);
        homeCities = (LinearLayout) rootView.findViewById(R.id.home_cities);
        searchCity = (EditText) rootView.findViewById(R.id.search_city);
        searchCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // No list to filter before the cities are there.
                if (adapter != null)
                    adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        homeSearchText = (EditText) rootView.findViewById(R.id.home_search_text);

        // The pager gets the adapter created in init. Later loads replace the adapter's content
        // rather than the adapter itself.
        topRestoPager = (ViewPager) rootView.findViewById(R.id.view_pager);

        topRestoPager.setAdapter(collectionAdapter);

        progressContainer = (LinearLayout) rootView.findViewById(R.id.progress_container);

        detectLocation = (LinearLayout) rootView.findViewById(R.id.detect_location);
        detectLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FindMyLocation();
            }
        });
        detectLocationIcon = (ImageView) rootView.findViewById(R.id.detect_location_icon);
        detectLocationLoader = (ProgressBar) rootView.findViewById(R.id.detect_location_loader);

        // A search action with non-blank text opens ListRestaurantActivity. Blank text opens
        // nothing, but the action is still reported as handled.
        homeSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Trims the text, so a query of only spaces counts as empty.
                    String trim = (textView.getText() != null) ? textView.getText().toString().trim() : "";
                    if (!trim.isEmpty()) {
                        Intent intent = new Intent(getActivity(), ListRestaurantActivity.class);
                        // ListRestaurantActivity reads these values from the Bundle stored under
                        // the "bundle" extra.
                        Bundle b = new Bundle();
                        b.putInt("Search", 1);
                        b.putInt("choice", 5);
                        // The keyword search needs no city: none may be selected yet.
                        b.putString("RegionOrVille_name", ville != null ? ville.Name : null);
                        b.putString("location_type", "is_ville");
                        b.putString("RESTO_NAME", trim);
                        intent.putExtra("bundle", b);
                        startActivity(intent);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Toggles the city panel. Opening turns the arrow to 180 degrees and slides the panel
        // down; closing turns the arrow back, clears the filter text and slides the panel up.
        cityArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing. The flag is flipped at once, before the slide has finished.
                if (cityOpen) {
                    ViewPropertyAnimator.animate(view).rotation(0).setDuration(DURATION).start();
                    cityOpen = !cityOpen;
                    ViewPropertyAnimator.animate(homeCities).translationY(-citySearchHeight).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            searchCity.clearFocus();
                            searchCity.setText("");
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            homeCities.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
                } else {
                    // Opening. The panel is made visible and placed citySearchHeight above the top
                    // of its parent, then animated to its layout position at translation 0.
                    ViewPropertyAnimator.animate(view).rotation(180).setDuration(DURATION).start();
                    cityOpen = !cityOpen;
                    homeCities.setVisibility(View.VISIBLE);
                    ViewHelper.setY(homeCities, -citySearchHeight);
                    ViewPropertyAnimator.animate(homeCities).translationY(0).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            homeCities.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).setDuration(DURATION).start();
                }

            }
        });

    }

    /**
     * Swaps the locate icon for a spinner. If GetVilleByLocation starts no lookup, it shows the
     * unknown-city toast and puts the icon back at once; otherwise the lookup's onPostExecute does
     * that.
     */
    private void FindMyLocation() {

        if (!isCheckingLocation) {
            isCheckingLocation = !isCheckingLocation;
            detectLocationIcon.setVisibility(View.GONE);
            detectLocationLoader.setVisibility(View.VISIBLE);
            try {


                if (!GetVilleByLocation()) {
                    Toast.makeText(context, context.getString(R.string.city_unknown), Toast.LENGTH_SHORT).show();
                    detectLocationLoader.setVisibility(View.GONE);
                    detectLocationIcon.setVisibility(View.VISIBLE);
                    isCheckingLocation = false;
                }
            } catch (Exception e) {
                Log.e("", e.getMessage(), e);
            }
        }
    }

    // Asks the server for the city matching the current GSM cell
    private boolean GetVilleByLocation() {

        // True only when a lookup task was started. The detected Ville arrives later, in that
        // task's onPostExecute.
        boolean ret = false;
        try {

            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The network operator string starts with the three-digit MCC, and the rest of it is
            // the MNC.
            String networkOperator = tManager.getNetworkOperator();
            int cID = 0;
            int lac = 0;

            CellLocation cellLocation = tManager.getCellLocation();
            // Any CellLocation other than GsmCellLocation throws here. The outer catch then logs
            // it and false is returned.
            GsmCellLocation teleCellLocation = (GsmCellLocation) cellLocation;

            // A lookup needs a cell location, a non-empty operator string and a network
            // connection. Without any of them the method returns false.
            if (teleCellLocation != null && networkOperator != null && networkOperator.length() > 0) {

                cID = teleCellLocation.getCid();
                lac = teleCellLocation.getLac();
                // For an operator string such as "31026", MCC is 310 and MNC is 26. A leading zero
                // in the MNC is lost, so "31001" gives 1.
                int MCC = Integer.parseInt(networkOperator.substring(0, 3));
                int MNC = Integer.parseInt(networkOperator.substring(3));

                if (Helper.isNetworkAvailable(context) || Helper.isMobileNetworkAvailable(context)) {
                    // Its parameters come in the order cID, lac, MNC, MCC. doInBackground maps
                    // them to cellid, lac, mnc and mcc in the query string.
                    new AsyncTask<Integer, Integer, Integer>() {

                        String url = "https://203.0.113.1/resto/Api/RestoApi/GetUserVille";
                        Ville currentVille;

                        @Override
                        protected Integer doInBackground(Integer... params) {
                            try {
                                String res = networking.getHttpResponseAsString(this.url + "?cellid=" + params[0] + "&lac=" + params[1] + "&mnc=" + params[2] + "&mcc=" + params[3]);
                                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                                    this.currentVille = mGson.fromJson(res, Ville.class);
                                    if (this.currentVille != null) {
                                        // The detected row is marked Selected only if it is the
                                        // Ville already selected. So saving it never changes which
                                        // Ville is selected.
                                        this.currentVille.Selected = ville != null ? ville.ID == this.currentVille.ID : false;
                                        villeDao.createOrUpdate(this.currentVille);
                                    }

                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns the HTTP status, or -1 when no status line was received.
                            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
                        }

                        @Override
                        protected void onPostExecute(Integer integer) {

                            // On success the detected name goes into the panel's search box. The
                            // TextWatcher then filters the list down to it, so the user can still
                            // pick it; nothing is selected here.
                            switch (integer) {
                                case HttpStatus.SC_OK:
                                    if (this.currentVille != null) {
                                        searchCity.setText(this.currentVille.Name);
                                        Toast.makeText(context, context.getString(R.string.ville_auto_detected_message) + this.currentVille.Name, Toast.LENGTH_SHORT).show();
                                    }
                                default:
                                    break;
                            }
                            // Runs for every outcome, so the spinner is hidden and the guard
                            // cleared even when the request failed.
                            detectLocationLoader.setVisibility(View.GONE);
                            detectLocationIcon.setVisibility(View.VISIBLE);
                            isCheckingLocation = false;
                            super.onPostExecute(integer);
                        }
                    }.execute(cID, lac, MNC, MCC);

                    // Means only that the task was started, not that a Ville was found.
                    ret = true;

                }
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }

        return ret;
    }

    /**
     * It downloads when selected is true, or when Helper.DaysLeft from the last successful
     * download time to now is above 0 and a network is up. Otherwise it shows stored data. If
     * nothing is stored, it downloads when a network is up, or else shows the progress area and a
     * toast.
     */
    private void GetPremiumResto(final Ville ville, boolean selected) {


        if (selected || Helper.DaysLeft(new Date(Helper.YESTERDAY), new Date()) > 0 && (Helper.isNetworkAvailable(context) || Helper.isMobileNetworkAvailable(context))) {
            new getCollectionAsync().execute(ville.Name);
        } else {
            if (!displayLocalCollection(ville)) {
                if (Helper.isNetworkAvailable(getActivity()) || Helper.isMobileNetworkAvailable(getActivity())) {

                    new getCollectionAsync().execute(ville.Name);

                } else {
                    topRestoPager.setVisibility(View.INVISIBLE);
                    progressContainer.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "check your internet connection and try again ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Shows the Ville's premium restaurants and the active premium collections that hold at least
     * one of them, using rows already saved by getCollectionAsync. It returns true if either list
     * had rows, in which case the pager is filled and a new auto-slide runnable is made.
     */
    private Boolean displayLocalCollection(Ville ville) {
        Boolean dataDisplayed = false;

        List<Collection> ccollection = null;
        List<Restaurant> rResto = null;
        try {
            QueryBuilder<Restaurant, Integer> cityPremium = restaurantDao.queryBuilder();
            // The Ville is matched by its name, not by its ID.
            cityPremium.where().eq("IsPremium", true).and().eq("Ville", ville.Name);
            rResto = cityPremium.query();
            // Subquery of the collection IDs from link rows whose restaurant ID is among this
            // Ville's premium restaurants. cityPremium is reused, with only its ID column
            // selected, as the inner set.
            QueryBuilder<RestaurantInCollection, Integer> holding = restaurantInCollectionDao.queryBuilder().selectColumns(RestaurantInCollection.ID_COLLECTION);
            holding.where().in(RestaurantInCollection.ID_RESTAURANT, cityPremium.selectColumns("ID"));
            ccollection = collectionDao.queryBuilder().where().eq("IsActive", true).and().eq("IsPremium", true).and().in("Id", holding).query();
        } catch (SQLException e) {
            Log.e("", "", e);
        }

        // One non-empty list is enough to show the pager.
        if ((rResto != null && rResto.size() > 0) || (ccollection != null && ccollection.size() > 0)) {

            ArrayList<CollectionViewModel> collections = new ArrayList<>();
            // Restaurant entries come first with type 0, then collection entries with type 1. The
            // pager keeps this order, starting at page 0.
            for (final Restaurant r : rResto) {
                try {
                    // Only photos whose bytes are stored are loaded, so each entry's image can be
                    // shown without a download. The first such photo is used.
                    r.PhotoThumbList = getPhotoWithThumbsDao().queryBuilder().where().eq("Restaurant_id", r.ID).and().isNotNull("PhotoByte").query();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean hasPhoto = r.PhotoThumbList != null && !r.PhotoThumbList.isEmpty();
                CollectionViewModel cvm = new CollectionViewModel(r.ID,
                        r.Address,
                        r.Name,
                        hasPhoto ? r.PhotoThumbList.get(0).getPhoto() : null,
                        (hasPhoto ? r.PhotoThumbList.get(0).PhotoPath : null),
                        0,
                        r.PremiumOrder,
                        r,
                        null);

                collections.add(cvm);
            }

            if (ccollection != null && ccollection.size() > 0) {

                for (Collection rc : ccollection) {
                    collections.add(new CollectionViewModel(
                            rc.Id,
                            rc.Count + " restaurant(s)",
                            "Collection: " + rc.Title,
                            rc.getImage(),
                            rc.ImagePath,
                            1,
                            rc.PremiumOrder,
                            null,
                            rc));
                }

            }

            // Replaces the pager content and returns to the first page before the pager is shown.
            collectionAdapter.loadCollections(collections);
            topRestoPager.setCurrentItem(0);
            topRestoPager.setVisibility(View.VISIBLE);
            dataDisplayed = true;

            // The new runnable is not posted here. onResume posts it, after 5000 ms, once the
            // fragment resumes.
            handler = new Handler();
            this.autoSlideRunnable = new Runnable() {
                @Override
                public void run() {

                    // Wraps around after the last page. With 3 pages, i moves 0, 1, 2, 0, …
                    if (i >= collectionAdapter.getCount() - 1) {
                        i = 0;
                    } else {
                        i++;
                    }
                    topRestoPager.setCurrentItem(i, true);
                    handler.postDelayed(autoSlideRunnable, 8000);
                }
            };


        }
        return dataDisplayed;
    }

    /**
     * If the city panel is open, starts closing it and returns true; otherwise it changes nothing
     * and returns false.
     */
    public boolean CloseAnimaion() {
        boolean ret = false;
        if (cityOpen) {
            ViewPropertyAnimator.animate(homeCities).translationY(-citySearchHeight).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    ViewPropertyAnimator.animate(cityArrow).rotation(0).setDuration(DURATION).start();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    homeCities.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
            // Flipped at once rather than when the animation ends, so a second call while the
            // panel slides returns false.
            cityOpen = !cityOpen;
            ret = true;
        }

        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes pending slide posts so the pager stops turning while the fragment is paused.
        if (handler != null) {
            this.handler.removeCallbacks(this.autoSlideRunnable);
            Log.i("", "pause auto slide frag");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (handler != null) {
            // Restarts the slide 5000 ms after resume. Afterwards the runnable reposts itself
            // every 8000 ms.
            handler.postDelayed(autoSlideRunnable, 5000);
            Log.i("", "resume auto slide frag");
        }
    }

    /**
     * Like the other DAO getters below, it fetches the DAO from dbHelper on the first call and
     * returns that cached one afterwards.
     */
    private Dao<Collection, Integer> getCollectionDao() throws SQLException {
        if (this.collectionDao == null) {
            this.collectionDao = dbHelper.getCollectionDao();
        }

        return this.collectionDao;
    }

    private Dao<RestaurantInCollection, Integer> getRestaurantInCollectionDao() throws SQLException {
        if (this.restaurantInCollectionDao == null) {
            this.restaurantInCollectionDao = dbHelper.getRestaurantInCollectionDao();
        }

        return this.restaurantInCollectionDao;
    }

    private Dao<Restaurant, Integer> getRestaurantDao() throws SQLException {
        if (this.restaurantDao == null) {
            this.restaurantDao = dbHelper.getRestaurantDao();
        }

        return this.restaurantDao;
    }

    private Dao<RestauOpen, Integer> getRestauOpenDao() throws SQLException {

        if (this.restauOpenDao == null) {
            this.restauOpenDao = dbHelper.getRestauOpenDao();
        }

        return this.restauOpenDao;
    }

    private Dao<ZoneActivity, Integer> getZoneDao() throws SQLException {

        if (this.zoneDao == null) {
            this.zoneDao = dbHelper.getZoneActivitieDao();
        }


        return this.zoneDao;
    }

    private Dao<TableAttribute, Integer> getTableAttributeDao() throws SQLException {

        if (this.tableAttributeDao == null) {
            this.tableAttributeDao = dbHelper.getTableAttributeDao();
        }

        return this.tableAttributeDao;
    }

    private Dao<PhotoWithThumb, Integer> getPhotoWithThumbsDao() throws SQLException {

        if (this.photoWithThumbsDao == null) {
            this.photoWithThumbsDao = dbHelper.getPhotoWithThumbDao();
        }

        return this.photoWithThumbsDao;
    }

    /**
     * Saves each downloaded restaurant with its photos, table attributes, opening entries and zone
     * entries. Each child is pointed back to its restaurant before its upsert. Returns the same
     * objects in the same order, or null when the array is null.
     */
    private List<Restaurant> saveRestaurantToDb(Restaurant[] restaurantArray) throws SQLException {

        List<Restaurant> resto = null;

        if (restaurantArray != null) {
            resto = new ArrayList<>();

            Restaurant restoTmp = null;
            for (Restaurant r : restaurantArray) {
                // The stored OldVersion is copied onto the downloaded object, so the comparison
                // below is against what this device last stored.
                restoTmp = this.restaurantDao.queryForId(r.ID);
                if (restoTmp != null) {
                    r.OldVersion = restoTmp.OldVersion;
                }

                this.restaurantDao.createOrUpdate(r);

                if (r.PhotoThumbList != null && r.PhotoThumbList.size() > 0) {

                    // A newer version replaces the stored photos
                    if (r.OldVersion < r.Version) {
                        // Deletes the restaurant's stored photos and records OldVersion = Version.
                        // Example: stored OldVersion 2, downloaded Version 3: the photos are
                        // removed and OldVersion becomes 3, so a later download of version 3 keeps
                        // them.
                        try {
                            DeleteBuilder<PhotoWithThumb, Integer> photos = this.getPhotoWithThumbsDao().deleteBuilder();
                            photos.where().eq("Restaurant_id", r.ID);
                            photos.delete();

                            r.OldVersion = r.Version;
                            this.getRestaurantDao().update(r);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // These upserts run after any deletion, so on a version change the stored
                    // photo set becomes the downloaded one.
                    for (PhotoWithThumb photo : r.PhotoThumbList) {
                        photo.Restaurant = r;
                        this.getPhotoWithThumbsDao().createOrUpdate(photo);
                    }
                }


                if (r.TableAttributes != null && r.TableAttributes.size() > 0) {
                    for (TableAttribute tableAtra : r.TableAttributes) {
                        tableAtra.Restaurant = r;
                        this.getTableAttributeDao().createOrUpdate(tableAtra);
                    }

                }

                if (r.RestauOpens != null && r.RestauOpens.size() > 0) {
                    for (RestauOpen rOpen : r.RestauOpens) {
                        rOpen.Restaurant = r;
                        this.getRestauOpenDao().createOrUpdate(rOpen);

                    }
                }


                if (r.ZoneActivity != null && r.ZoneActivity.size() > 0) {
                    for (ZoneActivity z : r.ZoneActivity) {
                        z.Restaurant = r;
                        this.getZoneDao().createOrUpdate(z);
                    }
                }

                resto.add(r);
            }

        }

        return resto;
    }

    /**
     * Downloads the full Ville list, upserts every row, reloads villes from the database and, on
     * the UI thread, builds the selector.
     */
    private class getVilleAsync extends AsyncTask<Integer, Integer, Integer> {
        private String url = "https://203.0.113.1/resto/Api/RestoApi/GetVille";

        public getVilleAsync() {
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            try {
                String res = networking.getHttpResponseAsString(this.url);
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Returns SC_OK only after every row was saved and villes reloaded. Any
                    // exception falls through to the status return below.
                    Ville[] villeArray = mGson.fromJson(res, Ville[].class);
                    for (Ville v : villeArray) {
                        villeDao.createOrUpdate(v);
                    }

                    // Read with queryForAll, so this list is not ordered by Code like the one read
                    // in onCreateView.
                    villes = villeDao.queryForAll();
                    return HttpStatus.SC_OK;
                }
            } catch (IOException e) {
                Log.e("", "", e);
            } catch (SQLException e) {
                Log.e("", "", e);
            } catch (Exception e) {
                // e.g. an empty body, which gives no array
                Log.e("", "", e);
            }

            // Returns the HTTP status, or -1 when no status line was received.
            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The user has left the screen: no list to show the cities in.
            if (getActivity() == null)
                return;

            switch (integer) {
                case HttpStatus.SC_OK:
                    Log.d("", "ville ok");
                    initVilleSelector(villes);
                    break;
                default:
                    Log.e("", "something went wrong");
                    break;
            }
        }
    }

    /**
     * Downloads the top restaurants and collections for a Ville name, saves them with their
     * images, and shows them in the pager. It has its own Networking and Gson, so it shares no
     * request state with the fragment's instances.
     */
    private class getCollectionAsync extends AsyncTask<String, Integer, Integer> {
        private String url = "https://203.0.113.1/resto/Api/RestoApi/GetTopRestaurants";
        private Networking networking;
        private Gson mGson;
        private ArrayList<CollectionViewModel> collections;

        public getCollectionAsync() {
            this.networking = new Networking();
            this.mGson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            // Filled in doInBackground and read in onPostExecute, which runs after it on the UI
            // thread.
            collections = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            // The progress area stays visible until a successful load with at least one entry
            // hides it.
            progressContainer.setVisibility(View.VISIBLE);
            topRestoPager.setVisibility(View.INVISIBLE);
        }


        @Override
        protected Integer doInBackground(String... params) {

            try {

                // Only spaces are encoded, as %20; other characters in the name are sent
                // unchanged.
                String res = networking.getHttpResponseAsString(this.url + "?ville=" + params[0].replace(" ", "%20"));
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    // The body is a JSON object. "TopRestaurants" holds the restaurant array and
                    // "List" holds the collection array.
                    JSONObject jsonObject = new JSONObject(res);
                    Restaurant[] restoArrays = this.mGson.fromJson(jsonObject.getString("TopRestaurants"), Restaurant[].class);

                    try {

                        restaurants = saveRestaurantToDb(restoArrays);
                        if (restaurants != null && restaurants.size() > 0) {

                            for (Restaurant r : restaurants) {


                                if (r.PhotoThumbList != null && r.PhotoThumbList.size() > 0) {

                                    try {

                                        // Stores the first photo's bytes so that
                                        // displayLocalCollection, which loads only photos with
                                        // bytes, can show this restaurant offline. A failed
                                        // download leaves the photo without bytes and is only
                                        // logged.
                                        PhotoWithThumb photo = r.PhotoThumbList.get(0);
                                        byte[] image = Helper.DownloadImage(photo.PhotoPath).toByteArray();
                                        if (image != null && image.length > 0) {
                                            photo.PhotoByte = image;
                                            getPhotoWithThumbsDao().createOrUpdate(photo);
                                        }

                                    } catch (Exception e) {
                                        Log.e("", "", e);
                                    }
                                }

                                boolean hasPhoto = r.PhotoThumbList != null && !r.PhotoThumbList.isEmpty();
                                this.collections.add(new CollectionViewModel(
                                                r.ID,
                                                r.Address,
                                                r.Name,
                                                hasPhoto ? r.PhotoThumbList.get(0).getPhoto() : null,
                                                (hasPhoto ? r.PhotoThumbList.get(0).PhotoPath : null),
                                                0,
                                                r.PremiumOrder,
                                                r,
                                                null)
                                );
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A missing "List" key throws to the outer catch, and the task then returns
                    // null even though the restaurants were already saved.
                    Collection[] ccollection = this.mGson.fromJson(jsonObject.getString("List"), Collection[].class);

                    for (Collection c : ccollection) {

                        try {

                            // A failed image download is logged, and the collection is still
                            // saved, without image bytes.
                            byte[] image = Helper.DownloadImage(c.ImagePath).toByteArray();
                            if (image != null && image.length > 0) {
                                c.ImageByte = image;

                            }
                        } catch (Exception e) {
                            Log.e("", "", e);
                        }
                        collectionDao.createOrUpdate(c);

                        if (c.RestaurantsId != null && c.RestaurantsId.size() > 0) {
                            // These link rows tie a collection to its restaurants.
                            // displayLocalCollection's subquery reads them.
                            for (RestaurantInCollection i : c.RestaurantsId) {
                                i.Collection = c;
                                restaurantInCollectionDao.createOrUpdate(i);
                            }
                        }
                        this.collections.add(new CollectionViewModel(
                                c.Id, c.Count + " restaurant(s)", "Collection: " + c.Title, c.getImage(),
                                c.ImagePath, 1, c.PremiumOrder, null, c));
                    }

                    // Any other status, and any exception, makes the task return null.
                    return HttpStatus.SC_OK;
                }
            } catch (IOException e) {
                Log.e("", "", e);
            } catch (Exception e) {
                Log.e("", "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {

            try {

                // On success with entries, it fills the pager and stores the current time in
                // preferences and in Helper.YESTERDAY, which GetPremiumResto's age test reads.
                if (integer != null && integer == HttpStatus.SC_OK) {
                    Log.i(context.getPackageName(), "server response " + this.collections.size());

                    if (this.collections.size() > 0) {

                        collectionAdapter.loadCollections(this.collections);
                        topRestoPager.setCurrentItem(0);
                        topRestoPager.setVisibility(View.VISIBLE);
                        progressContainer.setVisibility(View.GONE);

                        SharedPreferences preferences = context.getSharedPreferences("com.brirovio.apps.foodz", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("yesterday", new Date().getTime()).apply();
                        Helper.YESTERDAY = new Date().getTime();

                    } else {
                        // A success with no entries leaves the pager hidden and the progress area
                        // shown.
                        progressContainer.setVisibility(View.VISIBLE);
                    }
                } else {

                    // On failure it falls back to stored data for the fragment's ville field. The
                    // row click sets that field before starting the task, so both refer to the
                    // same Ville.
                    if (!displayLocalCollection(ville)) {
                        topRestoPager.setVisibility(View.INVISIBLE);
                        progressContainer.setVisibility(View.VISIBLE);
                        if (context != null) {
                            Toast.makeText(context, context.getString(R.string.no_premium_restaurant) + (ville != null ? ville.Name : " unknown"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
