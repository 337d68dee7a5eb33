// Stand-in for the AppsFlyer attribution SDK, not the real one: it logs each call and sends nothing.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    public static void setAppsFlyerKey(String key) {
        Log.i(TAG, "setAppsFlyerKey " + key);
    }

    public static void sendTracking(Context context) {
        Log.i(TAG, "sendTracking");
    }

    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
