/*
 * Robolectric tests drive the restaurant detail screen from end to end. A restaurant is found
 * through the same search the home page runs, its first row is tapped, and the resulting intent
 * opens DetailActivity. Its info, menu, photo, review and map pages are then checked against the
 * local database from db() and against the test server. pickFromList produces that intent without
 * opening it, so a test can change stored rows or the connection before the detail reads them.
 * page switches tabs and waits, because a page's views exist only after its tab is clicked.
 */
package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class RestaurantDetailTest extends AppTestCase {

    /** Searches the restaurants as the home page does, taps the first row and returns the detail's intent. */
    private static Intent pickFromList(String keyWords) {
        // The bundle holds the keys the list screen reads for a search by name in the city Alger,
        // with keyWords passed as RESTO_NAME.
        Bundle b = new Bundle();
        b.putInt("Search", 1);
        b.putInt("choice", 5);
        b.putString("RegionOrVille_name", "Alger");
        b.putString("location_type", "is_ville");
        b.putString("RESTO_NAME", keyWords);
        ListRestaurantActivity list = open(new Intent(app(), ListRestaurantActivity.class).putExtra("bundle", b));
        ListView rows = list.findViewById(R.id.list);
        // While results load, the list may hold only footer views, so the wait needs at least one
        // row beyond the footers before the first child can be clicked.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getFooterViewsCount());
        // Under Robolectric a ListView has no child views until it is laid out; populateItems
        // creates them so getChildAt(0) is not null.
        shadowOf(rows).populateItems();
        rows.getChildAt(0).performClick();
        // The click only records a started intent, and it is returned unopened.
        return nextActivity(DetailActivity.class);
    }

    /** Shows a page of the detail and waits until the view of the given id exists. */
    private static <T extends View> T page(DetailActivity detail, int tab, int id) {
        // The tab buttons sit on the detail screen itself, but the page's own view appears only
        // after the click, so the lookup has to wait.
        detail.findViewById(tab).performClick();
        waitUntil(() -> detail.findViewById(id) != null);
        return detail.findViewById(id);
    }

    /**
     * The photo row is read again on each call, so waits see bytes the app has since written; the
     * checked SQLException is wrapped so this can be called inside waitUntil lambdas.
     */
    private static PhotoWithThumb photo(int id) {
        try {
            return db().getPhotoWithThumbDao().queryForId(id);
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aRestaurantChosenInAListShowsItsInfoMenuPhotosAndReviews() throws Exception {
        connect(1);
        // The search runs while connected so restaurant 1 and its data reach the local database;
        // only then is the review stored and the device cut off.
        Intent intent = pickFromList("Jardin");
        Review synced = new Review();
        synced.ID = 701;
        synced.IDRestaurant = 1;
        synced.Note = 4.5;
        synced.Detail = "Superbe terrasse";
        db().getReviewDao().create(synced);
        disconnect(); // offline, the reviews page lists the stored reviews
        DetailActivity detail = open(intent);
        assertEquals("Le Jardin d'Hydra", text(detail, R.id.rest_name));
        assertEquals("4.5", text(detail, R.id.rest_rating_user));
        // The expected count comes from the stored restaurant, not a literal, so the text follows
        // whatever was synced; for example, a ReviewCount of 3 must read "3 reviews".
        assertEquals(db().getRestaurantDao().queryForId(1).ReviewCount + " reviews", text(detail, R.id.rest_votes_taptorate));
        assertEquals("Méditerranéenne", text(detail, R.id.cuisines));
        assertEquals("12h-15h, 19h-23h", text(detail, R.id.timings));
        assertEquals("2500 DA pour une personne", text(detail, R.id.cft));
        assertEquals("méditerranéenne restaurant", text(detail, R.id.facilities1));
        // The action_list button, which later tests use to open the reservation, must be visible
        // on the info page.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.action_list).getVisibility());
        // greyed: only what the restaurant lacks (delivery); dine-in, reservations and vegetarian keep the layout's look
        int grey = detail.getResources().getColor(R.color.zdhl6);
        assertEquals(grey, ((TextView) detail.findViewById(R.id.home_deliv)).getCurrentTextColor());
        for (int row : new int[]{R.id.dine_in, R.id.bar, R.id.pure_veg})
            assertNotEquals(grey, ((TextView) detail.findViewById(row)).getCurrentTextColor());
        // Index 0 of getCompoundDrawables is the left drawable; the reservations row (R.id.bar)
        // must still show the res_reservation icon there.
        assertEquals(R.drawable.res_reservation,
                shadowOf(((TextView) detail.findViewById(R.id.bar)).getCompoundDrawables()[0]).getCreatedFromResId());

        TextView menu = page(detail, R.id.detail_tab_menu, R.id.restaurant_menu_detail);
        assertEquals("Entrée: chorba; plat: dorade grillée; dessert: kalb el louz", menu.getText().toString());
        GridView photos = page(detail, R.id.detail_tab_photos, R.id.gridView);
        // Restaurant 1 has two photos, one grid entry each.
        assertEquals(2, photos.getAdapter().getCount());
        ListView reviews = page(detail, R.id.detail_tab_reviews, R.id.revlist);
        shadowOf(reviews).populateItems();
        // With the device offline, the first row must be the review stored by hand above.
        assertEquals("Superbe terrasse", ((TextView) reviews.getChildAt(0).findViewById(R.id.review_text)).getText().toString());
    }

    @Test
    public void onlineTheReviewsPageListsEveryonesReviewsOfTheRestaurant() {
        connect(1);
        DetailActivity detail = open(pickFromList("Jardin"));
        ListView reviews = page(detail, R.id.detail_tab_reviews, R.id.revlist);
        // The expected texts are built from the server's data: only reviews of restaurant 1 that
        // are not deleted, in the server's order.
        List<String> texts = new ArrayList<>();
        for (JsonObject r : server.getReviews())
            if (r.get("IDRestaurant").getAsInt() == 1 && !r.get("IsDeleted").getAsBoolean())
                texts.add(r.get("Detail").getAsString());
        // Waiting for the exact count checks that deleted reviews and other restaurants' reviews
        // are left out of the list.
        waitUntil(() -> reviews.getAdapter().getCount() == texts.size());
        assertEquals(View.VISIBLE, reviews.getVisibility());
        shadowOf(reviews).populateItems();
        // Row i must carry the i-th kept review, so the list keeps the server's order.
        for (int i = 0; i < texts.size(); i++)
            assertEquals(texts.get(i), ((TextView) reviews.getChildAt(i).findViewById(R.id.review_text)).getText().toString());
    }

    @Test
    public void refreshingTheMenuStoresTheMenuOfTheDay() throws Exception {
        connect(1);
        Intent intent = pickFromList("Jardin");
        Restaurant stored = db().getRestaurantDao().queryForId(1);
        // The stored menu is overwritten before the detail opens, so the menu page must first show
        // the stored text rather than fetch one.
        stored.MenuJour = "Menu d'hier";
        db().getRestaurantDao().update(stored);
        DetailActivity detail = open(intent);
        TextView menu = page(detail, R.id.detail_tab_menu, R.id.restaurant_menu_detail);
        assertEquals("Menu d'hier", menu.getText().toString());

        detail.findViewById(R.id.restaurant_menu_refresh).performClick();
        // The refresh fetches the menu of the day; once it shows, the stored MenuJour must equal
        // the displayed text, so the refresh also wrote it back.
        waitUntil(() -> menu.getText().toString().startsWith("Entrée: chorba"));
        assertEquals(menu.getText().toString(), db().getRestaurantDao().queryForId(1).MenuJour);
    }

    @Test
    public void thePhotoGridOpensTheGalleryWhichDownloadsTheFullPhotosOverWifi() {
        connect(1);
        DetailActivity detail = open(pickFromList("Jardin"));
        GridView grid = page(detail, R.id.detail_tab_photos, R.id.gridView);
        // The thumbnail is clicked only once both grid cells exist and photo 12's thumbnail bytes
        // are stored.
        waitUntil(() -> grid.getChildCount() == 2 && photo(12).ThumbByte != null);
        grid.getChildAt(0).findViewById(R.id.photo_thumbnail_gallery_image).performClick();

        // The gallery is built through a controller, not open, so it can be recreated later to
        // simulate turning the phone.
        ActivityController<DetailImageActivity> shown = Robolectric.buildActivity(DetailImageActivity.class,
                nextActivity(DetailImageActivity.class)).setup();
        DetailImageActivity gallery = shown.get();
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        // The gallery starts on photo 11; with connect(1), the Wi-Fi case, its full bytes must be
        // downloaded and stored.
        waitUntil(() -> photo(11).PhotoByte != null);
        gallery.findViewById(R.id.gallery_header_right_navigation_icon).performClick();
        // The right arrow moves the pager from item 0 to item 1.
        assertEquals(1, pager.getCurrentItem());
        waitUntil(() -> photo(12).PhotoByte != null);
        ImageView right = gallery.findViewById(R.id.gallery_header_right_navigation_icon);
        // On the second of the two photos, the right arrow shows the nextarrow_red drawable.
        assertEquals(R.drawable.nextarrow_red, shadowOf(right.getDrawable()).getCreatedFromResId());
        gallery.findViewById(R.id.gallery_header_navigation_left_icon).performClick();
        // The left arrow brings the pager back to item 0.
        assertEquals(0, pager.getCurrentItem());

        ImageView turned = shown.recreate().get().findViewById(R.id.imageView); // the phone turned
        // After the recreation, the image view must show a drawable again rather than stay blank.
        assertNotNull(turned.getDrawable());
    }

    @Test
    public void aScrolledPhotoGridStoresEachThumbnailForItsOwnPhoto() throws Exception {
        connect(1);
        Intent intent = pickFromList("Jardin");
        Restaurant resto = db().getRestaurantDao().queryForId(1);
        // 38 more photos of restaurant 1 are stored with thumbnail paths but no bytes, so the grid
        // has enough cells to scroll; for example, i = 1 gives IdPhoto 101 and thumb1.jpg.
        for (int i = 1; i <= 38; i++) {
            PhotoWithThumb pic = new PhotoWithThumb();
            pic.IdPhoto = 100 + i;
            pic.Restaurant = resto;
            pic.ThumbPath = "/images/restaurants/1/thumb" + i + ".jpg";
            db().getPhotoWithThumbDao().create(pic);
        }
        synchronized (server) { // the thumbnails come once the user has scrolled far down
            scrollFarDown(page(open(intent), R.id.detail_tab_photos, R.id.gridView), 30);
        }
        // The test passes only when photos 11 and 12, whose cells were scrolled away, get
        // thumbnail bytes stored on their own rows.
        waitUntil(() -> photo(11).ThumbByte != null && photo(12).ThumbByte != null);
    }

    @Test
    public void theMapPageShowsTheRestaurantsPositionWestOfGreenwichToo() {
        connect(1);
        // The Corniche restaurant is the one with a negative longitude.
        DetailActivity detail = open(pickFromList("Corniche"));
        ViewGroup container = page(detail, R.id.detail_tab_map, R.id.res_map_container);
        waitUntil(() -> container.getChildCount() > 0 && ((TextView) container.getChildAt(0)).length() > 0);
        // The container's first child is a TextView with "latitude, longitude" and then the name
        // on a new line; -0.552 must keep its minus sign.
        assertEquals("35.719, -0.552\nGrill de la Corniche", ((TextView) container.getChildAt(0)).getText().toString());

        page(detail, R.id.detail_tab_info, R.id.rest_name); // the map page's view goes, and comes back with a new map
        // Waiting until the container is gone proves the map page's view was destroyed, so the
        // next visit builds a new map that must show the same text.
        waitUntil(() -> detail.findViewById(R.id.res_map_container) == null);
        ViewGroup again = page(detail, R.id.detail_tab_map, R.id.res_map_container);
        waitUntil(() -> again.getChildCount() > 0 && ((TextView) again.getChildAt(0)).length() > 0);
        assertEquals("35.719, -0.552\nGrill de la Corniche", ((TextView) again.getChildAt(0)).getText().toString());
    }

    @Test
    public void theRestaurantPageStaysWholeWhenThePhoneTurns() {
        connect(1);
        // The controller lets recreate simulate a turn of the phone on the intent the list
        // actually produced.
        ActivityController<DetailActivity> shown = Robolectric.buildActivity(DetailActivity.class, pickFromList("Jardin")).setup();
        DetailActivity turned = shown.recreate().get();
        assertEquals("Le Jardin d'Hydra", text(turned, R.id.rest_name));
        turned.findViewById(R.id.action_list).performClick();
        // After the recreation, the reservation action must still carry the restaurant: the
        // reservation header shows its name.
        assertEquals("Le Jardin d'Hydra", text(open(nextActivity(ReservationActivity.class)), R.id.header_subtitle));
    }

    @Test
    public void theInfoActionsOpenTheReservationAndTheRestaurantsEvents() {
        connect(1);
        Bundle city = new Bundle();
        city.putString("RegionOrVille_name", "Alger");
        // The city's events list is opened and filled before the detail, so the restaurant's
        // events page asserted further down runs after that load.
        EventsActivity cityEvents = open(new Intent(app(), EventsActivity.class).putExtra("bundle", city));
        waitUntil(() -> ((ListView) cityEvents.findViewById(R.id.list)).getAdapter().getCount() > 0);

        DetailActivity detail = open(pickFromList("Jardin"));
        detail.findViewById(R.id.action_list).performClick();
        ReservationActivity reservation = open(nextActivity(ReservationActivity.class));
        assertEquals("Le Jardin d'Hydra", text(reservation, R.id.header_subtitle));

        // The action_photo button opens EventsActivity for this restaurant, which must list
        // exactly one event.
        detail.findViewById(R.id.action_photo).performClick();
        EventsActivity events = open(nextActivity(EventsActivity.class));
        ListView list = events.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("Soirée andalouse", ((TextView) list.getChildAt(0).findViewById(R.id.event_item_title)).getText().toString());
    }

    /** Opens the gallery of restaurant 1 as the photo grid does, for client 1. */
    private static View galleryPage() {
        Bundle b = new Bundle();
        // Position 0 starts the gallery on the first photo; without a list screen, the restaurant
        // and client ids come straight from the bundle.
        b.putInt(Helper.POSITION, 0);
        b.putInt("resto_id", 1);
        b.putInt("ClientId", 1);
        return open(new Intent(app(), DetailImageActivity.class).putExtra("bundle", b)).findViewById(R.id.imageView_big);
    }

    @Test
    public void overMobileDataTheFullPhotoIsDownloadedOnlyWhenTheSettingAllows() throws Exception {
        // connect(0) is ConnectivityManager.TYPE_MOBILE, so the device is on mobile data; the
        // restaurant, photo, client and config rows are stored by hand because no search runs.
        connect(0);
        Restaurant resto = new Restaurant();
        resto.ID = 1;
        db().getRestaurantDao().create(resto);
        PhotoWithThumb pic = new PhotoWithThumb();
        pic.IdPhoto = 11;
        pic.Restaurant = resto;
        // The photo has only a full-size path and no stored bytes, so showing it requires a
        // download.
        pic.PhotoPath = "/images/restaurants/1/photo1.jpg";
        db().getPhotoWithThumbDao().create(pic);
        Client client = new Client();
        client.ID = 1;
        client.Email = "3g@example.com";
        db().getClientDao().create(client);
        Config config = new Config();
        config.Client = client;
        // With DownloadOver3G false, the first gallery must not download over mobile data.
        config.DownloadOver3G = false;
        db().getConfigDao().create(config);

        View refused = galleryPage();
        config.DownloadOver3G = true;
        // The setting is updated in the database before the second gallery opens, so that gallery
        // reads true.
        db().getConfigDao().update(config);
        View allowed = galleryPage();
        // the downloads run one after the other: once the second has shown its photo, the first has ended
        waitUntil(() -> allowed.getVisibility() == View.VISIBLE);
        // The refused gallery's big image stays GONE, while photo 11 now has stored bytes from the
        // allowed download.
        assertEquals(View.GONE, refused.getVisibility());
        assertNotNull(photo(11).PhotoByte);
    }
}
