/*
 * Robolectric tests cover the home screen's add page: writing a review for a restaurant picked in
 * the restaurant chooser, and suggesting a new restaurant. addPage builds the start screen with
 * two stored cities and an optional logged-in user, then opens its add tab. reviewOf opens the
 * review screen directly for restaurant 7 and presses send. Results are checked in the local
 * database and in what the test server received. Refusals (no user, short text, a rejected review,
 * an empty name) are checked through toasts, the header subtitle and unchanged counts.
 */
package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.Ville;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReviewAndSuggestionTest extends AppTestCase {

    /** The add page of the home screen, with amel@example.com logged in or nobody. */
    private StartPageActivity addPage(boolean logged) throws Exception {
        // Alger is stored as the selected city and Oran as not selected; the suggestion test
        // relies on Oran being the spinner's second entry.
        storeCity(16, "Alger", true);
        storeCity(31, "Oran", false);
        if (logged)
            logIn(1, "amel@example.com");
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // tab5 opens the add page, whose buttons exist only once it is shown, hence the wait for
        // home_review.
        start.findViewById(R.id.tab5).performClick();
        waitUntil(() -> start.findViewById(R.id.home_review) != null);
        return start;
    }

    @Test
    public void aReviewWrittenFromTheAddPageIsPostedAndStored() throws Exception {
        connect(1);
        click(addPage(true), R.id.home_review);
        ChooseRestaurantActivity choose = open(nextActivity(ChooseRestaurantActivity.class));
        EditText search = choose.findViewById(R.id.restaurant_selection_edit_text);
        search.setText("Corniche");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = choose.findViewById(R.id.list);
        // The search runs on the server, so the wait holds until the first result is the Grill
        // before its row is clicked.
        waitUntil(() -> list.getAdapter().getCount() > 0
                && ((Restaurant) list.getAdapter().getItem(0)).Name.equals("Grill de la Corniche"));
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();

        ReviewActivity review = open(nextActivity(ReviewActivity.class));
        ((RatingBar) review.findViewById(R.id.ReviewRatingbar)).setRating(9);
        ((EditText) review.findViewById(R.id.ReviewText)).setText("Grillades parfaites, vue superbe sur la mer.");
        click(review, R.id.header_button_right);
        // Sending returns to the start page, which marks the review as handled before the stored
        // row is read.
        nextActivity(StartPageActivity.class);

        Review stored = db().getReviewDao().queryBuilder().where().eq("Detail", "Grillades parfaites, vue superbe sur la mer.").queryForFirst();
        // The Grill's id is 7, so the review must belong to it and to the logged-in client 1.
        assertEquals(7, stored.IDRestaurant);
        assertEquals(1, stored.IDClient);
        assertEquals(5.0, stored.Note, 0);
        // Matching both ID and Detail shows the server received the same review that was stored
        // locally, under the id the app stored.
        assertTrue(server.getReviews().stream().anyMatch(r -> r.get("ID").getAsInt() == stored.ID
                && r.get("Detail").getAsString().equals(stored.Detail)));
    }

    @Test
    public void aSearchRunTwiceListsTheRestaurantOnceAndAClearedRatingIsPostedAsNoNote() throws Exception {
        connect(1);
        click(addPage(true), R.id.home_review);
        ChooseRestaurantActivity choose = open(nextActivity(ChooseRestaurantActivity.class));
        EditText search = choose.findViewById(R.id.restaurant_selection_edit_text);
        search.setText("Corniche");
        // The same search runs twice, each time waiting for the progress view to hide, so the
        // second result set has replaced the first before rows are counted.
        for (int i = 0; i < 2; i++) {
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            waitUntil(() -> choose.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        }
        ListView list = choose.findViewById(R.id.list);
        int grills = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Restaurant) list.getAdapter().getItem(i)).Name.equals("Grill de la Corniche")) grills++;
        // The Grill must appear once; a second search must not append duplicates of its rows.
        assertEquals(1, grills);
        shadowOf(list).populateItems();
        tap(list, "Grill de la Corniche");

        ReviewActivity review = open(nextActivity(ReviewActivity.class));
        ((RatingBar) review.findViewById(R.id.ReviewRatingbar)).setRating(6);
        // The rating of 6 is cleared before sending, so the review goes out with Note 0.
        click(review, R.id.clear_rating);
        ((EditText) review.findViewById(R.id.ReviewText)).setText("Je reviendrai, sans note pour l'instant.");
        click(review, R.id.header_button_right);
        nextActivity(StartPageActivity.class);
        Review stored = db().getReviewDao().queryForEq("IDRestaurant", 7).get(0);
        assertEquals(0.0, stored.Note, 0);
        // The server's copy, found by the stored id, must also carry a Note of 0.
        assertTrue(server.getReviews().stream().anyMatch(r -> r.get("ID").getAsInt() == stored.ID && r.get("Note").getAsDouble() == 0));
    }

    @Test
    public void aSuggestedRestaurantReachesTheServer() throws Exception {
        connect(1);
        click(addPage(true), R.id.home_add_restaurant);
        AddRestaurantActivity add = open(nextActivity(AddRestaurantActivity.class));
        // The last known GPS fix becomes 35.7, -0.63 from location(); clicking add_restaurant_geo
        // then fills the coordinates from it.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
        ((EditText) add.findViewById(R.id.add_restaurant_name)).setText("Chez Yasmina");
        ((EditText) add.findViewById(R.id.add_restaurant_description)).setText("Grillades");
        ((EditText) add.findViewById(R.id.add_restaurant_phone)).setText("0550 70 70 70");
        ((Spinner) add.findViewById(R.id.add_restaurant_wilaya)).setSelection(1);
        click(add, R.id.add_restaurant_geo);
        click(add, R.id.header_button_right);

        // Upload happens off the main thread, so the wait holds until the server holds a
        // suggestion with this name.
        waitUntil(() -> server.getSuggestions().stream().anyMatch(s -> s.get("Name").getAsString().equals("Chez Yasmina")));
        JsonObject s = server.getSuggestions().stream().filter(x -> x.get("Name").getAsString().equals("Chez Yasmina")).findFirst().get();
        // UserName is the logged-in user's email, set up by addPage(true).
        assertEquals("amel@example.com", s.get("UserName").getAsString());
        assertEquals("Oran", s.get("Ville").getAsString());
        assertEquals("35.7", s.get("Latitude").getAsString());
        assertEquals("-0.63", s.get("Longitude").getAsString());
        assertEquals("0550 70 70 70", s.get("Phone").getAsString());
        assertEquals("Grillades", s.get("Description").getAsString());
    }

    /** The review screen of restaurant 7 as the restaurant chooser opens it, for the given user or nobody. */
    private static ReviewActivity reviewOf(String email, String text) throws Exception {
        Restaurant grill = new Restaurant();
        grill.ID = 7;
        grill.Name = "Grill de la Corniche";
        // createOrUpdate lets each call reuse restaurant 7 and client 70 without failing on an
        // existing row; each later call replaces client 70's email.
        db().getRestaurantDao().createOrUpdate(grill);
        // With a null email, no client is stored, which is the logged-out case.
        if (email != null) {
            Client c = new Client();
            c.ID = 70;
            c.Email = email;
            c.IsLogged = true;
            db().getClientDao().createOrUpdate(c);
        }
        Bundle b = new Bundle();
        b.putInt("resto_id", 7);
        b.putInt("GoToProfil", 1);
        ReviewActivity review = open(new Intent(app(), ReviewActivity.class).putExtra("bundle", b));
        ((EditText) review.findViewById(R.id.ReviewText)).setText(text);
        click(review, R.id.header_button_right);
        // The screen is returned after send so each test can read the toast, subtitle or finishing
        // state it caused.
        return review;
    }

    @Test
    public void aShortReviewIsRefusedAndAReviewTheServerRefusesIsNotStored() throws Exception {
        connect(1);
        ReviewActivity loggedOut = reviewOf(null, "Un texte assez long pour passer.");
        // With no logged-in client, sending shows the sign-in toast made of two joined strings.
        assertEquals(loggedOut.getString(R.string.signin_or_signup) + " " + loggedOut.getString(R.string.to_get_the_most), ShadowToast.getTextOfLatestToast());
        ReviewActivity tooShort = reviewOf("amel@example.com", "Bon.");
        // "Bon." is too short, so the header subtitle shows review_min_words instead of sending.
        assertEquals(tooShort.getString(R.string.review_min_words), ((TextView) tooShort.findViewById(R.id.header_subtitle)).getText().toString());

        ReviewActivity unknown = reviewOf("unknown@example.com", "Un texte assez long pour passer.");
        // An email the server does not know gets the upload refused; the toast appears only after
        // the server answers, hence the wait.
        waitUntil(() -> unknown.getString(R.string.could_not_upload_review).equals(ShadowToast.getTextOfLatestToast()));
        // Neither attempt stored a review, and the refused screen stays open so the user can try
        // again.
        assertEquals(0, db().getReviewDao().countOf());
        assertEquals(false, unknown.isFinishing());
    }

    @Test
    public void aSuggestionNeedsALoggedUserAndAName() throws Exception {
        connect(1);
        click(addPage(false), R.id.home_add_restaurant);
        AddRestaurantActivity loggedOut = open(nextActivity(AddRestaurantActivity.class));
        // With nobody logged in, the suggestion screen shows please_log_in and finishes at once.
        assertEquals(loggedOut.getString(R.string.please_log_in), ShadowToast.getTextOfLatestToast());
        assertTrue(loggedOut.isFinishing());

        // The user is passed in the Helper.USER extra, and coordinates are typed, but the name is
        // left empty.
        AddRestaurantActivity add = open(new Intent(app(), AddRestaurantActivity.class).putExtra(Helper.USER, "amel@example.com"));
        ((EditText) add.findViewById(R.id.add_restaurant_lat)).setText("35.7");
        ((EditText) add.findViewById(R.id.add_restaurant_long)).setText("-0.63");
        int before = server.getSuggestions().size();
        click(add, R.id.header_button_right);
        assertEquals(add.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        // Running the main looper's pending work makes sure no late upload reaches the server
        // before the count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.getSuggestions().size());
    }

    private static Location location() {
        // The coordinates match the values the suggestion test asserts, 35.7 and -0.63.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(35.7);
        l.setLongitude(-0.63);
        return l;
    }
}
