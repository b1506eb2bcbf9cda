/*
 * Shows one stored campaign, found by the integer "ID" inside the intent's "bundle" extra, and
 * tells the server once that the user has viewed it. onCreate reads the id, then initData loads
 * the campaign through the lazily created ORMLite DAO and may start campaignSeenAsync; initUI then
 * finds the views and bind fills them. When the server answers 200, the task sets IsSeen to true
 * and writes the campaign back, so later visits skip the request. The restaurant button opens
 * DetailActivity with the campaign's RestaurantId.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.model.Campaign;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class CampaignDetailActivity extends Activity {

    private DatabaseHelper dbHelper;
    private Gson mGson;
    private Gson sGson;
    /**
     * Local campaign id from the intent; stays 0 when there is no intent or the bundle has no "ID"
     * key.
     */
    private int idCampaign;
    private Campaign currentCampaign;
    private Dao<Campaign, Integer> campaignDao;
    private TextView headerText;

    private TextView campaignDetailTitleTxt, campaignDetailFromTxt, campaignDetailToTxt,
            campaignDetailDescriptionTxt, campaignDetailDaysRemainingTxt;
    private Button goToRestaurantBtn;
    private LinearLayout btnSlide;
    private Networking networking;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compagne_detail_activity);
        mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class,
                new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        sGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        networking = new Networking();
        Intent incoming = getIntent();
        if (incoming != null) {
            // The id sits in a Bundle stored under the "bundle" extra, the same shape
            // goToRestaurant uses when it launches DetailActivity.
            idCampaign = incoming.getBundleExtra("bundle").getInt("ID", 0);
        }

        // initData must run before bind because bind reads currentCampaign, and initUI must run
        // before bind because bind writes into the views it looks up.
        initData(idCampaign);
        initUI();
        bind();
    }

    /**
     * Gets the ORMLite helper from OpenHelperManager on first use and caches it for the life of
     * the activity.
     */
    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * Caches the Campaign DAO so the query in initData and the update in campaignSeenAsync reuse
     * one instance; SQLException goes to the caller.
     */
    private Dao<Campaign, Integer> getCampaignDao() throws SQLException {
        if (campaignDao == null) {
            campaignDao = getDbHelper().getCampaignDao();
        }
        return campaignDao;
    }

    private void initUI() {

        btnSlide = (LinearLayout) findViewById(R.id.btn_slide);
        btnSlide.setVisibility(View.GONE);
        headerText = (TextView) findViewById(R.id.header_text);
        campaignDetailTitleTxt = (TextView) findViewById(R.id.compagne_detail_title_text);
        campaignDetailFromTxt = (TextView) findViewById(R.id.compagne_detail_from_text);
        campaignDetailToTxt = (TextView) findViewById(R.id.compagne_detail_to_text);
        campaignDetailDescriptionTxt = (TextView) findViewById(R.id.compagne_detail_description_text);
        campaignDetailDaysRemainingTxt = (TextView) findViewById(R.id.compagne_detail_days_text);
        goToRestaurantBtn = (Button) findViewById(R.id.compagne_detail_goresto_button);
        goToRestaurantBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToRestaurant();
            }
        });
    }

    /**
     * The seen request is sent only when the row exists, idCible is positive, IsSeen is non-null
     * and false, and either Wi-Fi or mobile data is reported available. A null IsSeen takes the
     * "already saw it" branch, so no request goes out for it.
     */
    private void initData(int id) {
        try {
            currentCampaign = getCampaignDao().queryForId(id);
            if (currentCampaign != null) {
                if(currentCampaign.idCible > 0) {
                    //check its see value db (to avoid useless network request)
                    if(currentCampaign.IsSeen != null && !currentCampaign.IsSeen) {
                        //check if internet enabled
                        if (Helper.isNetworkAvailable(CampaignDetailActivity.this)
                                || Helper.isMobileNetworkAvailable(CampaignDetailActivity.this)) {
                            // The server gets idCible, not the local campaign id, as its query
                            // parameter.
                            new campaignSeenAsync().execute(currentCampaign.idCible);
                        } else {
                            Log.e(getPackageName(), "no internet connection found to send 'SEEN CAMPAIGN CIBLE'");
                        }
                    } else {
                        Log.e(getPackageName(), "you already saw it ;)");
                    }
                } else {
                    Log.e(getPackageName(), "unknown campaign !! id is 0");
                }
            } else {
                Log.e(getPackageName(), "current campaign is null O_o what the hell!!!");
            }
        } catch (SQLException e) {
            Log.e(getPackageName(), "db exception", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no campaign was loaded, so the views keep their layout defaults.
     */
    private void bind() {
        if (currentCampaign != null) {
            headerText.setText("Compagne from " + currentCampaign.RestaurantName);
            campaignDetailTitleTxt.setText(currentCampaign.title);
            campaignDetailDescriptionTxt.setText(currentCampaign.description);
            campaignDetailFromTxt.setText(Helper.DateToString(currentCampaign.DateFrom));
            campaignDetailToTxt.setText(Helper.DateToString(currentCampaign.DateTo));
            int daysLeft = Helper.DaysLeft(new Date(),currentCampaign.DateTo);
            // Colour bands for days left: 10 or fewer (including 0 and below) uses rating_0_1, 11
            // to 40 uses rating_2_3, above 40 uses rating_4_5; for example 25 days gets
            // rating_2_3.
            if(daysLeft <= 10){
                campaignDetailDaysRemainingTxt.setBackgroundColor(getResources().getColor(R.color.rating_0_1));
            } else if(daysLeft <= 40){
                campaignDetailDaysRemainingTxt.setBackgroundColor(getResources().getColor(R.color.rating_2_3));
            } else {
                campaignDetailDaysRemainingTxt.setBackgroundColor(getResources().getColor(R.color.rating_4_5));
            }
            // Appending "" turns the int into text; passing the bare int to setText would make
            // TextView treat it as a string resource id.
            campaignDetailDaysRemainingTxt.setText(daysLeft+"");
            campaignDetailDaysRemainingTxt.invalidate();

        }
    }

    /**
     * Sends the campaign's RestaurantId as "resto_id" inside a "bundle" extra; does nothing if no
     * campaign was loaded.
     */
    private void goToRestaurant() {
        if (currentCampaign != null) {
            Intent detailRestaurantIntent = new Intent(this, DetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("resto_id", currentCampaign.RestaurantId);
            detailRestaurantIntent.putExtra("bundle", bundle);
            startActivity(detailRestaurantIntent);
        }
    }

    /**
     * The View parameter gives this method the signature Android requires for an android:onClick
     * handler declared in a layout.
     */
    public void goBack(View view) {
        onBackPressed();
    }

    /**
     * doInBackground returns 200 on success, -2 when no id is passed, and -1 for any other status
     * or any exception; onPostExecute runs on the UI thread and only 200 marks the campaign as
     * seen.
     */
    private class campaignSeenAsync extends AsyncTask<Integer, Integer, Integer> {

        private String url = "https://203.0.113.10/resto/Api/RestoApi/SeenCompagne";

        @Override
        protected Integer doInBackground(Integer... params) {
            if (params != null && params.length > 0) {
                try {
                    // Appending to the url field is safe only because an AsyncTask instance can be
                    // executed once, so the id is added a single time.
                    url = url + "?id=" + params[0];
                    networking.getHttpResponseAsString(url);
                    if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        return HttpStatus.SC_OK;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                return -2;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result != null) {
                switch (result) {
                    case HttpStatus.SC_OK:
                        // The flag is set in memory before the write; if the update throws, the
                        // row keeps IsSeen false and the request is sent again on the next visit.
                        currentCampaign.IsSeen = true;
                        try {
                            getCampaignDao().update(currentCampaign);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default: {
                        Log.e(getPackageName(), "problem in setting the see value for" + result);
                    }
                }
            }
        }
    }
}
