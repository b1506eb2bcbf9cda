/*
 * Robolectric tests cover what Splash does on launch. It downloads the cities, selects one from a
 * known phone cell, or opens the city choice when it can do neither. It also runs the daily sync
 * of a logged-in user on later starts. Each test sets up the connection, properties or stored data
 * first, then starts Splash and follows the activity it starts.
 */
package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.widget.EditText;
import android.widget.ListView;

import com.brirovio.apps.foodz.model.Ville;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartUpTest extends AppTestCase {

    @Test
    public void whenSplashCanNeitherGetNorDetectTheCityItOpensTheCityChoice() throws Exception {
        // Offline on a first start there are no cities, so the choice screen shows
        // choose_ville_no_ville and finishes.
        disconnect();
        Robolectric.buildActivity(Splash.class).setup();
        ChooseCityActivity choose = open(nextActivity(ChooseCityActivity.class));
        assertEquals(choose.getString(R.string.choose_ville_no_ville), ShadowToast.getTextOfLatestToast());
        assertTrue(choose.isFinishing());

        connect(1);
        // The finally block restores the server address so later steps and tests reach the server
        // again.
        System.setProperty("foodz.server", "127.0.0.1:1"); // no server answers the city download
        try {
            Robolectric.buildActivity(Splash.class).setup();
            nextActivity(ChooseCityActivity.class);
        } finally {
            System.setProperty("foodz.server", server.address());
        }

        // With location permission granted and an empty CDMA cell, the cities download but no city
        // matches the cell, so the choice screen still opens.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
        Robolectric.buildActivity(Splash.class).setup();
        nextActivity(ChooseCityActivity.class);
        // The download must have stored 48 cities.
        assertEquals(48, db().getVilleDao().countOf());
    }

    @Test
    public void firstStartDownloadsCitiesAndTheChosenCityIsStored() throws Exception {
        connect(1);
        Robolectric.buildActivity(Splash.class).setup();
        ChooseCityActivity choose = open(nextActivity(ChooseCityActivity.class));
        assertEquals(48, db().getVilleDao().countOf());

        ((EditText) choose.findViewById(R.id.search_city)).setText("Ora");
        ListView list = choose.findViewById(R.id.wifi_choose_city_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();

        Ville selected = db().getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst();
        assertEquals("Oran", selected.Name);
        // Once a city is chosen, the login screen follows; skipping it leads to the start page.
        MainLoginActivity login = open(nextActivity(MainLoginActivity.class));
        login.findViewById(R.id.button_skip_this_step).performClick();
        nextActivity(StartPageActivity.class);
    }

    @Test
    public void aKnownPhoneCellSelectsTheCity() throws Exception {
        connect(1);
        // This cell is known, so Splash selects Oran itself and goes straight to login without
        // asking.
        inCell(3101, 20201);

        Robolectric.buildActivity(Splash.class).setup();
        nextActivity(MainLoginActivity.class);
        Ville selected = db().getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst();
        assertEquals("Oran", selected.Name);
    }

    @Test
    public void laterStartSyncsTheLoggedUserOnceADay() throws Exception {
        connect(1);
        for (int i = 1; i <= 48; i++)
            storeCity(i, "Ville " + i, i == 16);
        logIn(1, "amel@example.com");
        // The last sync is set two days back (2 * 24 * 3600 * 1000L = 172,800,000 ms), so a new
        // sync is due.
        app().getSharedPreferences("com.brirovio.apps.foodz", Context.MODE_PRIVATE).edit()
                .putLong("yesterday", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();

        Robolectric.buildActivity(Splash.class).setup();
        nextActivity(StartPageActivity.class);
        // The sync must have stored social interactions, reviews and reservations for the
        // logged-in user.
        assertTrue(db().getSocialInteractionDao().countOf() > 0);
        assertTrue(db().getReviewDao().countOf() > 0);
        assertTrue(db().getReservationDao().countOf() > 0);
    }
}
