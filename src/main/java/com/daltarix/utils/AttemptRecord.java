/*
 * Persisted login-attempt state for one key: the attempt count, the times of the last attempt and
 * of the lock in epoch milliseconds, and whether logins are blocked. SessionManager reads and
 * updates it through the local store.
 */
package com.daltarix.utils;

import com.daltarix.cache.StoredObject;

/**
 * Login attempt counter kept in the local store.
 */
public class AttemptRecord extends StoredObject<AttemptRecord> {

    public long lockTime;
    public long lastAttemptTime;
    public String key;
    public int attemptCount;
    public boolean blocked;

    public AttemptRecord(String key) {
        super(AttemptRecord.class);
        this.key = key;
        this.attemptCount = 0;
        this.blocked = false;
    }

    public AttemptRecord() {
        super(AttemptRecord.class);
    }

    @Override
    public String getKey() {
        return key;
    }

}
