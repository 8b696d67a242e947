// Stand-in for the analytics library's custom event: a name plus string attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) { this.name = name; }

    public CustomEvent putCustomAttribute(String key, String value) { attributes.put(key, value); return this; }
}
