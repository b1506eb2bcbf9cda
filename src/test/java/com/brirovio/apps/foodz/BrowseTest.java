/*
 * Drives the home screen and the screens it opens through Robolectric, checking what each shows
 * against the test server's JSON and what it leaves in the local database reached through db().
 * home() sets the shared static state every test relies on: the stored cities, Helper's request
 * queue and last-sync time, the network state, and the controller kept in shown so a test can
 * pause, resume or destroy the screen later. The other helpers chain from it: search(), stepOne()
 * and dineIn() open list screens, list() waits for their rows, names() reads the row titles, and
 * detailOf() opens a row's detail screen. Tests that edit the server's restaurants keep a deep
 * copy and put it back in a finally block. Some tests take the server's monitor around a few steps
 * so that, as their own comments say, its replies come only after those steps.
 */
package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Collection;
import com.brirovio.apps.foodz.model.Event;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.RestaurantInCollection;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The home screen's carousel, city, search, lists by purpose, filters, featured lists, collections, nearby, events. */
public class BrowseTest extends AppTestCase {

    /** The last home screen that home() showed, to leave it and come back. */
    private static ActivityController<StartPageActivity> shown;

    /** The home screen as Splash leaves it: Alger and Oran stored, one selected, the Volley queue made, on Wi-Fi. */
    private static StartPageActivity home(String city, long lastSync) throws Exception {
        // Exactly one of the two cities is marked selected only when city is "Alger" or "Oran";
        // any other name leaves none selected.
        storeCity(16, "Alger", city.equals("Alger"));
        storeCity(31, "Oran", city.equals("Oran"));
        // A fresh queue on each call, set on the static field that Helper reads, so requests from
        // one test don't go through an earlier test's queue.
        Helper.mRequestQueue = Volley.newRequestQueue(app());
        // Tests pass 0 or the current time; with the current time the same-day tests expect stored
        // data to be shown without a new sync.
        Helper.YESTERDAY = lastSync;
        // Online before the screen is built, so its first loads go to the test server.
        connect(1);
        // setup() carries the activity through create, start and resume; keeping the controller in
        // shown lets a test drive the rest of its lifecycle.
        return (shown = Robolectric.buildActivity(StartPageActivity.class).setup()).get();
    }

    /** The results of a search typed in the home screen's search box, in Alger. */
    private static ListRestaurantActivity search(String keyWords) throws Exception {
        EditText search = home("Alger", 0).findViewById(R.id.home_search_text);
        search.setText(keyWords);
        // The search action is fired by hand, as the keyboard's search key would fire it, and the
        // screen it starts is then opened.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return open(nextActivity(ListRestaurantActivity.class));
    }

    /** StepOne, reached from the home screen's "browse by location" in Alger. */
    private static StepOneActivity stepOne() throws Exception {
        tap(home("Alger", 0), R.string.lbl_browse_by_location);
        return open(nextActivity(StepOneActivity.class));
    }

    /** StepOne's dine-in choice: StepTwo with Alger's five regions. */
    private static StepTwoActivity dineIn(StepOneActivity one) {
        tap(one, R.string.lbl_choice_dine_in);
        StepTwoActivity two = open(nextActivity(StepTwoActivity.class));
        // Waits for all five regions, so a tap by name doesn't run against a list that is still
        // filling.
        waitUntil(() -> ((ListView) two.findViewById(R.id.list)).getAdapter().getCount() == 5);
        return two;
    }

    /**
     * Reads titles from the adapter rather than from views, so rows scrolled out of sight count
     * too; it handles both Restaurant classes, events and collections, and skips items of any
     * other type.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Restaurant) out.add(((Restaurant) o).Name);
            if (o instanceof com.brirovio.apps.foodz.data.Restaurant) out.add(((com.brirovio.apps.foodz.data.Restaurant) o).getName());
            if (o instanceof Event) out.add(((Event) o).Title);
            if (o instanceof Collection) out.add(((Collection) o).Title);
        }
        return out;
    }

    /** Taps the list row showing this name and returns the title of the detail screen it opens. */
    private static String detailOf(ListView list, String name) {
        // Lays out the list's child views so that tap() can find the row showing this name.
        shadowOf(list).populateItems();
        tap(list, name);
        DetailActivity detail = open(nextActivity(DetailActivity.class));
        return ((TextView) detail.findViewById(R.id.header_text)).getText().toString();
    }

