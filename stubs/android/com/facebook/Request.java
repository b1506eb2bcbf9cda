// Stand-in for the Facebook SDK, used under Robolectric.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * A "me" request: answers, on the main thread, with the account of the system properties
 * foodz.facebook.id, foodz.facebook.name and foodz.facebook.email, or with no user when the
 * session is not open.
 */
public class Request {

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Request request : requests) {
            handler.post(() -> request.callback.onCompleted(request.session.isOpened() ? me() : null, new Response()));
        }
        return new RequestAsyncTask();
    }

    private static GraphUser me() {
        final Map<String, Object> fields = new HashMap<>();
        for (String field : new String[]{"id", "name", "email"}) {
            String value = System.getProperty("foodz.facebook." + field);
            if (value != null) {
                fields.put(field, value);
            }
        }
        return new GraphUser() {
            @Override
            public String getId() {
                return (String) fields.get("id");
            }

            @Override
            public String getName() {
                return (String) fields.get("name");
            }

            @Override
            public Map<String, Object> asMap() {
                return fields;
            }
        };
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
