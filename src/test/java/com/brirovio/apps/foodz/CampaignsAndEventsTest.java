/*
 * Robolectric tests that drive the campaign and event flows end to end against the shared fake
 * backend `server`. Services are started the way Splash starts them, run for exactly one polling
 * pass, and then checked through the local database, the posted notifications and the screens
 * those notifications open. Splash must run before poll, because poll takes the service intents
 * that Splash queued. Background work is awaited with waitUntil or finishTasks rather than assumed
 * to be done.
 */
package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.brirovio.apps.foodz.model.Campaign;
import com.brirovio.apps.foodz.model.Event;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.services.CampaignService;
import com.brirovio.apps.foodz.services.EventService;
import com.brirovio.apps.foodz.services.ReservationService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class CampaignsAndEventsTest extends AppTestCase {

    @Test
    public void newCampaignsAreNotifiedAndListed() throws Exception {
        logIn(1, "amel@example.com");
        splash();
        // The polling pass stores the backend's campaigns and posts the notification read on the
        // next line.
        poll(CampaignService.class);
        Intent notified = notified(CampaignService.NOTIFICATION_ID);

        // Two is the number of campaigns the fake backend serves for user 1.
        assertEquals(2, db().getCampaignDao().countOf());
        CampaignActivity list = open(notified);
        ListView rows = list.findViewById(R.id.compagne_list);
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void aCampaignIsShownMarkedSeenAndLeadsToItsRestaurant() throws Exception {
        logIn(1, "amel@example.com");
        splash();
        poll(CampaignService.class);
        CampaignActivity list = open(notified(CampaignService.NOTIFICATION_ID));
        ListView rows = list.findViewById(R.id.compagne_list);
        // Lays the rows out so getChildAt returns real views that can be clicked.
        shadowOf(rows).populateItems();
        Campaign first = (Campaign) rows.getAdapter().getItem(0);
        rows.getChildAt(0).performClick();

        CampaignDetailActivity detail = open(nextActivity(CampaignDetailActivity.class));
        assertEquals(first.title, text(detail, R.id.compagne_detail_title_text));
        assertEquals(first.description, text(detail, R.id.compagne_detail_description_text));
        assertTrue(text(detail, R.id.header_text).endsWith(first.RestaurantName));
        assertEquals("2099-12-31", text(detail, R.id.compagne_detail_to_text));
        // Uses the same Helper.DaysLeft arithmetic from now to DateTo, so the expected text
        // follows whatever day the test runs on.
        assertEquals(Helper.DaysLeft(new java.util.Date(), first.DateTo) + "", text(detail, R.id.compagne_detail_days_text));
        // Marking a campaign seen runs in the background, so the local row is awaited before the
        // server's target is checked.
        waitUntil(() -> seen(first.Id));
        assertTrue(serverTarget(first.idCible).get("IsSeen").getAsBoolean());

        detail.findViewById(R.id.compagne_detail_goresto_button).performClick();
        DetailActivity resto = open(nextActivity(DetailActivity.class));
        assertEquals(first.RestaurantName, text(resto, R.id.header_text));
    }

    @Test
    public void theProfileListsActiveCampaignsAndRefreshesThem() throws Exception {
        connect(1);
        logIn(1, "amel@example.com");
        // Seeds three campaigns: 91 ends tomorrow, 92 ended yesterday and 93 is paused. Only 91 is
        // expected in the list below.
        db().getCampaignDao().create(campaign(91, 1, false));
        db().getCampaignDao().create(campaign(92, -1, false));
        db().getCampaignDao().create(campaign(93, 1, true));
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        start.findViewById(R.id.tab3).performClick();
        waitUntil(() -> start.findViewById(R.id.user_compagne_list) != null
                && ((ListView) start.findViewById(R.id.user_compagne_list)).getAdapter() != null);
        ListView rows = start.findViewById(R.id.user_compagne_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("local 91", ((Campaign) rows.getAdapter().getItem(0)).title);

        // The refresh downloads from the backend, growing the list to two rows.
        start.findViewById(R.id.user_compagne_refresh).performClick();
        waitUntil(() -> rows.getAdapter().getCount() == 2);
        shadowOf(rows).populateItems();
        Campaign second = (Campaign) rows.getAdapter().getItem(1);
        rows.getChildAt(1).performClick();
        CampaignDetailActivity detail = open(nextActivity(CampaignDetailActivity.class));
        assertEquals(second.title, text(detail, R.id.compagne_detail_title_text));
        // Five stored campaigns means the three seeded locally plus two downloaded, so the refresh
        // adds rows rather than replacing them.
        assertEquals(5, db().getCampaignDao().countOf());
        detail.findViewById(R.id.compagne_detail_goresto_button).performClick();
        assertEquals(second.RestaurantName, text(open(nextActivity(DetailActivity.class)), R.id.header_text));
    }

    @Test
    public void newEventsOfTheSelectedCityAreStoredAndNotified() throws Exception {
        // Events are fetched for the stored city flagged as selected. Each event must be tied to
        // Alger and come with its image and restaurant stored.
        storeCity(16, "Alger", true);
        splash();
        poll(EventService.class);
        Intent notified = notified(EventService.NOTIFICATION_ID);

        List<Event> events = db().getEventDao().queryForAll();
        assertEquals(2, events.size());
        for (Event e : events) {
            assertEquals("Alger", e.Ville);
            assertNotNull(e.getImage());
            assertNotNull(db().getRestaurantDao().queryForId(e.RestaurantId));
        }
        ListRestaurantActivity list = open(notified);
        // The notification's bundle carries choice 3, and the header shows the events title
        // followed by the city name.
        assertEquals(3, notified.getBundleExtra("bundle").getInt("choice"));
        assertEquals(list.getString(R.string.header_events_in) + " Alger", text(list, R.id.header_text));
        ListView rows = list.findViewById(R.id.list);
        waitUntil(() -> rows.getAdapter().getCount() > 0);
    }

    @Test
    public void campaignsAndEventsAlreadyStoredAreUpdatedWithoutANotification() throws Exception {
        logIn(1, "amel@example.com");
        storeCity(16, "Alger", true);
        // Pre-stores campaigns and events with ids 1 and 2 holding placeholder data. Polling
        // should overwrite them with the backend's values and post no notification, since nothing
        // is new.
        for (int id = 1; id <= 2; id++) {
            db().getCampaignDao().create(campaign(id, 1, false));
            Event e = new Event();
            e.Id = id;
            db().getEventDao().create(e);
        }
        splash();
        poll(CampaignService.class);
        poll(EventService.class);
        assertEquals("Livraison offerte", db().getCampaignDao().queryForId(2).title);
        assertEquals("Soirée andalouse", db().getEventDao().queryForId(2).Title);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aCampaignIsMarkedSeenOnlyOnceAndOnlyWhenTheBackendAccepts() throws Exception {
        // Campaign 94 is already seen locally and targets 4; campaign 95 targets 99, which the
        // backend does not hold. Opening both details must send no seen-mark for 94 and must not
        // mark 95 locally, because the server does not accept it.
        Campaign old = campaign(94, 1, false), unknown = campaign(95, 1, false);
        old.idCible = 4;
        old.IsSeen = true;
        unknown.idCible = 99;
        unknown.IsSeen = false;
        db().getCampaignDao().create(old);
        db().getCampaignDao().create(unknown);
        for (Campaign c : new Campaign[]{old, unknown}) {
            Bundle b = new Bundle();
            b.putInt("ID", c.Id);
            Robolectric.buildActivity(CampaignDetailActivity.class, new Intent(app(), CampaignDetailActivity.class).putExtra("bundle", b)).setup();
        }
        // Waits for the background tasks both detail screens started before reading the results.
        finishTasks();
        assertFalse(serverTarget(4).get("IsSeen").getAsBoolean());
        assertFalse(db().getCampaignDao().queryForId(95).IsSeen);
    }

    @Test
    public void refreshingTheProfileCampaignsOfflineAsksToConnect() throws Exception {
        logIn(1, "amel@example.com");
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        start.findViewById(R.id.tab3).performClick();
        waitUntil(() -> start.findViewById(R.id.user_compagne_refresh) != null);
        // The connection is dropped only after the tab has loaded, so that only the refresh click
        // meets the offline case.
        disconnect();
        start.findViewById(R.id.user_compagne_refresh).performClick();
        assertEquals("connect and try again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().getCampaignDao().countOf());
    }

    @Test
    public void aServiceStartedAgainPollsInOneThreadThatEndsWithTheService() throws Exception {
        // For each of the three services, two starts (as Splash and the login screen both issue)
        // must leave a single polling thread, and destroying the service must end it.
        for (Class<? extends Service> cls : Arrays.asList(ReservationService.class, CampaignService.class, EventService.class)) {
            Intent start = new Intent(app(), cls);
            ServiceController<? extends Service> service = Robolectric.buildService(cls, start).create();
            // New threads join their creator's group, so this group collects every thread
            // onStartCommand spawns and lets the test count them.
            ThreadGroup group = new ThreadGroup(cls.getSimpleName());
            Thread t = new Thread(group, () -> {
                service.get().onStartCommand(start, 0, 1); // by Splash
                service.get().onStartCommand(start, 0, 2); // by MainLoginActivity
            });
            // A daemon thread's children are daemons too, so a polling loop left running cannot
            // keep the test JVM alive.
            t.setDaemon(true);
            t.start();
            t.join();
            // enumerate copies at most one thread into this array but returns the count copied, so
            // a result of 1 means exactly one thread is alive.
            Thread[] loop = new Thread[1];
            waitUntil(() -> group.enumerate(loop) == 1 && loop[0].getState() == Thread.State.TIMED_WAITING);
            assertEquals(cls.getSimpleName(), 1, group.activeCount());
            service.destroy();
            waitUntil(() -> group.activeCount() == 0);
        }
    }

    /** A stored campaign ending in the given number of days. */
    private static Campaign campaign(int id, int days, boolean paused) {
        // A negative days value gives a campaign that has already ended. For example, days = 1
        // gives 86,400,000 ms, that is 24 × 3600 × 1000.
        Campaign c = new Campaign();
        c.Id = id;
        c.title = "local " + id;
        c.DateFrom = new java.util.Date();
        c.DateTo = new java.util.Date(System.currentTimeMillis() + days * 24 * 3600 * 1000L);
        c.IsDeleted = false;
        c.IsPaused = paused;
        return c;
    }

    /** Splash, started offline, starts the services and opens the city choice; then the device goes on Wi-Fi. */
    private static void splash() {
        // The services are started while offline, and the network comes back only once the city
        // choice is reached.
        disconnect();
        Robolectric.buildActivity(Splash.class).setup();
        nextActivity(ChooseCityActivity.class);
        connect(1);
    }

    /**
     * Comparing against Boolean.TRUE makes the check false unless the field holds true. The
     * SQLException is wrapped so the method can be used inside waitUntil lambdas.
     */
    private static boolean seen(int campaignId) {
        try {
            return Boolean.TRUE.equals(db().getCampaignDao().queryForId(campaignId).IsSeen);
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Scans every backend campaign's "_targets" array and returns the first target with this
     * idCible, or null if none matches.
     */
    private static JsonObject serverTarget(int idCible) {
        for (JsonObject c : server.getCampaigns())
            for (JsonElement t : c.getAsJsonArray("_targets"))
                if (t.getAsJsonObject().get("idCible").getAsInt() == idCible)
                    return t.getAsJsonObject();
        return null;
    }

    /**
     * Runs the service with the intent the app started it with, until its polling thread, after one pass, sleeps.
     * onStartCommand is called from a daemon thread so that the endless polling thread it starts is a daemon too.
     */
    private static void poll(Class<? extends Service> cls) throws Exception {
        // getNextStartedService removes each intent from Robolectric's queue, so intents of other
        // services are skipped and dropped until this service's intent is found.
        Intent intent;
        do intent = shadowOf(app()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(cls.getName()));
        final Intent started = intent;
        Service s = Robolectric.buildService(cls, started).create().get();
        ThreadGroup group = new ThreadGroup(cls.getSimpleName());
        Thread t = new Thread(group, () -> s.onStartCommand(started, 0, 1));
        t.setDaemon(true);
        t.start();
        t.join();
        Thread[] loop = new Thread[1];
        // One pass is over when the group's single thread is in a timed wait whose top frame is
        // sleep, meaning the loop sleeps between passes.
        waitUntil(() -> group.enumerate(loop) == 1 && loop[0].getState() == Thread.State.TIMED_WAITING
                && loop[0].getStackTrace()[0].getMethodName().equals("sleep"));
    }

    /** The intent that the service's notification opens. */
    private static Intent notified(int id) {
        // The last saved intent is the activity the notification brings to the front; earlier ones
        // form its back stack.
        Notification n = shadowOf(notifications()).getNotification(id);
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        return opens[opens.length - 1];
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
