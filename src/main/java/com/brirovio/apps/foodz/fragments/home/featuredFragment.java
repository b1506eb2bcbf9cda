/*
 * Lists featured restaurant collections, either read from the local database or fetched page by
 * page from the server. init must run first: it gets the collection DAO and a Gson that reads byte
 * arrays as base64. onCreateView then builds the list, and iniData chooses between a fetch and the
 * stored rows. getCollectionAsync downloads a page with its thumbnails, stores the non-premium
 * items and appends the page to the list, while onScroll starts the next page near the list end.
 * mIsLoading, mMoreDataAvailable, MAXIMUM_ITEMS and page are shared between the scroll listener
 * and the task.
 */
package com.brirovio.apps.foodz.fragments.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.adapters.CollectionAdapter;
import com.brirovio.apps.foodz.data.RestaurantCollection;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Collection;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Featured fragment
 */
public class featuredFragment extends Fragment implements AbsListView.OnScrollListener {
    /**
     * mIsLoading stops onScroll from starting a page request while one loads. mMoreDataAvailable becomes
     * true only when the server reports more than 20 collections.
     */
    private boolean mIsLoading = false;
    private boolean mMoreDataAvailable = false;
    private boolean mWasLoading = false;
    /**
     * Loading starts once the last visible row is within this many rows of totalItemCount, which
     * includes the footer.
     */
    private int AUTOLOAD_THRESHOLD = 2;
    private DatabaseHelper dbHelper;
    private Context context;
    private RestoDB db;
    private ArrayList<RestaurantCollection> collections;
    private Gson mGson;

    private ListView collectionList;
    private CollectionAdapter adapter;
    private View mFooterView;

    /**
     * page starts at 0 and is incremented on every request, whether or not it succeeds, so the
     * first request asks for page=0.
     */
    private int page;

    private Dao<Collection, Integer> collectionDao;
    private List<Collection> allCollection;
    /**
     * Starts at 20 and is replaced by the server's CollectionCount after each successful page;
     * onScroll stops paging once totalItemCount reaches it.
     */
    private int MAXIMUM_ITEMS = 20;
    private Networking networking;
    private LinearLayout noDataContainer;
    private LinearLayout progressConatiner;
    /**
     * now is the time iniData ran; yesterday holds the stored time of the last successful fetch,
     * or of the first launch.
     */
    private long now;
    private long yesterday;

    /**
     * init must run before onCreateView, because initUi hands collectionDao to the adapter and
     * initilization queries it; a failure to get the DAO is only printed.
     */
    public featuredFragment init(Context ctx, DatabaseHelper dbHelper) {
        this.context = ctx;
        this.dbHelper = dbHelper;

        try {
            getCollectionDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Byte arrays in the JSON are read as base64 and dates in the given pattern.
        mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        networking = new Networking();
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.collection_list_layout, container, false);
        initUi(rootView);

        iniData();
        return rootView;
    }

    /**
     * The DAO is fetched from the helper once and reused.
     */
    private Dao<Collection, Integer> getCollectionDao() throws SQLException {
        if (collectionDao != null) {
            return collectionDao;
        }

        collectionDao = dbHelper.getCollectionDao();
        return collectionDao;
    }

    private void iniData() {
        progressConatiner.setVisibility(View.VISIBLE);
        boolean firstLaunch = false;
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com.brirovio.apps.foodz", Context.MODE_PRIVATE);
        now = new Date().getTime();

        // On first launch the current time is stored and firstLaunch forces a fetch, because daysBetween
        // would otherwise be 0.
        if (!prefs.contains("featured")) {
            prefs.edit().putLong("featured", new Date().getTime())
                    .apply();
            firstLaunch = true;
        }
        yesterday = prefs.getLong("featured", 0);

        int daysBetween = Helper.DaysLeft(new Date(yesterday), new Date(now));

        // && binds tighter than ||, so a mobile network alone triggers a fetch; otherwise a fetch
        // needs network plus a new day or a first launch, e.g. network with daysBetween 0 after
        // the first launch falls through to the stored rows.
        if (((daysBetween > 0) || firstLaunch) && Helper.isNetworkAvailable(getActivity())
                || Helper.isMobileNetworkAvailable(getActivity())) {
            new getCollectionAsync().execute();
        } else {

            initilization();

            Log.e("", "not a new day!");
            // Stored rows are never paged here, so the loading footer is removed.
            collectionList.removeFooterView(mFooterView);
        }
    }

