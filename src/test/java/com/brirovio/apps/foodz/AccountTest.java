package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.apps.foodz.fragments.home.profileFragment;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Ville;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class AccountTest extends AppTestCase {

    @After
    public void clearAccounts() {
        for (String p : new String[]{"foodz.facebook.id", "foodz.facebook.name", "foodz.facebook.email",
                "foodz.google.email", "foodz.google.name", "foodz.google.picture"})
            System.clearProperty(p);
    }

    @Test
    public void signUpWithEmailStoresTheLoggedClientAndOpensHome() throws Exception {
        connect(1);
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.button_zomato_signup).performClick();
        SimpleRegisterActivity signUp = open(nextActivity(SimpleRegisterActivity.class));
        type(signUp, R.id.signup_zomato_name, "Nadia Issue5");
        type(signUp, R.id.signup_zomato_email, "issue5-signup@example.com");
        type(signUp, R.id.signup_zomato_password, "pw5");
        click(signUp, R.string.lbl_sign_up);
        nextActivity(StartPageActivity.class);

        Client client = loggedClient();
        assertEquals("issue5-signup@example.com", client.Email);
        assertEquals("Nadia Issue5", client.Name);
        JsonObject stored = user("issue5-signup@example.com");
        assertEquals("pw5", stored.get("Password").getAsString());
        assertEquals(client.ID, stored.get("ID").getAsInt());
    }

    @Test
    public void refusedSignUpsAndLogIns() throws Exception {
        connect(1);
        SimpleRegisterActivity signUp = Robolectric.buildActivity(SimpleRegisterActivity.class).setup().get();
        type(signUp, R.id.signup_zomato_email, "issue5-blank@example.com");
        type(signUp, R.id.signup_zomato_password, "pw");
        click(signUp, R.string.lbl_sign_up);
        assertEquals(signUp.getString(R.string.name_cant_blank), text(signUp, R.id.header_text));

        type(signUp, R.id.signup_zomato_name, "Amel Again");
        type(signUp, R.id.signup_zomato_email, "amel@example.com");
        click(signUp, R.string.lbl_sign_up);
        waitUntil(() -> signUp.getString(R.string.email_exist).equals(text(signUp, R.id.header_text)));
        assertNull(user("issue5-blank@example.com"));

        SimpleLoginActivity login = Robolectric.buildActivity(SimpleLoginActivity.class).setup().get();
        type(login, R.id.login_zomato_email, "amel@example.com");
        type(login, R.id.login_zomato_password, "wrong");
        click(login, R.string.lbl_log_in);
        waitUntil(() -> login.getString(R.string.invalid_username_or_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(loggedClient());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInFromTheProfileTabShowsTheProfileAndPullsMyReviews() throws Exception {
        connect(1);
        StartPageActivity home = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        home.findViewById(R.id.tab3).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.login).getVisibility());
        home.findViewById(R.id.me_login).performClick();
        Intent request = nextActivity(SimpleLoginActivity.class);
        SimpleLoginActivity login = open(request);
        type(login, R.id.login_zomato_email, "amel@example.com");
        type(login, R.id.login_zomato_password, "secret");
        click(login, R.string.lbl_log_in);
        waitUntil(login::isFinishing);
        shadowOf(home).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        View profile = profile(home);
        await(() -> profile.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("Amel Benali", text(profile, R.id.header_text));
        await(() -> profile.findViewById(R.id.no_reviews_container) != null
                && profile.findViewById(R.id.no_reviews_container).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.no_reviews).performClick();
        ListView reviews = profile.findViewById(R.id.userrevlist);
        await(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == amelsReviews());
        assertEquals(amelsReviews(), db().getReviewDao().queryBuilder().where().eq("IDClient", 1).countOf());
    }

    @Test
    public void theLoggedUsersProfileShowsTheSyncedListsAndCounts() throws Exception {
        connect(1);
        for (int i = 1; i <= 48; i++) {
            Ville v = new Ville();
            v.ID = i;
            v.Name = "Ville " + i;
            v.Selected = i == 31;
            db().getVilleDao().create(v);
        }
        Client amel = new Client();
        amel.ID = 1;
        amel.Name = "Amel Benali";
        amel.Email = "amel@example.com";
        amel.IsLogged = true;
        db().getClientDao().create(amel);
        app().getSharedPreferences("com.brirovio.apps.foodz", Context.MODE_PRIVATE).edit()
                .putLong("yesterday", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        Robolectric.buildActivity(Splash.class).setup();
        StartPageActivity home = open(nextActivity(StartPageActivity.class));
        home.findViewById(R.id.tab3).performClick();

        View profile = profile(home);
        await(() -> profile.findViewById(R.id.user_fav_count) != null && "2".equals(text(profile, R.id.user_fav_count)));
        assertEquals("1", text(profile, R.id.user_follower_count));
        assertEquals(amelsReviews() + "", text(profile, R.id.user_review_count));
        assertEquals("2", text(profile, R.id.num_beenthere));
        assertEquals(2, ((ListView) profile.findViewById(R.id.list_favs)).getAdapter().getCount());
        assertEquals(amelsReviews(), ((ListView) profile.findViewById(R.id.userrevlist)).getAdapter().getCount());
    }

    // ----- helpers

    private static Client loggedClient() throws Exception {
        return db().getClientDao().queryBuilder().where().eq("IsLogged", true).queryForFirst();
    }

    private static JsonObject user(String email) {
        for (JsonObject u : server.getUsers())
            if (email.equalsIgnoreCase(u.get("Email").getAsString()))
                return u;
        return null;
    }

    private static int amelsReviews() {
        return (int) server.getReviews().stream().filter(r -> r.get("IDClient").getAsInt() == 1).count();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The profile tab's own view (other tabs reuse its view ids). */
    private static View profile(StartPageActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof profileFragment)
                return f.getView();
        return null;
    }

    /** Like waitUntil, but lets the clock run too, so that views are laid out (pager pages are made then). */
    private static void await(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Clicks the view that shows the given text, as the user would. */
    private static void click(Activity a, int textId) {
        View v = withText(a.getWindow().getDecorView(), a.getString(textId));
        assertNotNull(a.getString(textId), v);
        v.performClick();
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && v.isClickable() && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
