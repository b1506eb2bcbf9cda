// Stand-in for the Facebook SDK, used under Robolectric.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

    String getId();

    String getName();

    Map<String, Object> asMap();
}
