/*
 * Lists a restaurant's reviews and refreshes them from the server when a network is reported. init
 * stores the restaurant and an initial review list and builds the ListReviewAdapter around that
 * list. onCreateView binds the adapter, starts getReviewsByRestaurant, and shows the list at once
 * if initial reviews exist. The task downloads and parses the reviews off the UI thread and hands
 * them to setReviews, which swaps them into the adapter and shows the list.
 */
package com.brirovio.apps.foodz.fragments.detail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.adapters.ListReviewAdapter;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class reviewFragment extends Fragment {
    private Restaurant resto;
    private ListView revList;
    private ListReviewAdapter adapter;
    private Context context;
    private List<Review> reviews;
    private LinearLayout restaurantNoReviewsContainer;
    private TextView noReviewText;

    public reviewFragment() {

    }

    /**
     * The adapter is built here rather than in onCreateView, so init must be called before the
     * view exists or setAdapter receives null.
     */
    public reviewFragment init(Context ctx, Restaurant resto, List<Review> reviews) {
        this.resto = resto;
        this.reviews = reviews;
        this.context = ctx;
        this.adapter = new ListReviewAdapter(ctx, R.layout.reviews_layout, reviews, false);
        return this;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.restaurant_tab_reviews, container, false);

         restaurantNoReviewsContainer = (LinearLayout) rootView.findViewById(R.id.restaurant_no_reviews_container);
         noReviewText = (TextView) rootView.findViewById(R.id.restaurant_reviews_no_reviews);
        // The no-reviews text is set up front; its container only becomes hidden once reviews
        // exist.
        noReviewText.setText(String.format(getString(R.string.restaurant_no_reviews, resto.Name)));
        revList = (ListView) rootView.findViewById(R.id.revlist);
        revList.setAdapter(adapter);

        // The activity replaces the context from init, and the task's log calls use this value.
        context = getActivity();
        // Only isNetworkAvailable is consulted here, unlike the menu refresh, which also accepts a
        // mobile network.
        if (Helper.isNetworkAvailable(context))
            new getReviewsByRestaurant().execute(resto.ID);
        // With no initial reviews the list keeps its layout visibility until the download delivers
        // some.
        if (reviews != null && reviews.size() > 0) {
            revList.setVisibility(View.VISIBLE);
            restaurantNoReviewsContainer.setVisibility(View.GONE);
            Log.e("", "display data here");
        }


        return rootView;
    }

    /**
     * A null or empty list is ignored, so a failed download keeps whatever is already shown;
     * revList must already exist, so this needs the view to be created.
     */
    public void setReviews(List<Review> reviews) {
        if (reviews != null && reviews.size() > 0) {
            this.reviews = reviews;
            adapter.setReviews(reviews);
            revList.setVisibility(View.VISIBLE);
            restaurantNoReviewsContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Takes the restaurant id and yields the parsed reviews, or null on any failure.
     */
    private class getReviewsByRestaurant extends AsyncTask<Integer, Integer, ArrayList<Review>> {
        String Url = "https://203.0.113.10/resto/Api/RestoApi/GetRestaurantReview";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Review> doInBackground(Integer... params) {
            // Instantiate an HttpClient
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // A new client is built for each request using the timeouts above.
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpContext localContext = new BasicHttpContext();
            // Instantiate an HttpGet.

            Log.d(context.getPackageName(), Url + "?id=" + params[0]);
            // The id is passed as "?id=", e.g. id 7 gives "?id=7", and the full address goes
            // through Helper.ServerUrl before the request is built.
            HttpGet request = new HttpGet(Helper.ServerUrl(Url + "?id=" + params[0]));

            try {
                HttpResponse response = httpclient.execute(request, localContext);
                // Any status other than 200 skips parsing and ends in the null return below.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  //Status OK
                    HttpEntity entity = response.getEntity();
                    // Dates in the JSON must match the pattern without a time zone, such as
                    // "2020-01-31T12:30:00", or Gson throws and the generic catch logs it.
                    Review[] array = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                            .fromJson(Helper.getASCIIContentFromEntity(entity), Review[].class);
                    // Only reviews with a non-empty UserPicture get a Picture byte array; others
                    // leave Picture as parsed.
                    for (Review review : array)
                        if (review.UserPicture != null && review.UserPicture.length() > 0)
                            review.Picture = Helper.StrToByte(review.UserPicture);
                    // Wrapped in a new ArrayList so the result is a resizable list, matching the
                    // task's declared result type.
                    return new ArrayList<Review>(Arrays.asList(array));
                }
            } catch (ClientProtocolException e) {

                e.printStackTrace();
                Log.e(context.getPackageName(), "ClientProtocolException in callWebService(). " + e.getMessage());
            } catch (Exception e) {
                //something unexpected happened
                Log.e(context.getPackageName(), "unknown exception - get resto from server /GetRestaurantReview");
            }
            // Reached for non-200 replies and after any caught exception.
            return null;
        }


        @Override
        protected void onPostExecute(ArrayList<Review> result) {
            // Runs on the UI thread, so setReviews can touch the views; a null result leaves the
            // display unchanged.
            setReviews(result);
            super.onPostExecute(result);
        }
    }
}
