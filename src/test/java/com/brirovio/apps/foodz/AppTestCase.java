package com.brirovio.apps.foodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;


import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import stubs.backend.BackendStub;

/** Runs the app against the backend replacement, through the server-address setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static BackendStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null)
            server = BackendStub.start();
        System.setProperty("foodz.server", server.url());
    }

    /** The app's database helper is a process-wide singleton: each test starts with a new database. */
    @After
    public void closeDatabase() {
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
}
