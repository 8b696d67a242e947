// Stand-in for the Google Analytics tracker: logs each hit with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private String screenName;

    public Tracker() {}

    public void setScreenName(String screenName) { this.screenName = screenName; }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new LinkedHashMap<>(hit);
        if (screenName != null && !params.containsKey("&cd")) params.put("&cd", screenName);
        Log.i("Tracker", "hit " + params);
    }
}
