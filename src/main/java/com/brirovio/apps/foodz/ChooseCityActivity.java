/*
 * Lists every Ville row from the local database and narrows the list as the user types in the
 * search box. onCreate binds the header views, wires the text watcher to the adapter's filter,
 * then loads all cities through the lazily created DAO; an empty table shows a toast and leaves.
 * The activity finishes itself in onStop, so it does not stay in the back stack once another
 * screen covers it.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovio.apps.foodz.adapters.ChooseCityAdapter;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ChooseCityActivity extends Activity {

    private DatabaseHelper dbHelper;
    private Dao<Ville, Integer> villeDao;
    private TextView headerText,headerSubtitle;
    private EditText searchCity;
    private ListView list;

    private ChooseCityAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_city);
        init();
        headerText.setText(getString(R.string.choose_city));
        headerSubtitle.setVisibility(View.GONE);
        searchCity = (EditText) findViewById(R.id.search_city);
        searchCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change passes the whole current text to ChooseCityAdapter's filter; the
                // adapter exists only after the query below has found at least one city.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        try {
            List<Ville> villes = getVilleDao().queryForAll();
            if (villes != null && villes.size() > 0) {
                // The adapter gets the DAO as well as the rows; villeDao was filled by the
                // getVilleDao call just above.
                adapter = new ChooseCityAdapter(this, R.layout.cities_list, villes,villeDao);
                list.setAdapter(adapter);
            } else {
                Toast.makeText(this, getString(R.string.choose_ville_no_ville),
                        Toast.LENGTH_SHORT).show();
                // Passing null works because goBack ignores its View argument.
                goBack(null);
            }
        } catch (SQLException e) {
            Log.e("", "error db ", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * Creates the Ville DAO on first use and caches it; SQLException goes to onCreate's catch.
     */
    private Dao<Ville, Integer> getVilleDao() throws SQLException {

        if (villeDao == null) {
            villeDao = getDbHelper().getVilleDao();
        }
        return villeDao;
    }

    private void init() {
        headerText = (TextView) findViewById(R.id.header_text);
        headerSubtitle = (TextView) findViewById(R.id.header_subtitle);
        list = (ListView) findViewById(R.id.wifi_choose_city_list);
    }

    public void goBack(View view) {
        onBackPressed();
    }

    public void autoDetectCity(View view) {

    }

    /**
     * Finishing in onStop means returning to this screen requires starting it again, which reloads
     * the cities.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
