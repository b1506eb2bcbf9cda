/*
 * Lists active campaigns from the local database and opens a detail screen for the one selected.
 * onCreate applies the logged-in client's language, inflates the layout and calls initCampaign,
 * which attaches an empty ListCampaignAdapter and fills it with the result of getCampaigns. The
 * database helper and both DAOs are cached in fields by lazy getters, and the helper is released
 * in onDestroy. selectedCampaign starts CampaignDetailActivity with the chosen campaign's id.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovio.apps.foodz.adapters.ListCampaignAdapter;
import com.brirovio.apps.foodz.model.Campaign;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CampaignActivity  extends Activity {

    private DatabaseHelper dbHelper;
    private Dao<Campaign, Integer> campaignDao;
    private Dao<Client, Integer> clientDao;

    private TextView campaignNoDataTxt;
    private ListView campaignList;
    private List<Campaign> campaigns;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Client user = getClientDao().queryBuilder().where().eq("IsLogged", true).queryForFirst();
            // If no client is logged in, the locale is left unchanged.
            if (user != null) {
                if (user.Language == 0) {
                    Helper.setLocale("fr", getBaseContext());
                } else {
                    Helper.setLocale("en-us", getBaseContext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.compagne_activity);
        initUI();
        initCampaign();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            // OpenHelperManager counts getHelper calls, and this release balances the one made in
            // getDbHelper. It happens only if a helper was actually taken.
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    /**
     * Gets the helper on the first call and returns the cached one after that.
     */
    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
            return dbHelper;
        }
        return dbHelper;
    }

    private Dao<Campaign, Integer> getCampaignDao() throws SQLException {
        if (campaignDao == null) {
            campaignDao = getDbHelper().getCampaignDao();
            return campaignDao;
        }
        return campaignDao;
    }

    private Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = getDbHelper().getClientDao();
            return clientDao;
        }
        return clientDao;
    }

    private void initUI() {
        TextView headerTxt = (TextView) findViewById(R.id.header_text);
        headerTxt.setText(getString(R.string.campaing));
        campaignNoDataTxt = (TextView) findViewById(R.id.compagne_no_data_text);
        campaignList = (ListView) findViewById(R.id.compagne_list);
    }

    private void initCampaign() {
        boolean getCampaign = false;
        // The list is attached with an empty adapter first, so it has an adapter even when loading
        // fails.
        ListCampaignAdapter adapter = new ListCampaignAdapter(this, R.layout.compagne_item, new ArrayList<Campaign>());
        campaignList.setAdapter(adapter);
        // On a fresh activity campaigns is still null, so the query always runs here.
        if (campaigns == null || campaigns.size() <= 0) {
            getCampaign = getCampaigns();
        }
        // getCampaign is true only when the query succeeded. An empty result shows the no-data
        // text, and a failure also shows an error toast.
        if (getCampaign) {
            if (campaigns != null && campaigns.size() > 0) {
                Log.d(getPackageName(), campaigns.size() + " campaigns found");
                // The loaded list is passed to the adapter and the no-data text is hidden.
                adapter.setCampaign(campaigns);
                campaignNoDataTxt.setVisibility(View.GONE);
            } else {
                Log.d(getPackageName(), "no campaigns");
                campaignNoDataTxt.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d(getPackageName(), "something wrong with campaign initialization");
            Toast.makeText(this, getString(R.string.campaign_list_error), Toast.LENGTH_LONG).show();
            campaignNoDataTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null campaign is ignored. The id goes under "ID" inside a Bundle stored under the extra
     * "bundle", so the detail screen must read it by that same path.
     */
    public void selectedCampaign(Campaign campaign) {
        if (campaign != null) {
            Intent intentCompDetail = new Intent(this, CampaignDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("ID", campaign.Id);
            intentCompDetail.putExtra("bundle", bundle);
            startActivity(intentCompDetail);
        }
    }

    public void goBack(View v) {
        onBackPressed();
    }

    //show filters
    public void showFilters(View v) {

    }

    /**
     * Loads active campaigns: not paused, not deleted, and with a non-null end date at or after
     * now. For example, one ending tomorrow is kept and one that ended yesterday is dropped. Any
     * exception returns false and leaves campaigns unchanged.
     */
    private boolean getCampaigns() {
        try {
            campaigns =  getCampaignDao().queryBuilder().where().eq("IsPaused", false).and()
                    .eq("IsDeleted", false).and().isNotNull("DateTo").and().ge("DateTo", new Date()).query();
            return true;
        } catch (SQLException e) {
            Log.e("", "", e);
            return false;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

}
