// Stand-in for the Facebook SDK, used under Robolectric.
package com.facebook;

public final class Settings {

    private Settings() {
    }

    /**
     * The stand-in writes no log, so the behaviour is not kept.
     */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