    private static ListView list(Activity a) {
        ListView list = a.findViewById(R.id.list);
        // Returns only once at least one row of a type names() knows is there, so it can't be used
        // for a list that is expected to stay empty.
        waitUntil(() -> list.getAdapter() != null && !names(list).isEmpty());
        return list;
    }

    @Test
    public void homeCarouselShowsAndStoresTheCitysPremiumRestaurantsAndCollections() throws Exception {
        StartPageActivity start = home("Alger", 0);
        ViewPager pager = start.findViewById(R.id.view_pager);
        // Three pages; the checks below show that loading them also stored a premium flag, a
        // collection image and photo bytes for restaurant 1.
        waitUntil(() -> pager.getAdapter().getCount() == 3);
        assertTrue(db().getRestaurantDao().queryForId(4).IsPremium);
        assertNotNull(db().getCollectionDao().queryForId(1).ImageByte);
        assertTrue(db().getPhotoWithThumbDao().queryBuilder().where().eq("Restaurant_id", 1).and().isNotNull("PhotoByte").countOf() > 0);

        // Lets the main looper lay out the pager's pages before one is tapped by its text.
        shadowOf(Looper.getMainLooper()).idle();
        tap(pager, "Le Jardin d'Hydra");
        DetailActivity detail = open(nextActivity(DetailActivity.class));
        assertEquals("Le Jardin d'Hydra", ((TextView) detail.findViewById(R.id.header_text)).getText().toString());
    }

