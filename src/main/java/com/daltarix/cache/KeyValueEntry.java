/*
 * Simple string pair stored through LocalStore, whose storage key is the key field, so entries
 * with equal keys share one storage slot.
 */
package com.daltarix.cache;

public class KeyValueEntry extends StoredObject<KeyValueEntry> {
    public String key;
    public String value;

    /**
     * Returns this so calls can be chained.
     */
    public KeyValueEntry setKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
        return this;
    }

    public KeyValueEntry(String key, String value) {
        super(KeyValueEntry.class);
        this.key = key;
        this.value = value;
    }

    public KeyValueEntry() {
        super(KeyValueEntry.class);
    }

    @Override
    public String getKey() {
        return key;
    }
}
