/*
 * Robolectric tests of account flows: e-mail sign-up and log-in, Facebook and Google log-ins, the
 * profile tab, settings, profile editing and new profile pictures. Each test drives real
 * activities with clicks and typed text and follows each started intent through nextActivity and
 * open. It then checks the logged Client row in the local database and the user and review lists
 * held by server. Social accounts come from system properties set by facebook and google, and
 * clearAccounts removes them after every test. Background work is waited for with waitUntil, await
 * and finishTasks. A latch from holdTasks lets a test destroy a screen before that work is
 * released.
 */
package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.apps.foodz.fragments.home.profileFragment;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.SocialInteraction;
import com.brirovio.apps.foodz.model.Ville;
import com.facebook.Session;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

public class AccountTest extends AppTestCase {

    /**
     * Removing every account property means each test starts with none set. The Google test
     * without an account relies on this to reach the Play Services error.
     */
    @After
    public void clearAccounts() {
        for (String p : new String[]{"foodz.facebook.id", "foodz.facebook.name", "foodz.facebook.email",
                "foodz.google.email", "foodz.google.name", "foodz.google.picture"})
            System.clearProperty(p);
    }

    /**
     * The flow runs login screen, then sign-up, then home. The password is expected on server
     * exactly as typed, and the local client's ID must equal the ID the server holds.
     */
    @Test
    public void signUpWithEmailStoresTheLoggedClientAndOpensHome() throws Exception {
        connect(1);
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.button_zomato_signup).performClick();
        SimpleRegisterActivity signUp = open(nextActivity(SimpleRegisterActivity.class));
        type(signUp, R.id.signup_zomato_name, "Nadia Amrani");
        type(signUp, R.id.signup_zomato_email, "signup@example.com");
        type(signUp, R.id.signup_zomato_password, "pw5");
        tap(signUp, R.string.lbl_sign_up);
        nextActivity(StartPageActivity.class);

