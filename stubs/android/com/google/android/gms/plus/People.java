// Stand-in for the Google Play services SDK, used under Robolectric.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.plus.model.people.Person;

public interface People {

    Person getCurrentPerson(GoogleApiClient client);

    interface LoadPeopleResult extends Result {
    }
}
