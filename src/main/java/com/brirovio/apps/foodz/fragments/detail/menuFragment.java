/*
 * Shows a restaurant's daily menu text in a tab and lets the user refresh it from the server. The
 * restaurant, its ORMLite DAO, the Networking helper and Gson come in through init; without init,
 * resto stays null and updateUi shows only the empty panel. onCreateView inflates the views
 * through initUi and then calls updateUi to choose between the menu text and the empty-state
 * panel. A tap on the refresh label runs RefreshMenuAsync, which fetches the menu off the UI
 * thread, writes it into the shared Restaurant and the database, and on HTTP 200 calls updateUi
 * again.
 */
package com.brirovio.apps.foodz.fragments.detail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.networking.Networking;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class menuFragment extends Fragment {

    private TextView noMenu;
    private TextView restaurantMenuDate;
    private TextView restaurantMenuDetail;
    private GridView restaurantMenuGridView;
    private LinearLayout restaurantMenuNoData;
    private RelativeLayout restaurantMenuDetailContainer;

    private TextView restoMenuRefresh;
    private ProgressBar restoProgressBar;

    private RestoDB db;
    private Restaurant resto;
    private Networking networking;
    private Gson mGson;
    private Context context;

    private Dao<Restaurant, Integer> restaurantDao;

    public menuFragment() {

    }

    /**
     * Returns this so creation and setup can be chained; the same Restaurant object is later
     * changed in place by the refresh task.
     */
    public menuFragment init(Restaurant resto, Dao<Restaurant, Integer> restoDao, Networking nw, Gson gson) {
        this.resto = resto;
        this.restaurantDao = restoDao;
        this.networking = nw;
        this.mGson = gson;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is kept as the context for the network checks and toasts, so it is only set
        // once the view is being created.
        context = getActivity();
        ViewGroup rootView = initUi(inflater, container);
        updateUi();
        return rootView;

    }

    private ViewGroup initUi(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.restaurant_tab_menu, container, false);
        noMenu = (TextView) rootView.findViewById(R.id.restaurant_menu_no_menus);
        restaurantMenuNoData = (LinearLayout) rootView.findViewById(R.id.restaurant_menu_no_menus_container);
        // The empty-state panel and the grid start hidden and the detail container starts visible;
        // updateUi then sets the final visibility.
        restaurantMenuNoData.setVisibility(View.GONE);

        restaurantMenuGridView = (GridView) rootView.findViewById(R.id.restaurant_menus_gridview);
        restaurantMenuGridView.setVisibility(View.GONE);

        restaurantMenuDetailContainer = (RelativeLayout) rootView.findViewById(R.id.restaurant_menu_detail_container);
        restaurantMenuDetailContainer.setVisibility(View.VISIBLE);

        restaurantMenuDate = (TextView) rootView.findViewById(R.id.restaurant_menu_date);
        restaurantMenuDetail = (TextView) rootView.findViewById(R.id.restaurant_menu_detail);

        restoMenuRefresh = (TextView) rootView.findViewById(R.id.restaurant_menu_refresh);
        restoMenuRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RefreshMenu();
            }
        });
        restoProgressBar = (ProgressBar) rootView.findViewById(R.id.restaurant_menu_progress);

        return rootView;
    }

    private void RefreshMenu() {
        // The toast appears only when both checks report no connection; either kind of network is
        // enough to start a refresh.
        if (!Helper.isNetworkAvailable(context) && !Helper.isMobileNetworkAvailable(context)) {
            Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        } else {
            // A new task is created on each tap, so the URL query string built in doInBackground
            // starts fresh every time.
            new RefreshMenuAsync().execute(Integer.valueOf(resto.ID));
        }
    }

    private void updateUi() {
        if (resto != null) {
            boolean isMenuAvailable = false;
            // A null or empty MenuJour counts as no menu, which includes the empty string stored
            // when the server reply has no "Menu" key.
            if (resto.MenuJour != null && resto.MenuJour.length() > 0) {
                restaurantMenuDetail.setText(resto.MenuJour);
                isMenuAvailable = true;
            } else {
                // The no-menu message is filled with the restaurant name, e.g. Name "Chez Lou"
                // yields that name inside the R.string.restaurant_no_menus text.
                noMenu.setText(String.format(getString(R.string.restaurant_no_menus, resto.Name)));
            }

            if (isMenuAvailable) {
                restaurantMenuDetailContainer.setVisibility(View.VISIBLE);
                restaurantMenuNoData.setVisibility(View.GONE);
            } else {
                restaurantMenuNoData.setVisibility(View.VISIBLE);
                restaurantMenuDetailContainer.setVisibility(View.GONE);
            }
        } else {
            restaurantMenuNoData.setVisibility(View.VISIBLE);
            restaurantMenuDetailContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the HTTP status code to onPostExecute, which decides the toast and whether the UI is
     * redrawn.
     */
    private class RefreshMenuAsync extends AsyncTask<Integer, Integer, Integer> {

        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetMenuJour";
        private String menuDetail;

        @Override
        protected void onPreExecute() {
            // The refresh label is hidden while the progress bar shows, so a second tap can't
            // start another task until onPostExecute restores it.
            restoMenuRefresh.setVisibility(View.GONE);
            restoProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // Stays 0 when no restaurant id was passed, which lands in the "something went wrong"
            // branch.
            Integer statusCode = 0;
            if (integers != null && integers.length > 0) {
                try {
                    // Only the first argument is used; for id 42 the query becomes "?restoId=42".
                    url += "?restoId=" + integers[0];
                    String strResponse = networking.getHttpResponseAsString(url);
                    // Only a 200 reply is parsed and saved; other codes fall through and are
                    // reported by onPostExecute.
                    if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        JSONObject jObj = new JSONObject(strResponse);
                        menuDetail = jObj.has("Menu") ? jObj.getString("Menu") : "";
                        resto.MenuJour = menuDetail;
                        // createOrUpdate inserts the row or updates the one with the same id; this
                        // runs on the background thread, off the UI thread.
                        restaurantDao.createOrUpdate(resto);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The code is read after the try, so it reflects the HTTP reply even when parsing
                // or saving threw, and it is -1 when no status line exists.
                statusCode = networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);
            // 200 redraws from the updated Restaurant, 204 reports that no menu exists, and any
            // other value (including 0 and -1) shows the code.
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    updateUi();
                    Toast.makeText(context, "menu updated successfully", Toast.LENGTH_SHORT).show();
                    break;
                case HttpStatus.SC_NO_CONTENT:

                        Toast.makeText(context, "no menu found ", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(context, "something went wrong code=" + statusCode, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs for every outcome, so the refresh label always comes back and the spinner is
            // hidden.
            restoMenuRefresh.setVisibility(View.VISIBLE);
            restoProgressBar.setVisibility(View.GONE);
        }
    }
}
