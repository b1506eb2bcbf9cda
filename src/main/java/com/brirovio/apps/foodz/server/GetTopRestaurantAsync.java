/*
 * Fetches the top-restaurant feed, for one city or for all, and turns it into the items of a
 * flipper pager. doInBackground downloads the JSON and records the time of the download in shared
 * preferences. It converts the TopRestaurants array, unless only collections are wanted, and the
 * List array, and saves each collection to RestoDB by inserting new ones and updating known ones.
 * It then merges both into one TopRestaurant list, with restaurants first as type 0 and
 * collections after them as type 1. onPostExecute gives a non-empty list to the pager adapter and
 * shows the pager; otherwise the progress area stays visible, and on failure a toast names the
 * city. The pager, adapter, city and database fields are set only by the seven-argument
 * constructor.
 */
package com.brirovio.apps.foodz.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.Restaurant;
import com.brirovio.apps.foodz.data.RestaurantCollection;
import com.brirovio.apps.foodz.data.TopRestaurant;
import com.brirovio.apps.foodz.data.Ville;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.pagers.FlipperPagerAdapter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTopRestaurantAsync extends AsyncTask<String, Integer, ArrayList<TopRestaurant>> {
    private Context context;
    private LinearLayout progressContainer;
    /**
     * Endpoint root; the request appends the action name and, when a city is set, a city query.
     */
    private String BaseUri = "https://203.0.113.10/resto/Api/RestoApi";
    private String PhotoBaseUri = "https://203.0.113.10/resto";
    private ArrayList<Restaurant> resultList;
    private FlipperPagerAdapter flipperPagerAdapter;
    private ViewPager flipperPager;
    private Ville ville;
    private RestoDB db;
    /**
     * When true, TopRestaurants is ignored and only collections are returned.
     */
    private boolean isCollectionOnly;
    private ArrayList<RestaurantCollection> listRestaurant;

    public GetTopRestaurantAsync(Context context, LinearLayout progressContainer){
        this.context=context;
        this.progressContainer=progressContainer;
    }

    public GetTopRestaurantAsync(Context context, Ville ville,ViewPager swipeViewPager, FlipperPagerAdapter flipperPagerAdapter,
                                 LinearLayout progressContainer, RestoDB db, boolean isCollectionOnly){
        this.context=context;
        flipperPager=swipeViewPager;
        this.flipperPagerAdapter=flipperPagerAdapter;
        this.progressContainer=progressContainer;
        this.ville=ville;
        this.db=db;
        this.isCollectionOnly=isCollectionOnly;
    }

    @Override
    protected void onPreExecute() {
        Log.i(context.getPackageName(),"server start call");
        progressContainer.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps the pager's layout space while loading.
        flipperPager.setVisibility(View.INVISIBLE);
        super.onPreExecute();
    }

    @Override
    protected ArrayList<TopRestaurant> doInBackground(String... params) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 15000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpContext localContext = new BasicHttpContext();
        String url=BaseUri + "/GetTopRestaurants";
        if (ville!=null){
            // Only spaces are percent-encoded, so a city named "San Jose" produces
            // "?ville=San%20Jose".
            url+= "?ville="+ville.getName().replace(" ","%20");
        }
        Log.d(context.getPackageName(), url);
        HttpGet request = new HttpGet(url);
        String responseBody = null;
        try {
            HttpResponse response = httpclient.execute(request, localContext);
            if (response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                responseBody = Helper.getASCIIContentFromEntity(entity);
                SharedPreferences prefs = context.getSharedPreferences("com.brirovio.apps.foodz",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the current epoch time in milliseconds under this key. It is written only
                // on status 200, before the body is parsed, so it is also written when parsing
                // later fails.
                editor.putLong("yesterday", new Date().getTime());
                editor.apply();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.e("", "ClientProtocolException in callWebService(). " + e.getMessage());
        } catch (Exception e) {
            Log.e("", "unknown exception - get resto from server /GetTopRestaurants");
        }
        // A null or empty body skips parsing and returns null, which is the failure case in
        // onPostExecute.
        if (responseBody != null && !responseBody.isEmpty()) {
            try {
                JSONObject result = new JSONObject(responseBody);
                ArrayList<Restaurant> topRestaurant = new ArrayList<>();
                // A missing or JSON-null TopRestaurants entry leaves the restaurant part empty
                // instead of throwing.
                if (!isCollectionOnly && !result.isNull("TopRestaurants")){
                    topRestaurant = Helper.FormulateTheData(result.getJSONArray("TopRestaurants"), db, true);
                }
                // List is required: if it is absent, getJSONArray throws JSONException and the
                // task returns null, even when restaurants were already parsed.
                listRestaurant = Helper.getRestaurantListFromJson(result.getJSONArray("List"), true);
                if (listRestaurant!=null && listRestaurant.size()>0){
                    // Storage errors are logged and not rethrown, so the downloaded items are
                    // still returned.
                    try{
                        db.open();
                        for(RestaurantCollection row : listRestaurant){
                            // Inserts or updates by collection id: new ids are added and known ids
                            // are updated, so repeated downloads do not duplicate rows.
                            if (!db.collectionExist(row.id)){
                                db.addCollection(row);
                            } else db.updateRestaurantCollection(row);
                        }
                        db.close();
                    }catch (Exception ex){
                        Log.e("","",ex);
                    }
                }
                ArrayList<TopRestaurant> topRestaurants = new ArrayList<>();
                for (Restaurant row : topRestaurant){
                    // The final argument is 0 for restaurants here and 1 for collections below,
                    // and every restaurant comes before every collection.
                    topRestaurants.add(new TopRestaurant(row.getId(),row.getAddress(),row.getName(),row.getImage(),0));
                }
                if (listRestaurant!=null && listRestaurant.size()>0){
                    for(RestaurantCollection row : listRestaurant){
                        // The second argument is a count label: a collection with 3 restaurant ids
                        // gives "3 restaurant(s)", and a null id list gives "0 restaurant(s)". The
                        // title is prefixed with "Collection: ".
                        topRestaurants.add(new TopRestaurant(row.id,(row.RestaurantsId!=null?row.RestaurantsId.size():0)+" restaurant(s)","Collection: "+row.Title,row.getImage(),1));
                    }
                }
                return topRestaurants;
            } catch (JSONException e) {
                Log.i("",e.getMessage());
            }catch (MalformedURLException e) {
                Log.i("",e.getMessage());
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<TopRestaurant> restaurants) {
        if (restaurants!=null)
        {
            Log.i(context.getPackageName(),"server response "+restaurants.size());
            // An empty list leaves the pager invisible from onPreExecute and the progress area
            // shown, with no toast.
            if (restaurants.size()>0){
                progressContainer.setVisibility(View.GONE);
                flipperPagerAdapter.setTopRestaurants(restaurants);
                // Resetting to item 0 shows the first entry of the new list, which is a restaurant
                // whenever any restaurant was returned.
                flipperPager.setCurrentItem(0);
                flipperPager.setVisibility(View.VISIBLE);
            } else progressContainer.setVisibility(View.VISIBLE);
        } else {
            Log.i("","server response : no data");
            flipperPager.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            if (context!=null){
                // Without a city, the toast text ends with " unknown".
                Toast.makeText(context, context.getString(R.string.no_premium_restaurant)+(ville!=null?ville.getName():" unknown"), Toast.LENGTH_LONG).show();
            }
        }
        super.onPostExecute(restaurants);
    }
}
