/*
 * Home tab with two links: one opens the restaurant chooser for writing a review, and the other
 * opens the add-restaurant screen with the user name taken from the client given to init. The
 * nested SendReview task posts one review as JSON to the server and shows the returned HTTP status
 * in a toast.
 */
package com.brirovio.apps.foodz.fragments.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovio.apps.foodz.AddRestaurantActivity;
import com.brirovio.apps.foodz.ChooseRestaurantActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.exposed.ReviewToSend;
import com.brirovio.apps.foodz.model.Client;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class addFragment extends Fragment {

    private Client client;
    private String userName;
    private TextView homeReview;
    private TextView homeAddRestaurant;

    /**
     * init must run before a click on the add-restaurant link, which reads userName; a null client
     * gives an empty name. It returns this so it can be chained after the constructor.
     */
    public addFragment init(Client cl) {
        client = cl;
        userName = client != null ? client.Email : "";
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.add_content_tab, container, false);

        homeReview = (TextView) rootView.findViewById(R.id.home_review);
        homeReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ChooseRestaurantActivity.class));
            }
        });
        homeAddRestaurant = (TextView) rootView.findViewById(R.id.home_add_restaurant);
        homeAddRestaurant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user name travels under the Helper.USER key for the next screen to read.
                startActivity(new Intent(getActivity(), AddRestaurantActivity.class)
                        .putExtra(Helper.USER, userName));
            }
        });

        return rootView;
    }

    /**
     * doInBackground turns the review into JSON and posts it, returning the status code as a
     * string, or null when the post threw; onPostExecute reads that string.
     */
    public class SendReview extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            String ServerBase = "https://203.0.113.10/resto/Api/RestoApi/PostReview";

            // Every field of the review is fixed here; the strings passed to execute are not read.
            ReviewToSend review = new ReviewToSend();
            review.ID = 0;
            review.IDRestaurant = 1;
            review.Date = "01/30/14 11:27";
            review.Note = 4.5;
            review.UserName = "Admin";
            review.Detail = "Hi Hi.";

            Gson gson = new Gson();
            String result = null;
            Log.i(getActivity().getPackageName(), "gsoned object " + gson.toJson(review));
            try {
                // The JSON is built a second time for the post, with the same content as the
                // logged one.
                StatusLine status = PostData(ServerBase, gson.toJson(review));
                // A 201 response becomes the string "201", which onPostExecute compares against.
                result = status.getStatusCode() + "";
            } catch (Exception e) {
                // the user may have left the screen meanwhile: no activity to name the log
                Log.e("", "", e);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(getActivity().getPackageName(), "sending reveiw...");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The user has left the screen: nothing to show the result in.
            if (getActivity() == null)
                return;

            Log.i(getActivity().getPackageName(), "result sending...");
            // Only 201 counts as success; any other code, or null when no response came, is logged
            // as a failure, and the toast shows the value in both cases, e.g. "stat code = null".
            if (s != null && s.equals("201")) {
                Log.i(getActivity().getPackageName(), "OK");
            } else {
                Log.i(getActivity().getPackageName(), "not good :/ " + s);
            }
            Toast.makeText(getActivity(), "stat code = " + s, Toast.LENGTH_LONG).show();
        }

        /**
         * PostData sends the request on the calling thread and blocks until the response arrives,
         * so it belongs in doInBackground; any network or encoding error is thrown to the caller,
         * which logs it. The URL first passes through Helper.ServerUrl.
         */
        public StatusLine PostData(String URL, String postData) throws Exception {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(Helper.ServerUrl(URL));

            // The body is the JSON in UTF-8, matching the JSON content type set below.
            StringEntity se = new StringEntity(postData, "UTF-8");
            httpost.setEntity(se);
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");
            httpost.setHeader("Accept-Encoding", "gzip");
            httpost.setHeader("Cache-Control", "no-cache");

            HttpResponse res = httpclient.execute(httpost);

            return res.getStatusLine();
        }
    }

}
