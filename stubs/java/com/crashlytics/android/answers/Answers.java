// Stand-in for the analytics library's event logger: writes each event to the Android log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {}

    public static Answers getInstance() { return INSTANCE; }

    public void logCustom(CustomEvent event) { Log.i("Analytics", event.name + " " + event.attributes); }

    public void logLogin(LoginEvent event) { logCustom(event); }
}
