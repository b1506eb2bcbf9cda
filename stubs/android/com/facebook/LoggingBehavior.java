// Stand-in for the Facebook SDK, used under Robolectric.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
