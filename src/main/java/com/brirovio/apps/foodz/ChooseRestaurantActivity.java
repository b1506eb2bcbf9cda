/*
 * Lists the restaurants stored in the local ORMLite database and lets the user search them by
 * name. onCreate resolves the views through Init, builds Gson, opens the database helper and loads
 * the stored restaurants into the adapter. A search filters that list in place when no network is
 * available; otherwise getRestaurantByNameAsync downloads a JSON array. saveRestaurantToDb then
 * upserts each restaurant with its photos, table attributes, opening entries and zone activities.
 * The shared restaurants list is merged so fetched entries come first, and the adapter shows it.
 * The DAO getters read dbHelper directly, so getDbHelper must run before any of them.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.adapters.SimpleRestoAdapter;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.RestauOpen;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.TableAttribute;
import com.brirovio.apps.foodz.model.ZoneActivity;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpStatus;

public class ChooseRestaurantActivity extends Activity {


    /**
     * Set to this in onCreate; the editor listener and the search task use it for network checks,
     * logging and toasts.
     */
    private Context context;
    /**
     * Reads base64 strings into byte[] fields and dates in the yyyy-MM-dd'T'HH:mm:ss form; the
     * search task uses it to parse the server reply.
     */
    private Gson mGson;
    private Networking networking;
    private DatabaseHelper dbHelper;
    /**
     * Each DAO field stays null until its getter first runs, and is then cached.
     */
    private Dao<Restaurant,Integer> restaurantDao;
    private Dao<RestauOpen, Integer> restauOpenDao;
    private Dao<ZoneActivity, Integer> zoneDao;
    private Dao<TableAttribute, Integer> tableAttributeDao;
    private Dao<PhotoWithThumb,Integer> photoWithThumbsDao;

    private ImageView clearButton;
    private TextView headerText;
    private TextView headerSubtitle;
    private EditText restaurantSelectionEditText ;

    private ListView list;
    private LinearLayout progressContainer;


    private SimpleRestoAdapter adapter;
    /**
     * Holds what the list shows. onCreate fills it from the database, the search task's background
     * thread edits it, and onPostExecute hands it to the adapter.
     */
    private List<Restaurant> restaurants;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_restaurant);

        // Must come before the header texts are set, because Init is what resolves those views.
        Init();
        context = this;
        headerText.setText(getString(R.string.writereview));
        headerSubtitle.setText(getString(R.string.select_restaurant_to_review));
        headerSubtitle.setVisibility(View.VISIBLE);


        try {
            mGson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            networking = new Networking();
            // Called for its side effect of filling dbHelper, which getRestaurantDao reads on the
            // next lines.
            getDbHelper();

            // The adapter is attached empty first, so the list has an adapter even if the query
            // below throws.
            adapter = new SimpleRestoAdapter(this, R.layout.wifi_restaurant_search_item, new ArrayList<Restaurant>());
            list.setAdapter(adapter);

                // Passing false to orderBy sorts by ID in descending order, so the highest ID is
                // listed first.
                restaurants = getRestaurantDao().queryBuilder().orderBy("ID", false).query();

            // The progress view is hidden in both branches; only the list's visibility depends on
            // whether any rows were found.
            if(restaurants != null && restaurants.size() > 0) {

                adapter.setRestaurants(restaurants);
                list.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            Log.e("" , "db error ", e);
        } catch (Exception e)

        {
            e.printStackTrace();
        }

        restaurantSelectionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Any other action returns false so the editor
                // keeps its default handling.
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    toggleKeyboard(false);
                    // The local filter runs only when both network checks fail. When online, an
                    // empty field starts no request and only hides the keyboard.
                    if(!Helper.isNetworkAvailable(context) && !Helper.isMobileNetworkAvailable(context) ) {
                        adapter.getFilter().filter(restaurantSelectionEditText.getText().toString());
                    } else {
                        if(restaurantSelectionEditText.getText() != null && restaurantSelectionEditText.getText().length() > 0) {
                            new getRestaurantByNameAsync().execute(restaurantSelectionEditText.getText().toString());
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });


    }

    /**
     * Caches the helper from OpenHelperManager so later calls reuse the same instance.
     */
    private DatabaseHelper getDbHelper() {
        if(dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * Throws NullPointerException rather than SQLException if getDbHelper has not run, since
     * dbHelper is read directly; the other DAO getters behave the same way.
     */
    private Dao<Restaurant, Integer> getRestaurantDao() throws SQLException {
        if(restaurantDao == null) {
            restaurantDao = dbHelper.getRestaurantDao();
        }
        return restaurantDao;
    }

    private Dao<RestauOpen, Integer> getRestauOpenDao() throws SQLException {
        if(restauOpenDao == null) {
            restauOpenDao = dbHelper.getRestauOpenDao();
        }
        return restauOpenDao;
    }

    private Dao<ZoneActivity, Integer> getZoneDao() throws SQLException {
        if(zoneDao == null) {
            zoneDao = dbHelper.getZoneActivitieDao();
        }
        return zoneDao;
    }

    private Dao<TableAttribute, Integer> getTableAttributeDao() throws SQLException {
        if(tableAttributeDao == null) {
            tableAttributeDao = dbHelper.getTableAttributeDao();
        }
        return tableAttributeDao;
    }

    private Dao<PhotoWithThumb, Integer> getPhotoWithThumbsDao() throws SQLException {
        if(photoWithThumbsDao == null) {
            photoWithThumbsDao = dbHelper.getPhotoWithThumbDao();
        }
        return photoWithThumbsDao;
    }

    /**
     * Click handler with the View signature used by layout onClick attributes.
     */
    public void goBack(View view) {
        Log.d(getPackageName(), "go back from choose resto");
        onBackPressed();
    }

    /**
     * Clearing the filter with an empty string shows the adapter's full list again.
     */
    public void clearSearch(View view) {
        Log.d(getPackageName(), "clear search bo");
        restaurantSelectionEditText.setText("");
        clearButton.setVisibility(View.INVISIBLE);
        toggleKeyboard(false);
        adapter.getFilter().filter("");
    }


    /**
     * Shows the clear button as soon as the field is tapped, before anything is typed.
     */
    public void focusText(View view) {
        clearButton.setVisibility(View.VISIBLE);
        toggleKeyboard(true);
    }


    private void Init()

    {

        headerText = (TextView) findViewById(R.id.header_text);
        headerSubtitle = (TextView) findViewById(R.id.header_subtitle);

        restaurantSelectionEditText= (EditText) findViewById(R.id.restaurant_selection_edit_text);
        // Gives the search field focus at start, so typing goes there without a tap.
        restaurantSelectionEditText.requestFocus();

        clearButton = (ImageView) findViewById(R.id.clear_button);

        list = (ListView) findViewById(R.id.list);
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);
    }

    /**
     * Showing needs the field itself, while hiding needs only its window token.
     */
    private void toggleKeyboard(boolean visibile) {


        InputMethodManager imm;
        if(visibile) {
            imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(restaurantSelectionEditText, InputMethodManager.SHOW_IMPLICIT);
        }


        else {
            imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(restaurantSelectionEditText.getWindowToken(),0);
        }

    }


    @Override
    protected void onStart() {
        // Runs before super.onStart so the screen enters with the slide-in-from-bottom animation.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
        super.onStart();
    }

    /**
     * Takes the search name as its one argument and returns the HTTP status code, or -1 when there
     * is no argument or no status line.
     */
    private class getRestaurantByNameAsync extends AsyncTask<String, Integer, Integer> {

        /**
         * doInBackground appends the query to this field, which works because each search builds a
         * new instance and an AsyncTask can run only once.
         */
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetRestaurantByName";
        /**
         * Starts as an empty list, so onPostExecute sees a size of 0 rather than null when the
         * request fails before saving.
         */
        private List<Restaurant> addedRestaurant = new ArrayList<Restaurant>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the list until onPostExecute picks what to show.
            progressContainer.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            Log.d(context.getPackageName(), "preparing the request...");
        }
        @Override
        protected Integer doInBackground(String... strings) {

            // Only the first argument is used.
            if(strings != null && strings.length > 0) {

                try {
                    // encode the name so characters like '&' or '#' cannot alter the query
                    url = url + "?name=" + URLEncoder.encode(strings[0], "UTF-8").replace("+", "%20");
                    String restaurantJsonString = networking.getHttpResponseAsString(url);

                    // The body is parsed only on a 200 reply; other statuses go straight to the
                    // return below.
                    if(networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        Restaurant[] array = mGson.fromJson(restaurantJsonString,Restaurant[].class);
                        // Returns null when Gson yields no array, for example on an empty body,
                        // and that leads to the not-found toast.
                        addedRestaurant = saveRestaurantToDb(array);
                        // restaurants is still null here if the query in onCreate threw.
                        if(restaurants == null) {
                            restaurants = new ArrayList<Restaurant>();
                        }
                        if(addedRestaurant != null) {
                            // Index 0 puts fetched restaurants ahead of the stored ones, which
                            // keeps them at the top of the list; a row already listed is dropped first.
                            for(Restaurant added : addedRestaurant) {
                                // Walks backwards so that removing an element does not shift one
                                // that is still to be checked. With stored IDs [5,4,3] and fetched
                                // [4,7], 4 is removed to give [5,3], and then the addAll below
                                // gives [4,7,5,3].
                                for(int i = restaurants.size() - 1; i >= 0; i--) {
                                    if(restaurants.get(i).ID == added.ID) {
                                        restaurants.remove(i);
                                    }
                                }
                            }
                            restaurants.addAll(0, addedRestaurant);
                        }
                    }

                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (SQLException e2) {
                    e2.printStackTrace();
                } catch (Exception e) {
                    Log.e("", "", e);
                }
                // The status is returned even if parsing or saving threw. A 200 whose save failed
                // therefore still reaches case HttpStatus.SC_OK with an empty addedRestaurant and shows the
                // not-found toast.
                return (networking.getStatusLine() != null) ? networking.getStatusLine().getStatusCode(): -1;
            }


            // No search name given, so onPostExecute takes the default branch.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if(integer != null ) {
            switch (integer) {

                // A 200 reply decides between the count toast and the not-found toast, depending
                // on how many rows were saved.
                case HttpStatus.SC_OK:
                    // restaurants is null here only if both the onCreate query and the parse
                    // failed before the list was created.
                    if(restaurants != null) {

                        Log.d(context.getPackageName(), "server response " + integer);
                        if(addedRestaurant != null && addedRestaurant.size() > 0) {
                            try {
                                // The count is put in front of the string resource, so two saved
                                // rows give "2" followed by that text.
                                Toast.makeText(context, addedRestaurant.size() + getString(R.string.new_restaurant_found), Toast.LENGTH_SHORT).show();
                                adapter.setRestaurants(restaurants);
                                list.setVisibility(View.VISIBLE);
                                progressContainer.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.e("", "", e);
                            }
                        }
                        else {
                            Toast.makeText(context, getString(R.string.no_restaurant_found_with_name), Toast.LENGTH_SHORT).show();
                            progressContainer.setVisibility(View.GONE);
                            // The list stays visible on a miss, so the restaurants already loaded
                            // remain on screen.
                            list.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressContainer.setVisibility(View.GONE);
                        list.setVisibility(View.GONE);
                    }
                    break;
                // Any status other than 200, or -1, lands here; the list is shown whenever
                // restaurants exists, even if it is empty.
                default:
                    progressContainer.setVisibility(View.GONE);
                    if(restaurants != null) {
                        list.setVisibility(View.VISIBLE);
                    } else {
                        list.setVisibility(View.GONE);
                    }
                    Toast.makeText(context, getString(R.string.no_results), Toast.LENGTH_SHORT).show();
                    break;

            }
            }
        }
    }

    /**
     * Returns null for a null array and otherwise every element in array order. The loop runs
     * outside any transaction, so rows saved before an SQLException are kept.
     */
    private List<Restaurant> saveRestaurantToDb(Restaurant[] array) throws SQLException {
        List<Restaurant> RestaurantsToAdd = null;

        if(array == null) {
            return RestaurantsToAdd;
        } else {
            RestaurantsToAdd = new ArrayList<Restaurant>();

        for(Restaurant resto : array) {

            // createOrUpdate inserts the row when its id is new and updates it otherwise, so
            // fetching the same restaurant again does not duplicate it.
            getRestaurantDao().createOrUpdate(resto);

            if(resto.PhotoThumbList != null && resto.PhotoThumbList.size() > 0) {
                for(PhotoWithThumb p : resto.PhotoThumbList) {
                    // The back-reference is set before each child row is saved, so it is stored
                    // with the parent restaurant's key; null or empty child lists are skipped.
                    p.Restaurant = resto;
                    getPhotoWithThumbsDao().createOrUpdate(p);
                }
            }

            if(resto.TableAttributes != null && resto.TableAttributes.size() > 0) {
                for(TableAttribute p : resto.TableAttributes) {
                    p.Restaurant = resto;
                    getTableAttributeDao().createOrUpdate(p);
                }
            }

            if(resto.RestauOpens != null && resto.RestauOpens.size() > 0) {
                for(RestauOpen p : resto.RestauOpens) {
                    p.Restaurant = resto;
                    getRestauOpenDao().createOrUpdate(p);
                }
            }

            if(resto.ZoneActivity != null && resto.ZoneActivity.size() > 0) {
                for(ZoneActivity p : resto.ZoneActivity) {
                    p.Restaurant = resto;
                    getZoneDao().createOrUpdate(p);
                }
            }

            RestaurantsToAdd.add(resto);
        }

        }
        return RestaurantsToAdd;
    }
}
