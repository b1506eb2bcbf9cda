/*
 * Robolectric tests of the reservation feature: the form reached from restaurant 1's page, editing
 * a same-day reservation, history refresh and row recycling, cancel and delete from the detail
 * screen, and ReservationService's answers and wait interval. The fake backend `server` holds
 * users and reservations as JsonObjects that the tests change and read directly. Every access to
 * those lists is made under synchronized(server). The helpers seed the backend with user and
 * stubReservation, copy backend data into the phone's database with restaurant and stored, and
 * drive the UI through openReservation, pickDateTime, touch and yes.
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
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.SelectedAttribute;
import com.brirovio.apps.foodz.model.TableAttribute;
import com.brirovio.apps.foodz.services.ReservationService;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReservationTest extends AppTestCase {

    /**
     * Base64 for byte arrays and a zone-less date pattern let downloaded restaurants and
     * reservations parse with the same shape the app stores.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    @Test
    public void aReservationIsSentWithTheChosenDateTimePeopleAndOptions() throws Exception {
        Client c = user("make");
        ReservationActivity a = openReservation();
        pickDateTime(a);
        // The people count starts at zero here, so two clicks give NombrePlace 2.
        click(a, R.id.plus_btn);
        click(a, R.id.plus_btn);
        click(a, R.id.chekcbox_fumeur);
        // The counter label ticks its box, which is sent as IsComptoir; row 1 of the attribute
        // list is attribute 12.
        click(a, R.id.textview_table);
        ListView attrs = a.findViewById(R.id.reservation_attr_list);
        shadowOf(attrs).populateItems();
        ((CheckBox) attrs.getChildAt(1).findViewById(R.id.restaurant_attribute_item_name_chk)).performClick();
        click(a, R.id.btn_find_tables);
        waitUntil(a::isFinishing);

        assertEquals(a.getString(R.string.reservation_ok), ShadowToast.getTextOfLatestToast());
        Reservation r = db().getReservationDao().queryForEq("IDClient", c.ID).get(0);
        assertEquals("Pending", r.Etat);
        assertEquals(2, r.NombrePlace);
        List<SelectedAttribute> chosen = db().getSelectedAttributeDao().queryForEq("Reservation_id", r.Id);
        assertEquals(1, chosen.size());
        assertEquals(12, chosen.get(0).idAttr);
        JsonObject held = held(r.Id);
        assertEquals(c.ID, held.get("IDClient").getAsInt());
        // The picked date is 1 June 2030 at 20:30, as sent with the pattern yyyy-MM-dd'T'HH:mm:ss.
        assertEquals("2030-06-01T20:30:00", held.get("ReservationDateTime").getAsString());
        assertEquals(2, held.get("NombrePlace").getAsInt());
        assertTrue(held.get("IsFumeur").getAsBoolean() && held.get("IsComptoir").getAsBoolean());
        assertFalse(held.get("IsSiegeBebe").getAsBoolean());
        assertEquals(12, held.getAsJsonArray("attributes").get(0).getAsJsonObject().get("idAttr").getAsInt());
    }

    @Test
    public void theSmokingBabySeatAndCounterBoxesShowAndAreTickedByATouch() throws Exception {
        user("boxes");
        ReservationActivity a = openReservation();
        // Each pair is a checkbox and its label. The label must actually be on screen, and a real
        // touch on the box must tick it.
        for (int[] group : new int[][]{{R.id.chekcbox_fumeur, R.id.textview_fumeur},
                {R.id.chekcbox_bebe, R.id.textview_bebe}, {R.id.chekcbox_table, R.id.textview_table}}) {
            CheckBox box = a.findViewById(group[0]);
            assertTrue(a.findViewById(group[1]).getGlobalVisibleRect(new Rect()));
            touch(box);
            assertTrue(box.isChecked());
        }
    }

    @Test
    public void aTickedTableAttributeIsSentAfterTheListScrolls() throws Exception {
        Client c = user("scroll");
        Restaurant resto = db().getRestaurantDao().queryForId(1);
        // Twenty extra attributes, ids 1101 to 1120, make the list longer than the screen, so
        // scrolling recycles its row views.
        for (int i = 1; i <= 20; i++) {
            TableAttribute t = new TableAttribute();
            t.Id = 1100 + i;
            t.AttributName = "Table " + i;
            t.IsActive = true;
            t.Restaurant = resto;
            db().getTableAttributeDao().create(t);
        }
        ReservationActivity a = openReservation();
        pickDateTime(a);
        click(a, R.id.plus_btn);
        ListView attrs = a.findViewById(R.id.reservation_attr_list);
        find(attrs, "Terrasse").performClick();
        for (int i = 0; i < 5; i++)
            attrs.scrollListBy(attrs.getHeight() / 2);
        // The tick must stay with attribute 11, Terrasse, rather than with the recycled row, so
        // exactly one attribute is sent.
        assertNull(find(attrs, "Terrasse")); // its row now shows another attribute
        click(a, R.id.btn_find_tables);
        waitUntil(a::isFinishing);

        JsonArray sent = held(db().getReservationDao().queryForEq("IDClient", c.ID).get(0).Id).getAsJsonArray("attributes");
        assertEquals(1, sent.size());
        assertEquals(11, sent.get(0).getAsJsonObject().get("idAttr").getAsInt());
    }

    @Test
    public void aSecondReservationTheSameDayEditsTheFirst() throws Exception {
        Client c = user("edit");
        ReservationActivity first = openReservation();
        pickDateTime(first);
        click(first, R.id.plus_btn);
        click(first, R.id.plus_btn);
        click(first, R.id.btn_find_tables);
        waitUntil(first::isFinishing);
        int id = db().getReservationDao().queryForEq("IDClient", c.ID).get(0).Id;

        // The same date for the same client makes the app ask first. Accepting the question loads
        // the first reservation, showing 2 people, and one more click sends 3 as an edit of the
        // same id.
        ReservationActivity a = openReservation();
        pickDateTime(a);
        click(a, R.id.plus_btn);
        click(a, R.id.btn_find_tables);
        yes();
        assertEquals("2", ((Button) a.findViewById(R.id.btn_number)).getText().toString());
        click(a, R.id.plus_btn);
        click(a, R.id.btn_find_tables);
        waitUntil(a::isFinishing);

        List<Reservation> mine = db().getReservationDao().queryForEq("IDClient", c.ID);
        assertEquals(1, mine.size());
        assertEquals(id, mine.get(0).Id);
        assertEquals(3, mine.get(0).NombrePlace);
        JsonObject held = held(id);
        assertEquals(3, held.get("NombrePlace").getAsInt());
        assertTrue(held.get("IsEdited").getAsBoolean());
        // The backend must still hold only one reservation for this client, showing an edit and
        // not a second booking.
        assertEquals(1, server.getReservations().stream().filter(v -> v.get("IDClient").getAsInt() == c.ID).count());
    }

    @Test
    public void theFormSendsNothingWithoutLoginDateOrPeople() throws Exception {
        // Only the restaurant is stored and no client is logged in, so the app asks the user to
        // log in.
        restaurant();
        ReservationActivity a = openReservation();
        click(a, R.id.now_btn);
        click(a, R.id.plus_btn);
        click(a, R.id.btn_find_tables);
        assertEquals(a.getString(R.string.connect_to_reserve), ShadowToast.getTextOfLatestToast());

        user("form");
        a = openReservation();
        click(a, R.id.plus_btn);
        // A minus at one person leaves the count at one, so the next send fails on the missing
        // date rather than the people count.
        click(a, R.id.minus_btn); // never below one person
        assertEquals("1", ((Button) a.findViewById(R.id.btn_number)).getText().toString());
        click(a, R.id.btn_find_tables);
        assertEquals(a.getString(R.string.choose_date_no_date), ShadowToast.getTextOfLatestToast());
        a = openReservation();
        click(a, R.id.now_btn);
        click(a, R.id.btn_find_tables);
        assertEquals(a.getString(R.string.choose_people), ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts may have stored a reservation.
        assertEquals(0, db().getReservationDao().countOf());
    }

    @Test
    public void theHistoryFromTheProfileRefreshesFromTheServer() throws Exception {
        Client c = user("history");
        // The reservation exists only on the backend, so the history starts empty until the
        // refresh downloads it with its state and attribute 11.
        int id = stubReservation(c, "Validated");
        StartPageActivity start = open(new Intent(app(), StartPageActivity.class));
        start.findViewById(R.id.tab3).performClick();
        // Runs the queued main-thread work so the profile tab's views exist before they are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        start.findViewById(R.id.user_notifications_container).performClick();
        ReservationHistoryActivity h = open(nextActivity(ReservationHistoryActivity.class));
        ListView list = h.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());

        h.findViewById(R.id.btn_refresh).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals("Le Jardin d'Hydra", ((TextView) list.getChildAt(0).findViewById(R.id.restaurantName)).getText().toString());
        assertEquals("Validated", db().getReservationDao().queryForId(id).Etat);
        assertEquals(11, db().getSelectedAttributeDao().queryForEq("Reservation_id", id).get(0).idAttr);
    }

    @Test
    public void aScrolledHistoryRowShowsOnlyItsOwnReservationsAnswer() throws Exception {
        Client c = user("answers");
        int newest = 0;
        // Twenty reservations are stored, and newest ends as the last id created. Only that
        // reservation gets a response message.
        for (int i = 0; i < 20; i++)
            stored(newest = stubReservation(c, "Pending"));
        Reservation top = db().getReservationDao().queryForId(newest);
        top.ResponseMessage = "Table près de la fenêtre";
        db().getReservationDao().update(top);
        ReservationHistoryActivity h = open(new Intent(app(), ReservationHistoryActivity.class));
        ListView list = h.findViewById(R.id.list);
        assertNotNull(find(list, "Table près de la fenêtre"));
        for (int i = 0; i < 5; i++)
            list.scrollListBy(list.getHeight() / 2);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // Once its row view is recycled, the message must not show on the reservation that now
        // uses that view.
        assertNull(find(list, "Table près de la fenêtre")); // its row now shows another reservation
    }

    @Test
    public void aReservationIsCancelledThenDeletedFromItsDetail() throws Exception {
        Client c = user("cancel");
        int id = stubReservation(c, "Pending");
        stored(id);
        ReservationHistoryActivity h = open(new Intent(app(), ReservationHistoryActivity.class));
        ListView list = h.findViewById(R.id.list);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        Intent detailIntent = nextActivity(ReservationDetailActivity.class);
        ReservationDetailActivity d = open(detailIntent);
        TextView state = d.findViewById(R.id.resd_state);
        assertEquals(d.getString(R.string.pending), state.getText().toString());

        click(d, R.id.cancel_button);
        yes();
        // The cancel request completes in the background; the state label, the local Etat and the
        // backend all read cancelled afterwards.
        waitUntil(() -> d.getString(R.string.cancelled).equals(state.getText().toString()));
        assertEquals("Canceled", db().getReservationDao().queryForId(id).Etat);
        assertEquals("Canceled", held(id).get("Etat").getAsString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.delete_button).getVisibility());

        click(d, R.id.delete_button);
        yes();
        waitUntil(d::isFinishing);
        assertNull(db().getReservationDao().queryForId(id));
        assertNull(held(id));
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // Robolectric does not deliver activity results itself, so the detail's RESULT_OK is
        // handed to the history, which should then reload an empty list.
        shadowOf(h).receiveResult(detailIntent, Activity.RESULT_OK, null);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aCancelTheServerRefusesLeavesTheReservationAsItWas() throws Exception {
        Client c = user("refused-cancel");
        int id = stubReservation(c, "Pending");
        stored(id);
        // Removing the backend copy makes the cancel request fail, which the toast reports with
        // the 404 status. The local state and the label must stay Pending.
        server.getReservations().remove(held(id));
        Bundle b = new Bundle();
        // The detail screen reads the reservation id from the bundle's resto_id key.
        b.putInt("resto_id", id);
        ReservationDetailActivity d = open(new Intent(app(), ReservationDetailActivity.class).putExtra("bundle", b));
        click(d, R.id.cancel_button);
        yes();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("404"));
        assertEquals("Pending", db().getReservationDao().queryForId(id).Etat);
        assertEquals(d.getString(R.string.pending), ((TextView) d.findViewById(R.id.resd_state)).getText().toString());
    }

    @Test
    public void afterBootTheServiceNotifiesTheRestaurantsAnswer() throws Exception {
        Client c = user("notify");
        int id = stubReservation(c, "Pending");
        stored(id);
        int unknown = stubReservation(c, "Pending"); // not on the phone: not counted, not stored
        // The stub endpoint changes the backend's Etat, giving the service an answer to report.
        validate(id, "Validated");
        validate(unknown, "Refused");

        // Idling lets the boot receiver run, and the receiver queues ReservationService to start.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ReservationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ReservationService.class, started).create().startCommand(0, 0);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The count is 1 because only the reservation stored on the phone is counted; the one
        // unknown to the phone is neither counted nor stored.
        assertEquals("( 1 ) Réservations à jour", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(ReservationHistoryActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals("Validated", db().getReservationDao().queryForId(id).Etat);
        assertNull(db().getReservationDao().queryForId(unknown));
    }

    @Test
    public void theIntervalSetInSettingsIsTheServicesWait() throws Exception {
        Client c = user("interval");
        SettingsActivity s = open(new Intent(app(), SettingsActivity.class));
        ArrayList<View> found = new ArrayList<>();
        s.getWindow().getDecorView().findViewsWithText(found, s.getString(R.string.reservation_setting), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        SettingReservationActivity sr = open(nextActivity(SettingReservationActivity.class));
        ((EditText) sr.findViewById(R.id.reservation_setting_time_edit)).setText("20");
        // Saving writes the interval in minutes to this client's Config row.
        click(sr, R.id.header_button_right);
        Config config = db().getConfigDao().queryBuilder().where().eq("Client_id", c.ID).queryForFirst();
        assertEquals(20, config.IntervalReservation);

        Robolectric.buildService(ReservationService.class, new Intent(app(), ReservationService.class)).create().startCommand(0, 0);
        // The service logs its wait in milliseconds: 20 minutes × 60 × 1000 gives 1,200,000.
        waitUntil(() -> ShadowLog.getLogsForTag("").stream().anyMatch(l -> l.msg.equals("reservation intervale " + 20 * 60 * 1000)));
    }

    // ----- helpers

    /** A user known to the backend replacement, logged in on the phone. */
    private static Client user(String name) throws Exception {
        // Reuses the backend user with this email, or adds one with an ID one above the current
        // highest. Either way, the user is stored as the logged-in Client and restaurant 1 is
        // stored alongside it.
        String email = name + "@example.com";
        JsonObject u = null;
        synchronized (server) {
            for (JsonObject o : server.getUsers()) if (email.equals(o.get("Email").getAsString())) u = o;
            if (u == null) {
                u = new JsonObject();
                u.addProperty("ID", server.getUsers().stream().mapToInt(o -> o.get("ID").getAsInt()).max().getAsInt() + 1);
                u.addProperty("Email", email);
                u.addProperty("Name", name);
                server.getUsers().add(u);
            }
        }
        Client c = new Client();
        c.ID = u.get("ID").getAsInt();
        c.Email = email;
        c.Name = name;
        c.Language = 1;
        c.IsLogged = true;
        db().getClientDao().createOrUpdate(c);
        restaurant();
        return c;
    }

    /** Restaurant 1 (takes reservations; attributes 11, 12 active) as the app stores what it downloads. */
    private static void restaurant() throws Exception {
        // Takes the first restaurant the backend's name search returns. Each of its table
        // attributes is given the restaurant as parent before being stored, so they can be found
        // by restaurant.
        String json = get("/resto/Api/RestoApi/GetRestaurantByName?name=Jardin");
        Restaurant r = GSON.fromJson(json, Restaurant[].class)[0];
        db().getRestaurantDao().createOrUpdate(r);
        for (TableAttribute t : r.TableAttributes) {
            t.Restaurant = r;
            db().getTableAttributeDao().createOrUpdate(t);
        }
    }

    /**
     * Reads the whole response body from the fake backend as UTF-8 text.
     */
    private static String get(String path) throws Exception {
        return new String(new URL(server.url() + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A reservation of the user at restaurant 1 on the backend replacement; returns its id. */
    private static int stubReservation(Client c, String etat) {
        synchronized (server) {
            // The new id is one above the highest backend id, or 1 when there is none; for
            // example, ids 1 and 2 give 3. The embedded attribute then gets id 301 and points at
            // attribute 11.
            int id = server.getReservations().stream().mapToInt(o -> o.get("Id").getAsInt()).max().orElse(0) + 1;
            server.getReservations().add(JsonParser.parseString("{Id:" + id + ",IDClient:" + c.ID + ",IDRestaurant:1,Etat:" + etat
                    + ",DateTime:'2016-03-01T10:00:00',Year:2030,Month:6,Day:2,Seen:false,NombrePlace:4,RestaurantName:\"Le Jardin d'Hydra\","
                    + "ReservationDateTime:'2030-06-02T20:00:00',attributes:[{id:" + (id * 100 + 1) + ",idAttr:11,idResto:1,name:Terrasse}]}").getAsJsonObject());
            return id;
        }
    }

    /** Stores the backend's reservation on the phone as the app's history refresh does. */
    private static void stored(int id) throws Exception {
        // Parses with the same GSON, so the stored row matches what the app builds from the
        // backend.
        Reservation r = GSON.fromJson(held(id), Reservation.class);
        db().getReservationDao().createOrUpdate(r);
    }

    /**
     * Returns the backend reservation with this id, or null once it has been removed or deleted.
     */
    private static JsonObject held(int id) {
        synchronized (server) {
            for (JsonObject o : server.getReservations()) if (o.get("Id").getAsInt() == id) return o;
            return null;
        }
    }

    /**
     * Calls the stub endpoint only for its effect on the backend; the response is ignored.
     */
    private static void validate(int id, String etat) throws Exception {
        get("/stub/ValidateReservation?id=" + id + "&etat=" + etat);
    }

    /** The reservation action of restaurant 1's page. */
    private static ReservationActivity openReservation() {
        // Idling lets restaurant 1's page load its actions before the reservation action is
        // clicked.
        Bundle b = new Bundle();
        b.putInt("resto_id", 1);
        DetailActivity detail = open(new Intent(app(), DetailActivity.class).putExtra("bundle", b));
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.action_list).performClick();
        return open(nextActivity(ReservationActivity.class));
    }

    /** 1 June 2030, 20:30 through the date and time pickers. */
    private static void pickDateTime(ReservationActivity a) {
        // DatePicker months count from zero, so 5 is June; the day label then shows "01-06" in
        // dd-MM form.
        click(a, R.id.calendar_btn);
        ((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateDate(2030, 5, 1);
        yes();
        click(a, R.id.time_btn);
        ((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateTime(20, 30);
        yes();
        assertEquals("01-06", ((TextView) a.findViewById(R.id.choose_date_day)).getText().toString());
    }

    /** A finger's tap at the middle of the view, as the window hands it to the view found there. */
    private static void touch(View v) {
        // The centre point is taken in window coordinates and dispatched from the root view, so
        // the view actually found at that point receives the tap. The down event is at t and the
        // up event 50 ms later.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The positive button of the dialog on screen. */
    private static void yes() {
        // Idling after the click runs the dialog's callbacks before the test continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
