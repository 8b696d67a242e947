// Stand-in for the analytics library's event logger: writes each event to the Android log.
package com.b.a.a;

import android.util.Log;

public class b_2 {
    private static final b_2 INSTANCE = new b_2();

    private b_2() {}

    public static b_2 c() { return INSTANCE; }

    public void a(n event) { Log.i("Analytics", event.name + " " + event.attributes); }
}
