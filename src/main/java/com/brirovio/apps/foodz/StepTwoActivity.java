/*
 * Shows the regions of the selected Ville from the local ORMLite store and refreshes them from the
 * web API. onCreate reads "choice" from the intent, opens the DAOs, applies the logged client's
 * language, then runs initUi and initData in that order. initData lists the stored regions through
 * ListRegionAdapter. When none are stored, it starts getRegionAsync with a progress view. When
 * some are stored, it may start a silent refresh. getRegionAsync saves each downloaded region with
 * createOrUpdate, hands the list to the adapter and sets the shared Helper.REGION_UPDATED flag.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.adapters.ListRegionAdapter;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Region;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StepTwoActivity extends Activity {
    private ListView list;
    private LinearLayout progressContainer, btnSlide;
    private LinearLayout searchContainer;
    /**
     * Taken from the intent bundle and passed on to the adapter and to ListRestaurantActivity; it
     * stays 0 when the bundle or key is absent.
     */
    private int choice = 0;
    private ListRegionAdapter _adapter;
    private EditText filterOptions;
    private TextView _headerSub, _headerText, villeTextView;
    private Context context;
    private Gson mGson;
    private Networking networking;
    private RestoDB db;

    // SQL SMART DATA
    private Dao<Client, Integer> clientDao;
    private Dao<Region, Integer> regionDao;
    private Dao<Ville, Integer> villeDao;
    private Ville ville;
    private Client client;
    private DatabaseHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networking = new Networking();
        // Parses the region JSON: byte arrays come as base64 and dates use this pattern, which has
        // no time zone part.
        mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        context = this;
        Intent i = getIntent();
        if (i != null) {
            // The values sit in a nested Bundle under the "bundle" key, not directly in the intent
            // extras.
            Bundle extras = i.getBundleExtra("bundle");
            if (extras != null) {
                choice = extras.getInt("choice");
            }
        }
        try {
            // Must run before the DAO getters, because they read the dbHelper field directly
            // instead of calling getDbHelper.
            getDbHelper();
            getClientDao();
            getRegionDao();
            getVilleDao();
            // Only the first client with IsLogged true counts; Language 0 picks French and any
            // other value English. With no such client the locale is left unchanged. This runs
            // before initUi, so the getString calls there come after the locale is set.
            client = clientDao.queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if (client != null) {
                if (client.Language == 0) {
                    Helper.setLocale("fr", this.getBaseContext());
                } else {
                    Helper.setLocale("en-us", this.getBaseContext());
                }
            }
            initUi();
            initData();
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    private void initUi() {
        setContentView(R.layout.zoneslist);
        list = (ListView) findViewById(R.id.list);
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);
        searchContainer = (LinearLayout) findViewById(R.id.search_results_container);
        btnSlide = (LinearLayout) findViewById(R.id.btn_slide);
        _headerSub = (TextView) findViewById(R.id.header_subtitle);
        _headerText = (TextView) findViewById(R.id.header_text);
        _headerText.setText(getString(R.string.step_2_of_2));
        _headerSub.setVisibility(View.VISIBLE);
        _headerSub.setText(getString(R.string.now_select_location));
        villeTextView = (TextView) findViewById(R.id.villeTextView);
        filterOptions = (EditText) findViewById(R.id.filter_options);
        filterOptions.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change to the text filters the adapter; _adapter is assigned in initData,
                // which runs right after initUi.
                _adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnSlide.setVisibility(View.INVISIBLE);
    }

    private void initData() throws SQLException {
        List<Region> regions = null;
        // Only the first Ville flagged Selected is used. Without one, regions stays null and the
        // adapter gets an empty list.
        ville = villeDao.queryBuilder().where().eq("Selected", true).queryForFirst();
        if (ville != null) {
            villeTextView.setText(ville.Name);
            regions = regionDao.queryBuilder().where().eq("IDVille", ville.ID).query();
        }
        // The adapter is always created, even for an empty list, so a later download can hand it
        // data through setRegions.
        _adapter = new ListRegionAdapter(StepTwoActivity.this, R.layout.row_ville_list, regions != null ? regions : new ArrayList<Region>(), choice);
        list.setAdapter(_adapter);
        // Stored regions are shown at once. A background refresh runs only when
        // Helper.isNetworkAvailable is true and no region task has finished yet in this process
        // state (Helper.REGION_UPDATED false).
        if (regions != null && regions.size() > 0) {
            progressContainer.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            if (Helper.isNetworkAvailable(this) && !Helper.REGION_UPDATED) {
                getRegionAsync regionAsync = new getRegionAsync();
                // Keeps the progress view hidden and the list visible while the refresh runs.
                regionAsync.isOptional = true;
                regionAsync.execute(ville.Name);
            }
        } else {
            if (ville != null) {
                Log.i(getPackageName(), "region null or empty...try to load regions");
                // The first load also accepts a mobile network, unlike the optional refresh above.
                if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)) {
                    new getRegionAsync().execute(ville.Name);
                } else {
                    Toast.makeText(StepTwoActivity.this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(StepTwoActivity.this, getString(R.string.choose_vile_first), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens ListRestaurantActivity for the whole selected Ville, tagged with location_type
     * "is_ville"; it does nothing when no Ville is selected.
     */
    public void FiltreByVilleAction(View v) {
        if (ville != null) {
            Intent listRestoIntent = new Intent(context, ListRestaurantActivity.class);
            Bundle data = new Bundle();
            data.putInt("choice", choice);
            data.putInt("location_id", ville.ID);
            data.putString("RegionOrVille_name", ville.Name);
            data.putString("location_type", "is_ville");
            listRestoIntent.putExtra("bundle", data);
            startActivity(listRestoIntent);
        }
    }

    public void tab5(View v) {

    }

    public void goBack(View v) {
        super.onBackPressed();
    }

    public void showFilters(View v) {
    }

    @Override
    protected void onStart() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onStart();
    }

    /**
     * Takes the Ville name as params[0] and returns the HTTP status code, or -1 when none is
     * available.
     */
    private class getRegionAsync extends AsyncTask<String, Integer, Integer> {
        public boolean isOptional = false;
        /**
         * Holds only the regions from this download, not the ones already stored.
         */
        List<Region> regions;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isOptional) {
                progressContainer.setVisibility(View.VISIBLE);
                searchContainer.setVisibility(View.GONE);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Only spaces are escaped, so a name such as "Le Port" is sent as "Le%20Port";
                // other characters are appended as they are.
                String regionStr = networking.getHttpResponseAsString("https://203.0.113.10/resto/Api/RestoApi/GetRegionByVille?ville=" + params[0].replace(" ", "%20"));
                if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    if (regions == null) {
                        regions = new ArrayList<>();
                    }
                    // Each region is linked to the current Ville before it is stored. Regions
                    // missing from the response stay in the store but are not in this list.
                    Region[] array = mGson.fromJson(regionStr, Region[].class);
                    for (Region region : array) {
                        region.Ville = ville;
                        regionDao.createOrUpdate(region);
                        regions.add(region);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reports the last status line even when parsing or storing failed after a 200, so
            // onPostExecute may get HTTP_OK with a partly filled list.
            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            try {
                // On 200 the adapter gets the downloaded list; any other code shows no_results.
                // Either way the progress view is hidden and REGION_UPDATED is set, so a failed
                // download also stops later optional refreshes.
                switch (integer) {
                    case HttpURLConnection.HTTP_OK:
                        if (_adapter == null) {
                            _adapter = new ListRegionAdapter(context, R.layout.row_ville_list, regions, choice);
                        }
                        _adapter.setRegions(regions);
                        break;
                    default:
                        Toast.makeText(context, getString(R.string.no_results), Toast.LENGTH_LONG).show();
                        break;
                }
                progressContainer.setVisibility(View.GONE);
                searchContainer.setVisibility(View.VISIBLE);
                Helper.REGION_UPDATED = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each getter creates its helper or DAO once and returns the cached instance on later calls.
     */
    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return dbHelper;
    }

    private Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = dbHelper.getClientDao();
        }
        return clientDao;
    }

    private Dao<Region, Integer> getRegionDao() throws SQLException {
        if (regionDao == null) {
            regionDao = dbHelper.getRegionDao();
        }
        return regionDao;
    }

    private Dao<Ville, Integer> getVilleDao() throws SQLException {
        if (villeDao == null) {
            villeDao = dbHelper.getVilleDao();
        }
        return villeDao;
    }
}
