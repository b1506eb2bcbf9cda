// Stand-in for the Facebook SDK, used under Robolectric.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A sign-in session. The signed-in account is given by the system properties foodz.facebook.id,
 * foodz.facebook.name and foodz.facebook.email: opening succeeds when foodz.facebook.id is set.
 * The outcome is reported to the callbacks on the main thread, as the real service does.
 */
public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private final List<StatusCallback> callbacks = new ArrayList<>();

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Nothing saves a session into a Bundle here, so there is never one to restore.
     */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
                                         StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback);
    }

    /**
     * No login screen is started, so any result is accepted as this session's.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return true;
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void open(StatusCallback callback) {
        callbacks.add(callback);
        final Exception exception;
        if (System.getProperty("foodz.facebook.id") != null) {
            state = SessionState.OPENED;
            accessToken = UUID.randomUUID().toString();
            exception = null;
        } else {
            state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new Exception("Log in cancelled: no account set");
        }
        final SessionState reported = state;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StatusCallback statusCallback : callbacks) {
                statusCallback.call(this, reported, exception);
            }
        });
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        /**
         * Every permission asked for is granted, so they are not kept.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }
    }
}