    private void initUi(ViewGroup rootView) {
        progressConatiner = (LinearLayout) rootView.findViewById(R.id.progress_container);
        noDataContainer = (LinearLayout) rootView.findViewById(R.id.collection_no_result);
        collectionList = (ListView) rootView.findViewById(R.id.collection_list);
        mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_view, null);
        // The footer is added before setAdapter, which ListView requires on older Android
        // versions.
        collectionList.addFooterView(mFooterView);
        adapter = new CollectionAdapter(getActivity(), R.layout.collection_item_layout, new ArrayList<Collection>(), collectionDao);
        collectionList.setAdapter(adapter);
        collectionList.setOnScrollListener(this);
        // The list stays hidden until rows arrive; iniData shows the progress container meanwhile.
        collectionList.setVisibility(View.GONE);
    }


    /**
     * Shows every stored collection, or the no-data view when there are none; the progress view is
     * hidden either way. A query failure is only logged and leaves the views as they were.
     */
    private void initilization() {
        try {
            allCollection = collectionDao.queryForAll();
            if (allCollection != null && allCollection.size() > 0) {
                adapter.setData(allCollection);
                collectionList.setVisibility(View.VISIBLE);
                noDataContainer.setVisibility(View.GONE);
                progressConatiner.setVisibility(View.GONE);
            } else {
                noDataContainer.setVisibility(View.VISIBLE);
                progressConatiner.setVisibility(View.GONE);
                collectionList.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // only check when not already loading
        if (!mIsLoading && mMoreDataAvailable) {

            // Example: with CollectionCount 30, the first page gives 20 rows plus the footer, and
            // 21 < 30, so paging continues; after the second page 31 >= 30, so paging ends and the
            // footer is removed.
            if (totalItemCount >= MAXIMUM_ITEMS) {
                mMoreDataAvailable = false;
                collectionList.removeFooterView(mFooterView);
                return;
            }

            // get last visible item in AdapterView
            int lastItem = firstVisibleItem + visibleItemCount;
            // is this last item visible?
            if ((totalItemCount - AUTOLOAD_THRESHOLD <= lastItem)) {

                Log.d("", "loading more data...");

                // start loading more items; without network, a later scroll tries again
                if (Helper.isNetworkAvailable(getActivity())) {
                    mIsLoading = true;
                    new getCollectionAsync().execute();
                }
            }
        }
    }

    /**
     * Async task to get collection of restaurants
     */
    private class getCollectionAsync extends AsyncTask<Integer, Integer, Integer> {
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetCollections";
        /**
         * Filled on the background thread and appended to allCollection on the main thread only
         * when the status is 200.
         */
        private List<Collection> pageItems = new ArrayList<>();

        @Override
        protected Integer doInBackground(Integer... integers) {
            try {
                // page++ sends the current page number and advances it for the next call.
                String collections = networking.getHttpResponseAsString(url + "?page=" + (page++));

                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    JSONObject js = new JSONObject(collections);

                    // Null fields give a count of 0 and an empty collections string.
                    int count = js.isNull("CollectionCount") ? 0 : js.getInt("CollectionCount");
                    String collectionStr = js.isNull("Collections") ? "" : js.getString("Collections");

                    if (allCollection == null)
                        allCollection = new ArrayList<>();

                    Collection[] cols = mGson.fromJson(collectionStr, Collection[].class);
                    for (Collection item : cols) {
                        try {
                            // A failed thumbnail download is logged, and the item is kept without
                            // thumbnail bytes.
                            item.ThumbByte = Helper.DownloadImage(item.ThumbPath).toByteArray();
                        } catch (Exception e) {
                            Log.e("", "", e);
                        }

                        // Premium items are shown but never stored, so a list built from the
                        // stored rows lacks them.
                        if (!item.IsPremium)
                            collectionDao.createOrUpdate(item);

                        pageItems.add(item);
                    }
                    // Example: CollectionCount 35 sets MAXIMUM_ITEMS to 35 and enables paging; a
                    // count of 20 or less leaves mMoreDataAvailable unchanged.
                    MAXIMUM_ITEMS = count;
                    if (MAXIMUM_ITEMS > 20)
                        mMoreDataAvailable = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("", "", e);
            }


            // Falls back to -1 when networking holds no status line, which onPostExecute treats as
            // no connection.
            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Clearing mIsLoading on every outcome lets a later scroll request the next page.
            mIsLoading = false;
            progressConatiner.setVisibility(View.GONE);
            if (integer != null) {
                switch (integer) {
                    case HttpStatus.SC_OK:
                        allCollection.addAll(pageItems);
                        adapter.setData(allCollection);
                        collectionList.setVisibility(View.VISIBLE);
                        noDataContainer.setVisibility(View.GONE);

                        if (MAXIMUM_ITEMS < 20)
                            collectionList.removeFooterView(mFooterView);

                        try {
                            SharedPreferences prefs = getActivity()
                                    .getSharedPreferences(
                                            "com.brirovio.apps.foodz",
                                            Context.MODE_PRIVATE);
                            // Storing now as the last fetch time makes later visits on the same
                            // day read the stored rows instead of fetching, unless the
                            // mobile-network branch applies.
                            prefs.edit().putLong("featured", now).apply();
                            yesterday = now;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // -1 means there is no status line: a no-internet toast, then the stored rows
                    // with the footer removed.
                    case -1:
                        try {
                            Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

                            initilization();
                            collectionList.removeFooterView(mFooterView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // Any other status shows the stored rows with the footer removed and no toast.
                    default:
                        initilization();
                        collectionList.removeFooterView(mFooterView);
                        break;
                }
            }
        }
    }

}
