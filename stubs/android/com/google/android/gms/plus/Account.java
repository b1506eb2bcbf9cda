// Stand-in for the Google Play services SDK, used under Robolectric.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    String getAccountName(GoogleApiClient client);
}