    @Test
    public void sameDayTheStoredCarouselIsShownItsMissingImageFetchedAndItSlides() throws Exception {
        // Collection 1 holds Oran's premium restaurant 7 and collection 3 holds Alger's restaurant
        // 1, so with Oran selected only two carousel items are expected.
        Collection brunch = new Collection();
        brunch.Id = 1;
        brunch.Title = "Brunch du vendredi";
        brunch.ImagePath = "/images/collections/1.jpg";
        brunch.IsPremium = brunch.IsActive = true;
        db().getCollectionDao().create(brunch);
        Restaurant grill = new Restaurant();
        grill.ID = 7;
        grill.Name = "Grill de la Corniche";
        grill.Ville = "Oran";
        grill.IsPremium = true;
        db().getRestaurantDao().create(grill);
        RestaurantInCollection held = new RestaurantInCollection(7, 1);
        held.Id = 4;
        db().getRestaurantInCollectionDao().create(held);
        Restaurant hydra = new Restaurant(); // another city's premium restaurant and collection stay out
        hydra.ID = 1;
        hydra.Ville = "Alger";
        hydra.IsPremium = true;
        db().getRestaurantDao().create(hydra);
        // The same object is created a second time under Id 3, which adds a second row instead of
        // changing the first.
        brunch.Id = 3;
        db().getCollectionDao().create(brunch);
        held = new RestaurantInCollection(1, 3);
        held.Id = 5;
        db().getRestaurantInCollectionDao().create(held);

        // The last sync is today, so the carousel is built from the store while collection 1's
        // image, which was stored without bytes, is fetched.
        StartPageActivity start = home("Oran", System.currentTimeMillis());
        ViewPager pager = start.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The lambda can't throw the DAO's checked exception, so it is wrapped.
        waitUntil(() -> {
            try {
                return db().getCollectionDao().queryForId(1).ImageByte != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Moves the main looper's clock six seconds ahead, enough for the automatic slide to move
        // the pager from page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theCityIsChangedFromTheListAndDetectedFromThePhoneCell() throws Exception {
        StartPageActivity start = home("Alger", 0);
        // The arrow opens the city picker; typing "Ora" narrows it to the single row that is then
        // clicked.
        start.findViewById(R.id.city_arrow).performClick();
        ((EditText) start.findViewById(R.id.search_city)).setText("Ora");
        ListView cities = start.findViewById(R.id.cities_listview);
        waitUntil(() -> cities.getAdapter().getCount() == 1);
        shadowOf(cities).performItemClick(0);

        assertEquals("Oran", ((TextView) start.findViewById(R.id.home_city)).getText().toString());
        assertEquals("Oran", db().getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst().Name);
        // Changing the city clears the old selection, so only one stored city stays selected.
        assertEquals(1, db().getVilleDao().queryBuilder().where().eq("Selected", true).countOf());
        ViewPager pager = start.findViewById(R.id.view_pager);
        waitUntil(() -> find(pager, "Grill de la Corniche") != null);
        EditText search = start.findViewById(R.id.home_search_text);
        search.setText("pizza");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search made after the change carries the new city in its bundle.
        assertEquals("Oran", nextActivity(ListRestaurantActivity.class).getBundleExtra("bundle").getString("RegionOrVille_name"));

        // Puts the simulated phone on a cell that the app resolves to Alger, as the wait below
        // shows.
        inCell(1601, 10101);
        start.findViewById(R.id.detect_location).performClick();
        waitUntil(() -> "Alger".equals(((EditText) start.findViewById(R.id.search_city)).getText().toString()));
        // Detection only fills the city box; the stored selection stays Oran.
        assertEquals("Oran", db().getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst().Name);
    }

    @Test
    public void searchByKeywordListsAndStoresTheMatchesAndOpensOne() throws Exception {
        ListView list = list(search("italienne"));
        assertEquals(Arrays.asList("Pizzeria Bab Ezzouar", "Pizza Santa Cruz"), names(list));
        // Search results are stored as well as shown.
        assertNotNull(db().getRestaurantDao().queryForId(10));
        assertEquals("Pizza Santa Cruz", detailOf(list, "Pizza Santa Cruz"));
    }

    @Test
    public void aKeywordWithoutMatchSaysSo() throws Exception {
        ListRestaurantActivity results = search("sushi");
        TextView empty = results.findViewById(R.id.empty1);
        // Waits for the empty view's text, because list() would wait forever on a list with no
        // rows.
        waitUntil(() -> results.getString(R.string.no_restaurant_found).equals(empty.getText().toString()));
        assertEquals(View.VISIBLE, results.findViewById(R.id.search_results_no_results_container).getVisibility());
    }

    @Test
    public void browseByPurposeThroughARegionAndOfflineFromTheStore() throws Exception {
        StepOneActivity one = stepOne();
        StepTwoActivity two = dineIn(one);
        ListView regions = two.findViewById(R.id.list);
        // The regions list must be laid out before tap() can find "Hydra".
        shadowOf(regions).populateItems();
        tap(regions, "Hydra");
        Intent hydra = nextActivity(ListRestaurantActivity.class);
        ListView list = list(open(hydra));
        assertEquals(Arrays.asList("Le Jardin d'Hydra"), names(list));
        assertEquals("Le Jardin d'Hydra", detailOf(list, "Le Jardin d'Hydra"));

        // StepOne is still alive, so its delivery choice can be tapped after the Hydra list has
        // been opened.
        tap(one, R.string.lbl_choice_delivery);
        Intent delivery = nextActivity(ListRestaurantActivity.class);
        assertEquals(Arrays.asList("Pizzeria Bab Ezzouar", "Burger Express"), names(list(open(delivery))));
        disconnect();
        // The same intent is opened again while offline; the second screen must list the same
        // restaurants from the store.
        assertEquals(Arrays.asList("Pizzeria Bab Ezzouar", "Burger Express"), names(list(open(delivery))));
    }

    @Test
    public void aListIsFilteredByRegionBudgetAndWifiAndSortedByCost() throws Exception {
        StepTwoActivity two = dineIn(stepOne());
        tap(two, R.string.lbl_whole_city);
        ListRestaurantActivity city = open(nextActivity(ListRestaurantActivity.class));
        ListView list = list(city);
        // The whole city's dine-in list in the order the server gives; the cost sort below
        // reorders it.
        assertEquals(Arrays.asList("La Table de Cheraga", "Le Jardin d'Hydra", "Dar El Kasbah", "Pizzeria Bab Ezzouar"), names(list));

        city.findViewById(R.id.sort_button).performClick();
        city.findViewById(R.id.sort_cost).performClick();
        assertEquals(Arrays.asList("Pizzeria Bab Ezzouar", "Dar El Kasbah", "Le Jardin d'Hydra", "La Table de Cheraga"), names(list));

        city.findViewById(R.id.filters_button).performClick();
        city.findViewById(R.id.section_budget).performClick();
        // Idles the looper so the budget section has opened before its slab is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        city.findViewById(R.id.cost_slab_3).performClick();
        city.findViewById(R.id.filter_apply).performClick();
        // Cost slab 3 keeps only two of the four restaurants.
        assertEquals(Arrays.asList("Le Jardin d'Hydra", "Dar El Kasbah"), names(list));

        city.findViewById(R.id.filters_button).performClick();
        city.findViewById(R.id.section_budget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Slab 3 is clicked again before Cheraga and Wi-Fi are added; together these match none.
        city.findViewById(R.id.cost_slab_3).performClick();
        city.findViewById(R.id.section_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView localities = city.findViewById(R.id.localities_list);
        shadowOf(localities).populateItems();
        tap(localities, "Cheraga");
        city.findViewById(R.id.section_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        city.findViewById(R.id.wifi_check).performClick();
        city.findViewById(R.id.filter_apply).performClick();
        assertEquals(Arrays.asList(), names(list));
        // With a filter active, the empty view shows the filter message instead of the plain
        // no-result one.
        assertEquals(city.getString(R.string.no_data_filter_active), ((TextView) city.findViewById(R.id.empty1)).getText().toString());
    }

    /** The whole city's dine-in list, its filter panel on the given section. */
    private static ListRestaurantActivity wholeCityFilters(int section) throws Exception {
        StepTwoActivity two = dineIn(stepOne());
        tap(two, R.string.lbl_whole_city);
        ListRestaurantActivity city = open(nextActivity(ListRestaurantActivity.class));
        // Waits for the rows before the filter panel opens, so the filter applies to a loaded
        // list.
        list(city);
        city.findViewById(R.id.filters_button).performClick();
        city.findViewById(section).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return city;
    }

    /** Ticks the row of this name, after narrowing the list with the filter box when one is given. */
    private static void tick(Activity a, int list, int box, String typed, String name) {
        ListView rows = a.findViewById(list);
        if (typed != null) {
            ((EditText) a.findViewById(box)).setText(typed);
            // Typing in the filter box must narrow the rows to exactly one before the tap; box is
            // not read when typed is null.
            waitUntil(() -> rows.getAdapter().getCount() == 1);
        }
        shadowOf(rows).populateItems();
        tap(rows, name);
    }

    /** The backend replacement's restaurant of this name; each test that changes one restores them all. */
    private static JsonObject stubRestaurant(String name) {
        // Returns the live object, so edits change what the server sends; get() throws
        // NoSuchElementException when no restaurant has that name.
        return server.getRestaurants().stream().filter(r -> r.get("Name").getAsString().equals(name)).findFirst().get();
    }

    /** A copy of the backend replacement's restaurants, for restore. */
    private static List<JsonObject> stubRestaurants() {
        List<JsonObject> saved = new ArrayList<>();
        // Deep copies, so later edits to the live objects don't reach the saved ones.
        server.getRestaurants().forEach(r -> saved.add(r.deepCopy()));
        return saved;
    }

    private static void restore(List<JsonObject> saved) {
        // Swapped under the same lock the tests take when they edit the server, so code that also
        // locks the server sees the whole list replaced in one step.
        synchronized (server) {
            server.getRestaurants().clear();
            server.getRestaurants().addAll(saved);
        }
    }

    @Test
    public void regionsAndCuisinesTickedBeforeTheFilterBoxIsUsedStayInTheFilterAndMatchOnce() throws Exception {
        List<JsonObject> saved = stubRestaurants();
        try {
            synchronized (server) {
                // Pizzeria gets two cuisines, Pizza and Italian, so ticking both must still list
                // it once.
                stubRestaurant("Pizzeria Bab Ezzouar").addProperty("Cuisine", "Pizza, Italian");
                stubRestaurant("La Table de Cheraga").addProperty("Cuisine", "French");
            }
            ListRestaurantActivity city = wholeCityFilters(R.id.section_location);
            // Cheraga is ticked before the filter box is used, and it must stay ticked once "Ba"
            // hides its row.
            tick(city, R.id.localities_list, 0, null, "Cheraga");
            tick(city, R.id.localities_list, R.id.location_list_filter, "Ba", "Bab Ezzouar");
            city.findViewById(R.id.section_cuisines).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            tick(city, R.id.cuisines_list, 0, null, "Pizza");
            tick(city, R.id.cuisines_list, 0, null, "Italian");
            tick(city, R.id.cuisines_list, R.id.cuisine_list_filter, "Fr", "French");
            city.findViewById(R.id.filter_apply).performClick();
            // Both ticked regions and all three cuisines still count after filtering; the pizzeria
            // matches two cuisines but appears once.
            assertEquals(Arrays.asList("La Table de Cheraga", "Pizzeria Bab Ezzouar"), names(city.findViewById(R.id.list)));
        } finally {
            restore(saved);
        }
    }

    @Test
    public void openNowLeavesOutARestaurantClosedTodayWhateverItsHours() throws Exception {
        List<JsonObject> saved = stubRestaurants();
        try {
            synchronized (server) {
                for (JsonObject r : server.getRestaurants())
                    for (JsonElement day : r.getAsJsonArray("RestauOpens")) {
                        JsonObject o = day.getAsJsonObject();
                        // Dar El Kasbah is marked closed on every day while every restaurant gets
                        // hours of 0 to 23, so only the closed flag can leave it out.
                        o.addProperty("IsOpen", !r.get("Name").getAsString().equals("Dar El Kasbah"));
                        o.addProperty("H11", 0);
                        o.addProperty("H12", 23);
                        o.addProperty("H21", 0);
                        o.addProperty("H22", 23);
                    }
            }
            ListRestaurantActivity city = wholeCityFilters(R.id.section_more);
            city.findViewById(R.id.opennow_check).performClick();
            city.findViewById(R.id.filter_apply).performClick();
            assertEquals(Arrays.asList("La Table de Cheraga", "Le Jardin d'Hydra", "Pizzeria Bab Ezzouar"), names(city.findViewById(R.id.list)));
        } finally {
            restore(saved);
        }
    }

    @Test
    public void offlineASearchSaysSoAndItsNextPageLoadsOnceBackOnlineAfterAnEmptyFilter() throws Exception {
        StartPageActivity start = home("Alger", 0);
        disconnect();
        EditText box = start.findViewById(R.id.home_search_text);
        box.setText("italienne");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListRestaurantActivity offline = open(nextActivity(ListRestaurantActivity.class));
        // Offline, the list screen shows the no-internet toast and hides its progress view instead
        // of waiting.
        assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, offline.findViewById(R.id.progress_container).getVisibility());

        List<JsonObject> saved = stubRestaurants();
        try {
            synchronized (server) {
                // Adds 22 copies named "Trattoria 0" to "Trattoria 21" with IDs 200 to 221, so a
                // search for "trattoria" needs a first page of 20 and a second page of 2.
                for (int i = 0; i < 22; i++) {
                    JsonObject more = stubRestaurant("Pizza Santa Cruz").deepCopy();
                    more.addProperty("ID", 200 + i);
                    more.addProperty("Name", "Trattoria " + i);
                    server.getRestaurants().add(more);
                }
            }
            connect(1);
            box.setText("trattoria");
            ListRestaurantActivity results;
            // Holding the server's lock keeps the first page from arriving until disconnect() has
            // run.
            synchronized (server) { // the first page arrives once the device is offline
                box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                results = open(nextActivity(ListRestaurantActivity.class));
                disconnect();
            }
            ListView list = results.findViewById(R.id.list);
            waitUntil(() -> names(list).size() == 20);
            // Twenty half-height scrolls reach the end of the list while offline; the next page
            // must not load, so the count stays 20.
            for (int i = 0; i < 20; i++)
                list.scrollListBy(list.getHeight() / 2);
            finishTasks();
            assertEquals(20, names(list).size());
            results.findViewById(R.id.filters_button).performClick();
            // Applying the filter with nothing ticked must not block paging afterwards.
            results.findViewById(R.id.filter_apply).performClick(); // nothing ticked
            connect(1);
            // A one-pixel scroll once back online fires the scroll listener, which loads the next
            // page.
            list.scrollListBy(-1);
            waitUntil(() -> names(list).size() >= 22);
            finishTasks();
            // The set size equals the list size, so neither page was added twice.
            assertEquals(22, new HashSet<>(names(list)).size());
            assertEquals(22, names(list).size());
        } finally {
            restore(saved);
        }
    }

    @Test
    public void aFeaturedListWithoutATypeOrRetriedOnceOnlineIsFetched() throws Exception {
        StartPageActivity start = home("Alger", 0);
        disconnect();
        tap(start, R.string.lbl_top_restaurants);
        TopRestaurantActivity top = open(nextActivity(TopRestaurantActivity.class));
        // Offline, the featured list shows its no-data view, and the retry button below loads the
        // list once back online.
        assertEquals(View.VISIBLE, top.findViewById(R.id.event_no_data_container).getVisibility());
        connect(1);
        top.findViewById(R.id.event_retry).performClick();
        assertEquals(Arrays.asList("Grill de la Corniche", "Le Jardin d'Hydra", "Dar El Kasbah"), names(list(top)));

        // Built without an intent, so without a list type; it is expected to show every restaurant
        // the server has.
        ListView untyped = list(Robolectric.buildActivity(TopRestaurantActivity.class).setup().get());
        assertEquals(server.getRestaurants().size(), names(untyped).size());
    }

    @Test
    public void featuredListShowsTheTopRestaurantsAndOpensOne() throws Exception {
        StartPageActivity start = home("Alger", 0);
        tap(start, R.string.lbl_top_restaurants);
        TopRestaurantActivity top = open(nextActivity(TopRestaurantActivity.class));
        ListView list = list(top);
        assertEquals(Arrays.asList("Grill de la Corniche", "Le Jardin d'Hydra", "Dar El Kasbah"), names(list));
        assertEquals("Dar El Kasbah", detailOf(list, "Dar El Kasbah"));
    }

    @Test
    public void theFeaturedListOpensOnTheRawDatabaseOfAnOldVersion() throws Exception {
        // resto.db as version 30 left it: its tables, with the columns the list reads of those the upgrade keeps
        SQLiteDatabase old = app().openOrCreateDatabase("resto.db", 0, null);
        // Tables the upgrade is expected to replace are created with only an id column.
        for (String table : new String[]{"restaurantTab", "villeTab", "regionTab", "reviewTab", "userTab", "interactionTable",
                "reservationTable", "compagneTable"})
            old.execSQL("create table " + table + " (_id integer primary key autoincrement)");
        old.execSQL("create table restoAttrTable (_id integer primary key, restoAttrServerId integer, restoAttrRestoId integer, restoAttrName text)");
        old.execSQL("create table restauOpenTable (restauOpenId integer primary key, restauOpenDay text, restauOpenIsOpen integer,"
                + " restauOpenH11 integer, restauOpenH12 integer, restauOpenH21 integer, restauOpenH22 integer, restauOpenRestauId integer)");
        // Marking the file as version 30 makes the database helper open it through its upgrade
        // path.
        old.setVersion(30);
        old.close();
        tap(home("Alger", 0), R.string.lbl_top_restaurants);
        ListView list = list(open(nextActivity(TopRestaurantActivity.class)));
        assertEquals(Arrays.asList("Grill de la Corniche", "Le Jardin d'Hydra", "Dar El Kasbah"), names(list));
    }

    @Test
    public void offlineFeaturedRowsReusedByScrollingShowNoImageOfAnotherRestaurant() throws Exception {
        // Twenty restaurants, IDs 101 to 120, stored through the older data layer with an image
        // path but no image.
        RestoDB stored = new RestoDB(app()); // featured restaurants kept by earlier visits, without their image
        stored.open();
        for (int i = 1; i <= 20; i++) {
            com.brirovio.apps.foodz.data.Restaurant r = new com.brirovio.apps.foodz.data.Restaurant();
            r.setId(100 + i);
            r.setName("Restaurant " + i);
            r.setPath("/images/restaurants/" + (100 + i) + "/logo.jpg");
            r.setNote(4.0);
            stored.CreateRestaurant(r);
        }
        stored.close();
        StartPageActivity start = home("Alger", System.currentTimeMillis());
        disconnect();
        tap(start, R.string.lbl_top_restaurants);
        ListView list = list(open(nextActivity(TopRestaurantActivity.class)));
        // Waits until each visible row has a drawable, so the rows that will be reused have shown
        // an image first.
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (((ImageView) list.getChildAt(i).findViewById(R.id.top_restaurant_image)).getDrawable() == null)
                    return false;
            return list.getChildCount() > 0;
        });
        synchronized (server) { // the next images come once the user has scrolled far down
            // Row 19 is drawn in a reused view while the server is held; it must not keep the
            // image of the restaurant that view showed before.
            View last = scrollFarDown(list, 19);
            assertEquals("Restaurant 20", ((TextView) last.findViewById(R.id.top_restaurant_name)).getText().toString());
            assertNull(((ImageView) last.findViewById(R.id.top_restaurant_image)).getDrawable());
        }
    }

    @Test
    public void collectionsPageMoreOnScrollingAndOpenTheirRestaurants() throws Exception {
        List<JsonObject> collections = server.getCollections();
        // Adds 41 copies of the second collection with IDs 100 to 140, for 43 in all: pages of 20,
        // 40 and then 43.
        for (int i = 0; i < 41; i++) {
            JsonObject more = collections.get(1).deepCopy();
            more.addProperty("Id", 100 + i);
            more.addProperty("Title", "Collection " + i);
            collections.add(more);
        }
        StartPageActivity start = home("Alger", 0);
        // The tab handler is called directly with a null view.
        start.tab4(null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = start.findViewById(R.id.collection_list);
        try {
            waitUntil(() -> names(list).size() == 20);
            // Selecting the last row offline must not request a page; selecting it again once
            // online must.
            disconnect(); // at the end of the list offline: no page, until a scroll online
            list.setSelection(19);
            shadowOf(Looper.getMainLooper()).idle();
            connect(1);
            list.setSelection(19);
            waitUntil(() -> names(list).size() == 40);
            list.setSelection(39);
            waitUntil(() -> names(list).size() == 43);
            // Once the last page is in, the loading footer is removed.
            waitUntil(() -> list.getFooterViewsCount() == 0);
        } finally {
            // Trims back to the first two collections even if a wait fails, so later tests get the
            // list they expect.
            collections.subList(2, collections.size()).clear();
        }
        shadowOf(list).populateItems();
        tap(list, "Cafés cosy");
        ListView restaurants = list(open(nextActivity(ListRestaurantActivity.class)));
        assertEquals(Arrays.asList("Café des Arts", "Café du Front de Mer"), names(restaurants));
        assertEquals("Café des Arts", detailOf(restaurants, "Café des Arts"));
    }

    @Test
    public void storedCollectionsGetEachItsOwnThumbnailThoughTheirRowsAreReusedBeforeItComes() throws Exception {
        // Thirty stored collections, IDs 101 to 130, with a thumbnail path but no thumbnail bytes.
        for (int i = 1; i <= 30; i++) {
            Collection c = new Collection();
            c.Id = 100 + i;
            c.Title = "Collection " + i;
            c.ThumbPath = "/images/collections/thumbs/" + i + ".jpg";
            db().getCollectionDao().create(c);
        }
        StartPageActivity start = home("Alger", System.currentTimeMillis());
        disconnect();
        // The list is scrolled to row 20 while the server is held, so the rows are reused before
        // any thumbnail comes back.
        synchronized (server) { // the thumbnails come once the user has scrolled far down
            start.tab4(null);
            shadowOf(Looper.getMainLooper()).idle();
            scrollFarDown(start.findViewById(R.id.collection_list), 20);
        }
        waitUntil(() -> {
            try {
                // The first four rows and row 20 (ID 121) must each end up with stored thumbnail
                // bytes.
                return db().getCollectionDao().queryBuilder().where().in("Id", 101, 102, 103, 104, 121).and().isNotNull("ThumbByte").countOf() == 5;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void nearbyRestaurantsComeFromWhereTheDeviceIs() throws Exception {
        // Location permission and an enabled GPS provider, so the nearby tab can ask for a fix.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StartPageActivity start = home("Alger", 0);
        start.tab2(null);
        shadowOf(Looper.getMainLooper()).idle();
        start.findViewById(R.id.refresh_location_button).performClick();
        // Pausing before a fix must remove every GPS listener; resume must register again, or the
        // fix below would reach no one.
        shown.pause(); // the screen left before a fix: no GPS meanwhile, and it goes on on return
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shown.resume();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(36.745);
        here.setLongitude(3.04);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        TextView place = start.findViewById(R.id.current_location_text);
        waitUntil(() -> "Hydra, Alger".equals(place.getText().toString()));
        // The nearby list is found through the location text's grandparent, since the screen may
        // hold more than one view with this id.
        ListView list = (ListView) ((View) place.getParent().getParent()).findViewById(R.id.list);
        waitUntil(() -> names(list).size() == 10);
        assertEquals("Le Jardin d'Hydra", names(list).get(0));
        shadowOf(list).populateItems();
        // Each row shows a distance in kilometres from the fix.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.wifi_restaurant_distance)).getText().toString().endsWith(" km"));
        assertEquals("Le Jardin d'Hydra", detailOf(list, "Le Jardin d'Hydra"));

        // the home screen left while the place name of the last fix is looked up, and the lookup fails
        System.setProperty("foodz.server", "127.0.0.1:9");
        try {
            start.findViewById(R.id.refresh_location_button).performClick();
            shown.pause().stop().destroy();
            // Runs the pending background tasks after the screen is gone, so their results reach a
            // destroyed activity; the finally block puts the server address back.
            finishTasks();
        } finally {
            System.setProperty("foodz.server", server.address());
        }
    }

    @Test
    public void whileTheCityListIsFirstDownloadedTheCityFilterAndTheSearchBoxWork() throws Exception {
        Helper.mRequestQueue = Volley.newRequestQueue(app());
        connect(1);
        // No city has been stored yet; background tasks stay held until the latch is counted down,
        // so the city list is still downloading.
        CountDownLatch downloading = holdTasks(); // no city stored yet, so none selected
        StartPageActivity start = (shown = Robolectric.buildActivity(StartPageActivity.class).setup()).get();
        ((EditText) start.findViewById(R.id.search_city)).setText("Ora");
        EditText search = start.findViewById(R.id.home_search_text);
        search.setText("italienne");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search still starts, carrying the typed words, even with no city selected.
        assertEquals("italienne", nextActivity(ListRestaurantActivity.class).getBundleExtra("bundle").getString("RESTO_NAME"));
        shown.pause().stop().destroy(); // and left before the list has come
        // The download is released only after the screen is destroyed, and finishTasks() lets it
        // finish against that gone screen.
        downloading.countDown();
        finishTasks();
    }

    @Test
    public void theCitysCurrentEventsOpenTheirRestaurant() throws Exception {
        StartPageActivity start = home("Oran", 0);
        tap(start, R.string.current_events);
        ListView list = list(open(nextActivity(EventsActivity.class)));
        assertEquals(Arrays.asList("Nuit du poisson"), names(list));
        // Tapping an event opens its restaurant, so the detail header shows the restaurant's name,
        // not the event's title.
        assertEquals("Sardines d'Es Senia", detailOf(list, "Nuit du poisson"));
    }

    @Test
    public void offlineTheCitysCurrentEventsComeFromTheStore() throws Exception {
        storeEvent(90, 8, "Fête à Oran", "Oran");
        storeEvent(91, 1, "Nuit d'Alger", "Alger");
        StartPageActivity start = home("Alger", System.currentTimeMillis());
        disconnect();
        tap(start, R.string.current_events);
        // Offline, only the stored event of the selected city is listed.
        assertEquals(Arrays.asList("Nuit d'Alger"), names(list(open(nextActivity(EventsActivity.class)))));
    }

    @Test
    public void offlineAnEventWithoutImageShowsNoneInARowReusedByScrolling() throws Exception {
        // An 8 by 8 bitmap's bytes go to events 1 to 19, and event 20 has none, so the last row
        // must not show an image left from an earlier row.
        byte[] image = Helper.BitmapToArray(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 1; i <= 20; i++) {
            Event e = storeEvent(100 + i, 1, "Soirée " + i, "Alger");
            e.imageByte = i < 20 ? image : null;
            db().getEventDao().update(e);
        }
        StartPageActivity start = home("Alger", System.currentTimeMillis());
        disconnect();
        tap(start, R.string.current_events);
        View last = scrollFarDown(list(open(nextActivity(EventsActivity.class))), 19);
        assertEquals("Soirée 20", ((TextView) last.findViewById(R.id.event_item_title)).getText().toString());
        assertNull(((ImageView) last.findViewById(R.id.event_item_image)).getDrawable());
    }

    /** A current event, not weekly, stored for a restaurant of this city. */
    private static Event storeEvent(int id, int restaurantId, String title, String ville) throws Exception {
        Event e = new Event();
        e.Id = id;
        e.RestaurantId = restaurantId;
        e.Title = title;
        e.Ville = ville;
        e.IsActive = true;
        e.IsWeekly = false;
        // Starts an hour before now and ends an hour after, so the event counts as current when
        // the test runs.
        e.DateStart = new Date(System.currentTimeMillis() - 3600000);
        e.DateEnd = new Date(System.currentTimeMillis() + 3600000);
        db().getEventDao().create(e);
        return e;
    }

    @Test
    public void eventsByPurposeListTheCitysActiveEventsOfToday() throws Exception {
        storeEvent(90, 8, "Fête à Oran", "Oran");
        StartPageActivity start = home("Alger", 0);
        tap(start, R.string.lbl_browse_by_location);
        StepOneActivity one = open(nextActivity(StepOneActivity.class));
        tap(one, R.string.lbl_choice_events);
        StepTwoActivity two = open(nextActivity(StepTwoActivity.class));
        tap(two, R.string.lbl_whole_city);
        ListView list = list(open(nextActivity(ListRestaurantActivity.class)));
        assertTrue(names(list).contains("Soirée andalouse"));
        assertFalse(names(list).contains("Soirée pizza (annulée)"));
        // The list keeps the city's active events and leaves out the cancelled one and the other
        // city's.
        assertFalse(names(list).contains("Fête à Oran"));
        // The store ends up with three events, the Oran one included.
        assertEquals(3, db().getEventDao().countOf());
        // The weekly event's restaurant is stored with it, though no other list here shows that
        // restaurant.
        assertNotNull(db().getRestaurantDao().queryForId(6)); // the weekly event's restaurant, in no other list here
    }
}
