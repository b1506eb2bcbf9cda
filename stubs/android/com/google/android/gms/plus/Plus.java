// Stand-in for the Google Play services SDK, used under Robolectric.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * The Google+ API of the account given by the system properties foodz.google.email,
 * foodz.google.name and foodz.google.picture.
 */
public final class Plus {

    public static final Api<PlusOptions> API = new Api<>();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final People PeopleApi = client -> client.isConnected() ? new Person() : null;
    public static final Account AccountApi = client -> client.isConnected() ? System.getProperty("foodz.google.email") : null;

    private Plus() {
    }

    public static final class PlusOptions implements Api.ApiOptions.HasOptions {

        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
