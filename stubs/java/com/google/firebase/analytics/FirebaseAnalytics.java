// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
// serves: keeps no data and sends nothing, it writes what it is given to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId: " + id);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // Ignores screenClassOverride, which Firebase reports in place of the activity's class
        // name when not null.
        Log.i(TAG, "setCurrentScreen: " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent: " + name + " " + params);
    }
}
