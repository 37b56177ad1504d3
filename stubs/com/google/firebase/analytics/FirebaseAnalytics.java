// Stand-in for Firebase Analytics (not served here): logs events and screens; see README.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, written from the app's callers. Nothing is sent anywhere: each
 * event (with its parameters) and each screen is written to the log under the tag
 * "FirebaseAnalytics", so a run can see them. It holds no state, so it is safe to call from any
 * thread (some callers log from background tasks).
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    // The context is not needed: one shared, stateless instance
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    // Log an event as "event name {key=value, ...}", keys sorted
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder("event ").append(name).append(" {");
        if (params != null) {
            List<String> keys = new ArrayList<>(params.keySet());
            Collections.sort(keys);
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0)
                    line.append(", ");
                String key = keys.get(i);
                line.append(key).append('=').append(params.get(key));
            }
        }
        line.append('}');
        Log.i(TAG, line.toString());
    }

    // Log a screen view; the class is the override when given, else the activity's class
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        String screenClass = screenClassOverride != null ? screenClassOverride
                : activity != null ? activity.getClass().getSimpleName() : null;
        Log.i(TAG, "screen " + screenName + " (" + screenClass + ")");
    }
}
