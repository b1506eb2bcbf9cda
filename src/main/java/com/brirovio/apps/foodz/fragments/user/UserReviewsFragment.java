/*
 * Shows the client's reviews, first from the local database and then, when the no-reviews text is
 * tapped, from a web API whose results are stored locally and added to the list. onCreateView
 * wires that tap and starts the local load; getRemoteReview checks connectivity before it runs
 * getReviewAsync. Both tasks share the reviews list and the adapter: the adapter is built the
 * first time there is something to show and is updated after that. init must be called before the
 * view is created.
 */
package com.brirovio.apps.foodz.fragments.user;

import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.adapters.ListReviewAdapter;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.networking.Networking;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

public class UserReviewsFragment extends Fragment {

    private ListView userrevList;
    private Dao<Review, Integer> reviewDao;
    private List<Review> reviews;
    private ListReviewAdapter adapter;
    private Client client;
    private Gson mGson;
    private Networking networking;
    private TextView noReviewTxt;
    private LinearLayout noReviewContainer, reviewLoadingContainer;
    public UserReviewsFragment() { }

    /**
     * Returns this for chaining; every value is used only after the view exists, by the two tasks.
     */
    public UserReviewsFragment init(Client client, Dao<Review, Integer> reviewDao, Networking networking, Gson mGson) {
        this.reviewDao = reviewDao;
        this.client = client;
        this.networking = networking;
        this.mGson = mGson;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_tab_reviews, container, false);
        userrevList = (ListView) rootView.findViewById(R.id.userrevlist);
        noReviewContainer = (LinearLayout) rootView.findViewById(R.id.no_reviews_container);
        reviewLoadingContainer = (LinearLayout) rootView.findViewById(R.id.review_loading_container);
        noReviewTxt = (TextView) rootView.findViewById(R.id.no_reviews);

        // Tapping the no-reviews text is the only path in this class that starts the remote fetch.
        noReviewTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRemoteReview();
            }
        });

        initialization();
        return rootView;
    }

    private void initialization() {
        try {
            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... aVoid) {
                    try {

                        // Newest first by descending ID, limited to rows whose IDClient matches
                        // the client.
                        reviews = reviewDao.queryBuilder().orderBy("ID", false).where().eq("IDClient", client.ID).query();
                    } catch (SQLException e) {
                        // On failure reviews keeps its previous value, null on a first load, and
                        // onPostExecute then shows the empty state.
                        Log.e("", "", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The user has left the screen: nothing to show the reviews in.
                    if (getActivity() == null)
                        return;

                    // A null list and an empty list both lead to the no-reviews container.
                    if (reviews != null && reviews.size() > 0) {
                        noReviewContainer.setVisibility(View.GONE);
                        userrevList.setVisibility(View.VISIBLE);
                        adapter = new ListReviewAdapter(getActivity(), R.layout.reviews_layout, reviews, true);
                        userrevList.setAdapter(adapter);
                    } else {
                        noReviewContainer.setVisibility(View.VISIBLE);
                        userrevList.setVisibility(View.GONE);
                    }
                }
            };
            task.execute();
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    private void getRemoteReview() {
        // Either the network check or the mobile network check is enough to start the fetch; if
        // both fail, only a toast is shown.
        if (Helper.isNetworkAvailable(getActivity()) || Helper.isMobileNetworkAvailable(getActivity())) {
            new getReviewAsync().execute(client.Email);
        } else
            Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
    }

    private class getReviewAsync extends AsyncTask<String, Integer, Integer> {

        /**
         * Built when the task object is created, which happens on the UI thread inside the click
         * handler, while the fragment is attached.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetReviewByUser";

        public getReviewAsync() {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            // Makes sure there is a list to add to; reviews already loaded from the database stay,
            // and fetched ones are appended after them.
            if (reviews == null) {
                reviews = new ArrayList<>();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            String reviewStr;
            try {
                // The email is URL-encoded; String.valueOf turns a null email into the text "null"
                // before encoding.
                reviewStr = networking.getHttpResponseAsString(url + "?email=" + URLEncoder.encode(String.valueOf(client.Email), "UTF-8"));
                // The body is parsed only for a 200 response; with any other status nothing is
                // added.
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Review[] array = mGson.fromJson(reviewStr, Review[].class);
                    // Each fetched review is linked to the client, gets its picture bytes when the
                    // picture string is non-empty, is saved with createOrUpdate (an insert or an
                    // update of the stored row) and is added to the shown list.
                    for (Review review : array) {
                        review.Client = client;
                        if (review.UserPicture != null && review.UserPicture.length() > 0) {
                            review.Picture = Helper.StrToByte(review.UserPicture);
                        }
                        reviewDao.createOrUpdate(review);
                        reviews.add(review);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("", "", e);
            }

            // The status code goes to onPostExecute, or -1 when the networking object has no
            // status line.
            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The user has left the screen: nothing to show the reviews in.
            if (getActivity() == null)
                return;
            // Only 200 and 201 refresh the list. Because parsing happens only on 200, a 201
            // refreshes the list unchanged. Any other code, including -1, just closes the dialog.
            switch (integer) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    // The adapter made by the local load is reused, so the list view keeps its
                    // adapter and only its data changes.
                    if (adapter == null) {
                        adapter = new ListReviewAdapter(getActivity(), R.layout.reviews_layout, reviews, true);
                        userrevList.setAdapter(adapter);
                    } else {
                        adapter.setReviews(reviews);
                    }
                    noReviewContainer.setVisibility(View.GONE);
                    userrevList.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.all_updated), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            // Reached on every path except the early return taken when the fragment has left its
            // activity.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
}
