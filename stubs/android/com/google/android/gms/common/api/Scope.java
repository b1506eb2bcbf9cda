// Stand-in for the Google Play services SDK, used under Robolectric.
package com.google.android.gms.common.api;

public final class Scope {
}
