package com.brirovio.apps.foodz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (README: mvn test -Dtest=StartApp): the backend replacement comes up with its data, the
 * server-address setting points at it, the device is on Wi-Fi, and Splash, the launcher, is started. Each
 * screen the app opens by itself is opened in turn and named, until one waits for the user.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        while (screen != null) {
            System.out.println("screen: " + screen.getClass().getSimpleName() + " " + screen.getTitle());
            Intent next = null;
            for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app()).getNextStartedActivity();
            }
            screen = next == null ? null : open(next);
        }
        System.out.println("waiting for the user; cities stored: " + db().getVilleDao().countOf());
    }
}
