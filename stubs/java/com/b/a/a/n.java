// Stand-in for the analytics library's custom event: a name plus string attributes.
package com.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class n {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public n(String name) { this.name = name; }

    public n a(String key, String value) { attributes.put(key, value); return this; }
}