        Client client = loggedClient();
        assertEquals("signup@example.com", client.Email);
        assertEquals("Nadia Amrani", client.Name);
        JsonObject stored = user("signup@example.com");
        assertEquals("pw5", stored.get("Password").getAsString());
        assertEquals(client.ID, stored.get("ID").getAsInt());
    }

    @Test
    public void refusedSignUpsAndLogIns() throws Exception {
        connect(1);
        SimpleRegisterActivity signUp = Robolectric.buildActivity(SimpleRegisterActivity.class).setup().get();
        type(signUp, R.id.signup_zomato_email, "blank@example.com");
        type(signUp, R.id.signup_zomato_password, "pw");
        tap(signUp, R.string.lbl_sign_up);
        assertEquals(signUp.getString(R.string.name_cant_blank), text(signUp, R.id.header_text));

        // The password field still holds "pw" from the first try; only the name and e-mail change,
        // to an address server already holds.
        type(signUp, R.id.signup_zomato_name, "Amel Again");
        type(signUp, R.id.signup_zomato_email, "amel@example.com");
        tap(signUp, R.string.lbl_sign_up);
        waitUntil(() -> signUp.getString(R.string.email_exist).equals(text(signUp, R.id.header_text)));
        assertNull(user("blank@example.com"));

        // A wrong password must show the toast, log nobody in and keep the login screen open.
        SimpleLoginActivity login = Robolectric.buildActivity(SimpleLoginActivity.class).setup().get();
        type(login, R.id.login_zomato_email, "amel@example.com");
        type(login, R.id.login_zomato_password, "wrong");
        tap(login, R.string.lbl_log_in);
        waitUntil(() -> login.getString(R.string.invalid_username_or_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(loggedClient());
        assertFalse(login.isFinishing());

        JsonObject unreadable = new JsonObject(); // the server's reply carries a date in a form the app does not read
        unreadable.addProperty("ID", 5017);
        unreadable.addProperty("Email", "date@example.com");
        unreadable.addProperty("Password", "pw17");
        unreadable.addProperty("InscriptionDate", "10/01/2016");
        server.getUsers().add(unreadable);
        type(login, R.id.login_zomato_email, "date@example.com");
        type(login, R.id.login_zomato_password, "pw17");
        tap(login, R.string.lbl_log_in);
        // The request is allowed to complete before checking, so the refusal comes from the reply
        // itself and not from a pending request.
        finishTasks();
        assertNull(loggedClient());
        assertFalse(login.isFinishing());
    }

    /**
     * The profile tab starts logged out. The login screen's result is handed to home with
     * receiveResult, and the tab must then show the profile with its header name.
     */
    @Test
    public void logInFromTheProfileTabShowsTheProfileAndPullsMyReviews() throws Exception {
        connect(1);
        StartPageActivity home = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        home.findViewById(R.id.tab3).performClick();
        assertEquals(View.VISIBLE, profile(home).findViewById(R.id.login).getVisibility());
        profile(home).findViewById(R.id.me_login).performClick();
        Intent request = nextActivity(SimpleLoginActivity.class);
        SimpleLoginActivity login = open(request);
        type(login, R.id.login_zomato_email, "amel@example.com");
        type(login, R.id.login_zomato_password, "secret");
        tap(login, R.string.lbl_log_in);
        waitUntil(login::isFinishing);
        // The login screen's result code and intent are forwarded to home by hand.
        shadowOf(home).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        View profile = profile(home);
        await(() -> profile.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("Amel Benali", text(profile, R.id.header_text));
        // The "no reviews" block shows first. Clicking no_reviews must fill the list to the number
        // of server reviews with IDClient 1, and store the same number locally.
        await(() -> profile.findViewById(R.id.no_reviews_container) != null
                && profile.findViewById(R.id.no_reviews_container).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.no_reviews).performClick();
        ListView reviews = profile.findViewById(R.id.userrevlist);
        await(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == amelsReviews());
        assertEquals(amelsReviews(), db().getReviewDao().queryBuilder().where().eq("IDClient", 1).countOf());
    }

    @Test
    public void theLoggedUsersProfileShowsTheSyncedListsAndCounts() throws Exception {
        loggedAmel(null);
        // 48 cities are stored, and only number 31 has its third argument set true.
        for (int i = 1; i <= 48; i++)
            storeCity(i, "Ville " + i, i == 31);
        // The stored "yesterday" time is set 172,800,000 ms (2 × 24 × 3600 × 1000) before now,
        // ahead of the splash screen.
        app().getSharedPreferences("com.brirovio.apps.foodz", Context.MODE_PRIVATE).edit()
                .putLong("yesterday", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        Robolectric.buildActivity(Splash.class).setup();
        StartPageActivity home = open(nextActivity(StartPageActivity.class));
        home.findViewById(R.id.tab3).performClick();

        View profile = profile(home);
        // The expected counts are 2 favourites, 1 follower, 2 been-there and as many reviews as
        // server holds for client 1.
        await(() -> profile.findViewById(R.id.user_fav_count) != null && "2".equals(text(profile, R.id.user_fav_count)));
        assertEquals("1", text(profile, R.id.user_follower_count));
        assertEquals(amelsReviews() + "", text(profile, R.id.user_review_count));
        assertEquals("2", text(profile, R.id.num_beenthere));
        assertEquals(2, ((ListView) profile.findViewById(R.id.list_favs)).getAdapter().getCount());
        assertEquals(amelsReviews(), ((ListView) profile.findViewById(R.id.userrevlist)).getAdapter().getCount());
    }

    @Test
    public void aFavouriteWithoutItsRestaurantShowsAndOpensNoOtherInARowReusedByScrolling() throws Exception {
        loggedAmel(null);
        Restaurant hydra = new Restaurant();
        hydra.ID = 1;
        hydra.Name = "Le Jardin d'Hydra";
        hydra.Note = 4.5;
        db().getRestaurantDao().create(hydra);
        Client amel = loggedClient();
        // Creates 20 favourites with ids 101 to 120. The first 19 point at the same restaurant and
        // the 20th has no restaurant.
        for (int i = 1; i <= 20; i++) {
            SocialInteraction favourite = new SocialInteraction();
            favourite.Id = 100 + i;
            favourite.Favoris = true;
            favourite.Client = amel;
            favourite.Restaurant = i < 20 ? hydra : null;
            db().getSocialInteractionDao().create(favourite);
        }
        StartPageActivity home = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        home.findViewById(R.id.tab3).performClick();
        View profile = profile(home);
        await(() -> profile.findViewById(R.id.list_favs) != null && ((ListView) profile.findViewById(R.id.list_favs)).getChildCount() > 0);
        // Position 19 is the one without a restaurant. Reaching it by scrolling makes its row a
        // reused view that earlier held a restaurant, so leftover name text or a leftover click
        // target would show here.
        View last = scrollFarDown(profile.findViewById(R.id.list_favs), 19);
        assertEquals("", text(last, R.id.restaurant_name));
        last.performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void facebookAndGoogleLogInsFromTheLoginScreen() throws Exception {
        connect(1);
        facebook("fb@example.com", "Farid Amrani");
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.layout_connect_using_facebook_text).performClick();
        nextActivity(StartPageActivity.class);
        assertEquals("Farid Amrani", loggedClient().Name);
        // Facebook users are expected on server with AccountType 1.
        assertEquals(1, user("fb@example.com").get("AccountType").getAsInt());

        // The Google log-in must also store a picture, both on the local client and in the server
        // user's Picture.
        logOut();
        google("google@example.com", "Ghania Amrani");
        login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        tap(login, R.string.lbl_connect_google);
        nextActivity(StartPageActivity.class);
        Client client = loggedClient();
        assertEquals("google@example.com", client.Email);
        assertNotNull(client.getPicture());
        assertFalse(user("google@example.com").get("Picture").getAsString().isEmpty());
    }

    @Test
    public void facebookAndGoogleLogInsFromTheProfileTab() throws Exception {
        connect(1);
        facebook("fbtab@example.com", "Fatma Amrani");
        StartPageActivity home = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        home.findViewById(R.id.tab3).performClick();
        View profile = profile(home);
        profile.findViewById(R.id.fb_login).performClick();
        await(() -> "Fatma Amrani".equals(text(profile, R.id.header_text)));
        assertEquals("fbtab@example.com", loggedClient().Email);

        logOut();
        google("googletab@example.com", "Ghiles Amrani");
        home = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        home.findViewById(R.id.tab3).performClick();
        View profile2 = profile(home);
        profile2.findViewById(R.id.google_login).performClick();
        await(() -> "Ghiles Amrani".equals(text(profile2, R.id.header_text)));
        assertEquals(View.GONE, profile2.findViewById(R.id.login).getVisibility());
        assertNotNull(user("googletab@example.com"));
    }

    /**
     * With no Google account property set, the profile tab's Google button must end in the
     * play_services_error dialog. The looper is idled so that the dialog gets shown.
     */
    @Test
    public void googleLogInFromTheProfileTabWithoutAnAccountShowsThePlayServicesError() {
        connect(1);
        StartPageActivity home = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        home.findViewById(R.id.tab3).performClick();
        profile(home).findViewById(R.id.google_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.play_services_error), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theFacebookLogInScreensResultCompletesTheProfileTabLogIn() throws Exception {
        connect(1);
        facebook("fbresult@example.com", "Fouad Amrani");
        StartPageActivity home = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        Session.openActiveSession(home, true, (session, state, e) -> { }); // the Facebook login screen, before it answers
        home.findViewById(R.id.tab3).performClick();
        View profile = profile(home);
        // A RESULT_OK with no data is fed straight to home's onActivityResult after the session
        // was opened. The profile tab must then log in with the Facebook account.
        home.onActivityResult(0xFACE, Activity.RESULT_OK, null);
        await(() -> "Fouad Amrani".equals(text(profile, R.id.header_text)));
        assertEquals("fbresult@example.com", loggedClient().Email);
    }

    @Test
    public void aFacebookAccountWithoutEmailIsToldItCannotLogInAndOneLeftHalfwayIsLoggedQuietly() throws Exception {
        connect(1);
        facebook("noemail@example.com", "Nour Belkacem");
        // The e-mail property is removed, so the account has a name and id but no address.
        System.clearProperty("foodz.facebook.email");
        String told = app().getString(R.string.email_blank_error);
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.layout_connect_using_facebook_text).performClick();
        waitUntil(() -> told.equals(ShadowToast.getTextOfLatestToast()));

        // Cleared so that the next wait sees a new toast from the profile tab, not the one left by
        // the login screen.
        ShadowToast.reset();
        ActivityController<StartPageActivity> shown = Robolectric.buildActivity(StartPageActivity.class).setup();
        StartPageActivity home = shown.get();
        home.findViewById(R.id.tab3).performClick();
        View profile = profile(home);
        profile.findViewById(R.id.fb_login).performClick();
        waitUntil(() -> told.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(loggedClient());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.login).getVisibility());

        // with the e-mail given, the tab left while the server is asked
        facebook("left@example.com", "Nour Belkacem");
        CountDownLatch asking = holdTasks();
        profile.findViewById(R.id.fb_login).performClick();
        waitUntil(() -> profile.findViewById(R.id.dialog_loading_container).getVisibility() == View.VISIBLE);
        // The screen is torn down while the loading dialog shows, before the latch lets the work
        // go on. The client must still end up logged.
        shown.pause().stop().destroy();
        asking.countDown();
        finishTasks();
        assertEquals("Nour Belkacem", loggedClient().Name);
    }

    /**
     * recreate stands in for turning the phone: the rebuilt tab must show its lists and the same
     * header name.
     */
    @Test
    public void theProfileTabStaysWholeWhenThePhoneTurnsAndEndsQuietlyWhenLeftEarly() throws Exception {
        loggedAmel(null);
        Review mine = new Review();
        mine.ID = 1801;
        mine.IDClient = 1;
        mine.IDRestaurant = 1;
        mine.Note = 4.0;
        mine.Detail = "Très bon accueil";
        db().getReviewDao().create(mine);
        ActivityController<StartPageActivity> shown = Robolectric.buildActivity(StartPageActivity.class).setup();
        shown.get().findViewById(R.id.tab3).performClick();
        await(() -> listsShown(profile(shown.get())));
        StartPageActivity turned = shown.recreate().get();
        turned.findViewById(R.id.tab3).performClick();
        await(() -> listsShown(profile(turned)));
        assertEquals("Amel Benali", text(profile(turned), R.id.header_text));

        // left before the profile's counts, lists and reviews are read, and my reviews asked from the server
        CountDownLatch reading = holdTasks();
        ActivityController<StartPageActivity> left = Robolectric.buildActivity(StartPageActivity.class).setup();
        left.get().findViewById(R.id.tab3).performClick();
        await(() -> profile(left.get()).findViewById(R.id.no_reviews) != null);
        profile(left.get()).findViewById(R.id.no_reviews).performClick();
        // The screen is destroyed before the latch is released. finishTasks then runs the rest,
        // and the test only requires that nothing fails once the screen is gone.
        left.pause().stop().destroy();
        reading.countDown();
        finishTasks();
    }

    /**
     * True once the favourites count exists and reads "0". The test using it stores no favourites,
     * only one review.
     */
    private static boolean listsShown(View profile) {
        return profile.findViewById(R.id.num_favorites) != null && "0".equals(text(profile, R.id.num_favorites));
    }

    @Test
    public void settingsKeep3GAndRestartTheAppInTheChosenLanguage() throws Exception {
        loggedAmel(null);
        StartPageActivity home = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        home.findViewById(R.id.tab3).performClick();
        profile(home).findViewById(R.id.filter_text).performClick();
        Intent request = nextActivity(SettingsActivity.class);
        SettingsActivity settings = open(request);
        // The header is expected in French before any language is chosen.
        assertEquals("Paramètres", text(settings, R.id.header_text));
        tap(settings, R.string.lbl_about);
        nextActivity(AboutActivity.class);

        settings.findViewById(R.id.network_check_box).performClick();
        // Checking the 3G box must store DownloadOver3G in the Config row of client 1.
        assertTrue(db().getConfigDao().queryBuilder().where().eq("Client_id", 1).queryForFirst().DownloadOver3G);
        settings.findViewById(R.id.en_check_box).performClick();
        positiveButtonOfTheDialog();
        assertEquals(SettingsActivity.ENGLISH, loggedClient().Language);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Home, on this result, must start the login screen and then home again. The restarted
        // home must show English strings and keep the same logged client.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        open(nextActivity(MainLoginActivity.class));
        StartPageActivity restarted = open(nextActivity(StartPageActivity.class));
        restarted.findViewById(R.id.tab3).performClick();
        assertEquals("Amel Benali", text(profile(restarted), R.id.header_text));
        assertEquals("Settings", restarted.getString(R.string.settings));
    }

    @Test
    public void logOutShowsTheLoggedOutProfileTab() throws Exception {
        loggedAmel(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        positiveButtonOfTheDialog();
        assertNull(loggedClient());
        Intent next = nextActivity(StartPageActivity.class);
        // The new home must carry FLAG_ACTIVITY_NEW_TASK, and its profile tab must show the
        // logged-out login block.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        StartPageActivity home = open(next);
        home.findViewById(R.id.tab3).performClick();
        assertEquals(View.VISIBLE, profile(home).findViewById(R.id.login).getVisibility());
    }

    /**
     * With no logged client, choosing French must show no dialog, and saving a new name must
     * create no client row.
     */
    @Test
    public void withNoLoggedClientTheLanguageAndTheNameCannotBeChanged() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.fr_check_box).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        settings.findViewById(R.id.settings_edit_profile_text).performClick();
        EditProfileActivity edit = open(nextActivity(EditProfileActivity.class));
        type(edit, R.id.edit_profile_name_text, "Amel B.");
        edit.findViewById(R.id.header_button_right).performClick();
        assertEquals(0, db().getClientDao().countOf());
    }

    @Test
    public void editProfileRenamesAndRemovesThePicture() throws Exception {
        // Starts with a logged client that has a picture. Removing it needs the dialog's
        // confirmation, and saving must leave a new name and a null Picture.
        loggedAmel(picture());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_edit_profile_text).performClick();
        EditProfileActivity edit = open(nextActivity(EditProfileActivity.class));
        edit.findViewById(R.id.remove_picture).performClick();
        positiveButtonOfTheDialog();
        assertEquals(edit.getString(R.string.picture_removed), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.edit_profile_name_text, "Amel B.");
        edit.findViewById(R.id.header_button_right).performClick();
        Client client = loggedClient();
        assertEquals("Amel B.", client.Name);
        assertNull(client.Picture);
    }

    @Test
    public void aNewProfilePictureFromTheCameraIsSavedAndSentToTheServer() throws Exception {
        connect(1);
        JsonObject photoUser = new JsonObject();
        photoUser.addProperty("ID", 5005);
        photoUser.addProperty("Email", "photo@example.com");
        server.getUsers().add(photoUser);
        logIn(5005, "photo@example.com");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so the capture intent resolves
        // in the test.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.edit_profile_set_picture).performClick();
        ChoosePhotoActivity choose = open(nextActivity(ChoosePhotoActivity.class));
        choose.findViewById(R.id.choose_photo_camera).performClick();
        CapturedPhotoActivity captured = open(nextActivity(CapturedPhotoActivity.class));
        Intent shot = shadowOf(captured).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera by writing a PNG to the file the capture intent asked for.
        Files.write(new File(output.getPath()).toPath(), picture());
        shadowOf(captured).receiveResult(shot, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(captured).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(output, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // The crop result hands back a 256×256 bitmap under "data".
        shadowOf(captured).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        captured.findViewById(R.id.captured_ok_btn).performClick();

        waitUntil(captured::isFinishing);
        assertNotNull(loggedClient().Picture);
        assertFalse(photoUser.get("Picture").getAsString().isEmpty());
        // Confirming must save the picture locally, send it to server and delete the captured
        // file.
        assertFalse(new File(output.getPath()).exists());
    }

    @Test
    public void aChosenImageGoesToTheCropScreen() throws Exception {
        loggedAmel(null);
        ChoosePhotoActivity choose = Robolectric.buildActivity(ChoosePhotoActivity.class).setup().get();
        choose.findViewById(R.id.choose_photo_gallery).performClick();
        Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File chosen = new File(app().getCacheDir(), "chosen.png");
        Files.write(chosen.toPath(), picture());
        // A file Uri takes ChoosePhotoActivity's path branch, and the crop screen must then
        // receive that same Uri.
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        CapturedPhotoActivity captured = open(nextActivity(CapturedPhotoActivity.class));
        Intent crop = shadowOf(captured).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(chosen), crop.getData());
    }

    // ----- helpers

    private static Client loggedClient() throws Exception {
        return db().getClientDao().queryBuilder().where().eq("IsLogged", true).queryForFirst();
    }

    /**
     * The e-mail is matched ignoring case; null when server holds no such user.
     */
    private static JsonObject user(String email) {
        for (JsonObject u : server.getUsers())
            if (email.equalsIgnoreCase(u.get("Email").getAsString()))
                return u;
        return null;
    }

    /**
     * Logs in client 1 and sets its name and picture, where a null picture means none.
     */
    private static void loggedAmel(byte[] picture) throws Exception {
        connect(1);
        Client amel = logIn(1, "amel@example.com");
        amel.Name = "Amel Benali";
        amel.Picture = picture;
        db().getClientDao().update(amel);
    }

    private static byte[] picture() {
        // PNG bytes of a blank 64×64 bitmap.
        return Helper.BitmapToArray(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
    }

    /**
     * Idles once so the dialog is shown, then again after the click so the work it posts runs.
     */
    private static void positiveButtonOfTheDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void facebook(String email, String name) {
        // The id comes from the e-mail's hashCode, so each address maps to the same id every time.
        System.setProperty("foodz.facebook.id", "" + email.hashCode());
        System.setProperty("foodz.facebook.name", name);
        System.setProperty("foodz.facebook.email", email);
    }

    private static void google(String email, String name) {
        System.setProperty("foodz.google.email", email);
        System.setProperty("foodz.google.name", name);
        // The picture URL lies under server's /resto/users/ path, with spaces in the name turned
        // into underscores: "A B" gives A_B.png.
        System.setProperty("foodz.google.picture", server.url() + "/resto/users/" + name.replace(' ', '_') + ".png");
    }

    private static void logOut() throws Exception {
        // Every client row's IsLogged is set to 0, and the rows themselves are kept.
        db().getClientDao().updateRaw("UPDATE Clients SET IsLogged = 0");
    }

    private static int amelsReviews() {
        // Counts the reviews on server whose IDClient is 1.
        return (int) server.getReviews().stream().filter(r -> r.get("IDClient").getAsInt() == 1).count();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The profile tab's own view (other tabs reuse its view ids). */
    private static View profile(StartPageActivity home) {
        // Returns the view of the first profileFragment in the manager, or null when there is
        // none.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof profileFragment)
                return f.getView();
        return null;
    }

    /** Like waitUntil, but lets the clock run too, so that views are laid out (pager pages are made then). */
    private static void await(BooleanSupplier condition) {
        // Before each check, 50 ms of the main looper's clock is run.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }
}
