package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;


import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendStub;

/**
 * Runs the app against the backend replacement, through the server-address setting. The replacement's HTTPS runs in
 * this JVM on the JDK's TLS, which cannot start while Conscrypt (Robolectric's default) is the first security
 * provider, so the app's HTTPS uses the JDK's TLS too.
 */
@RunWith(AppTestCase.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {

    /**
     * Robolectric's runner, with the org.apache.http classes all taken from httpclient (pom.xml puts it first): the
     * few that android-all holds are of an older API, which httpclient's https connections cannot use.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }
    protected static BackendStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null)
            server = BackendStub.start();
        server.trustCertificate();
        System.setProperty("foodz.server", server.address());
    }

    /**
     * The app's database helper is a process-wide singleton: each test starts with a new database, once the
     * app's tasks of this test have ended.
     */
    @After
    public void closeDatabase() {
        held.countDown();
        finishTasks();
        db().close();
        OpenHelperManager.setHelper(null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static DatabaseHelper db() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** Connects the device to Wi-Fi (type 1) or mobile data (type 0). */
    protected static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Takes the device off every network (Robolectric's device starts connected). */
    protected static void disconnect() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Puts the phone in a GSM cell of the operator 603-01. */
    protected static void inCell(int lac, int cid) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setNetworkOperator("60301");
    }

    /** Runs the main looper, to which the app's background tasks post back, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the app's AsyncTasks started so far have run their onPostExecute. */
    protected static void finishTasks() {
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        waitUntil(() -> done[0]);
    }

    private static CountDownLatch held = new CountDownLatch(0);

    /**
     * Holds back the app's AsyncTasks started from now on (they run one after another) until the latch is counted
     * down, at the latest when the test ends.
     */
    protected static CountDownLatch holdTasks() {
        CountDownLatch held = AppTestCase.held = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return held;
    }

    /** Waits for the next activity the app starts, checks its class and returns the intent. */
    protected static Intent nextActivity(Class<? extends Activity> expected) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores a city as the app keeps the ones it downloads. */
    protected static void storeCity(int id, String name, boolean selected) throws SQLException {
        Ville ville = new Ville();
        ville.ID = id;
        ville.Code = id;
        ville.Name = name;
        ville.Selected = selected;
        db().getVilleDao().createOrUpdate(ville);
    }

    /** Stores a client logged in on the phone, as a log-in leaves it. */
    protected static Client logIn(int id, String email) throws SQLException {
        Client client = new Client();
        client.ID = id;
        client.Email = email;
        client.IsLogged = true;
        db().getClientDao().create(client);
        return client;
    }

    /**
     * Scrolls the list far down to this position in two jumps, as a fling would: the rows shown first are reused
     * for the rows of the second jump. Returns the row showing the position.
     */
    protected static View scrollFarDown(AbsListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(position / 2);
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Clicks the view of this id and lets the main looper run what the click posts. */
    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text view showing exactly this text, or null. */
    protected static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the innermost view that takes taps (a button, a row, a tile) and shows this text. */
    protected static void tap(View root, String text) {
        assertTrue(text, tapIn(root, text));
    }

    private static boolean tapIn(View v, String text) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (tapIn(((ViewGroup) v).getChildAt(i), text))
                return true;
        return v.isClickable() && find(v, text) != null && v.performClick();
    }

    protected static void tap(Activity a, int text) {
        tap(a.getWindow().getDecorView(), a.getString(text));
    }
}
