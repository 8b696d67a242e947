// Stand-in for the SnappyDB key iterator: walks a snapshot of matching keys in key order.
package com.snappydb;

import java.util.Arrays;

public class KeyIterator {
    private final String[] keys;
    private int position;

    KeyIterator(String[] keys) { this.keys = keys; }

    public boolean hasNext() { return position < keys.length; }

    public String[] next(int max) {
        int end = Math.min(keys.length, position + Math.max(0, max));
        String[] batch = Arrays.copyOfRange(keys, position, end);
        position = end;
        return batch;
    }

    public void close() { position = keys.length; }
}
