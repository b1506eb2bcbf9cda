// Stand-in for the Facebook SDK, used under Robolectric.
package com.facebook;

public class RequestAsyncTask {

    RequestAsyncTask() {
    }
}
