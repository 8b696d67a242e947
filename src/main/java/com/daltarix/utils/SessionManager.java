/*
 * Keeps the user's session on the device: email, token, client and request ids, and several yes/no
 * flags. Each value is saved as a KeyValueEntry in LocalStore under a Constants key, with booleans
 * written as "1" or "0" through AppUtils. The constructor loads or creates the AttemptRecord used
 * by registerLoginAttempt and isLockedOut, so those methods depend on it. Getters fall back to an
 * empty string or false when nothing has been saved, and isBlocked reads the Parse user rather
 * than the store.
 */
package com.daltarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.daltarix.cache.KeyValueEntry;
import com.daltarix.cache.LocalStore;
import com.parse.ParseUser;

import java.util.Date;

public class SessionManager {

    private LocalStore store;
    private AttemptRecord attemptRecord;
    // Sharedpref file name
    private static final String PREFS_NAME = "daltarixSharedPreferences";
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private static String KEY_EMAIL = "email";
    private static String KEY_PASSWORD = "password";
    private static String KEY_ID = "id";

    private static String pendingKey;

    /**
     * When the store exists, the attempt record is created and saved on first use, so the lockout
     * methods find one later.
     */
    public SessionManager(Context ctx) {
        store = LocalStore.getInstance(ctx);

        if (store != null) {
            // make sure we have an AttemptRecord object
            attemptRecord = store.getById(
                    AttemptRecord.class, Constants.LOGIN_ATTEMPTS_KEY);
            if (attemptRecord == null) {
                // does not exist yet, create a new one
                attemptRecord = new AttemptRecord(Constants.LOGIN_ATTEMPTS_KEY);
                store.save(attemptRecord);
            }
        }

        this.context = ctx;
        prefs = this.context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Returns an empty string, not null, when no email has been saved.
     */
    public String getEmail() {

        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, Constants.EMAIL_KEY);
        return obj != null ? obj.value : "";
    }

    public void setEmail(String email) {
        KeyValueEntry obj = new KeyValueEntry(
                Constants.EMAIL_KEY, email);
        store.save(obj);
    }

    /**
     * Counts one login attempt and returns true once the day's count reaches 2, setting blocked
     * and lockTime. For example, a fresh record goes from 0 to 1 and is not blocked; a second
     * attempt the same day makes 2 and blocks. If the previous attempt was on an earlier day, the
     * count restarts at 1.
     */
    public boolean registerLoginAttempt() {
        Date now = new Date();
        boolean blocked = false;

        // The counter restarts at 1 (this attempt) when the last attempt fell on an earlier day.
        // The very first attempt (lastAttemptTime 0) is counted instead of resetting.
        if (!DateUtils.isToday(attemptRecord.lastAttemptTime) && attemptRecord.lastAttemptTime != 0) {
            attemptRecord.attemptCount = 1;
            store.update(attemptRecord);
        } else {
            attemptRecord.attemptCount++;
            store.update(attemptRecord);
        }

        // Saved after the day check, so that check sees the previous attempt's time rather than
        // now.
        attemptRecord.lastAttemptTime = now.getTime();
        store.update(attemptRecord);

        if (attemptRecord.attemptCount >= 2) {
            attemptRecord.blocked = true;
            attemptRecord.lockTime = now.getTime();
            store.update(attemptRecord);
            blocked = true;
        }

        return blocked;
    }

    /**
     * Stays true until the lock ages out. The first call after that clears blocked and resets the
     * count to 0, but keeps lastAttemptTime. For example, with a lock at 10:00, a call at 10:10
     * returns true; a call at 10:16 returns false and unblocks, so the next attempt that day
     * counts as 1.
     */
    public boolean isLockedOut() {
        boolean lockedOut = false;
        if (attemptRecord.blocked) {
            long lockTime = attemptRecord.lockTime;
            long now = new Date().getTime();

            // Lockout duration: 15 minutes (900000ms)
            if (now - lockTime < 900000) {
                lockedOut = true;
            } else {
                attemptRecord.blocked = false;
                attemptRecord.attemptCount = 0;
                store.update(attemptRecord);
            }
        }

        return lockedOut;
    }


    /**
     * A missing entry reads as not a driver.
     */
    public boolean isDriver() {

        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, Constants.IS_DRIVER_KEY);
        return obj != null ? AppUtils.flagToBoolean(obj.value) : false;

    }

    public void setDriver(boolean isDriver) {
        String driverFlag = AppUtils.booleanToFlag(isDriver);
        KeyValueEntry obj = new KeyValueEntry(
                Constants.IS_DRIVER_KEY, driverFlag);
        store.save(obj);
    }


    /**
     * Uses the same storage scheme as isDriver and reads false when never set.
     */
    public boolean isAvailable() {

        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, Constants.IS_AVAILABLE_KEY);
        return obj != null ? AppUtils.flagToBoolean(obj.value) : false;
    }

    public void setAvailable(boolean isAvailable) {
        String isAvailableFlag = AppUtils.booleanToFlag(isAvailable);
        KeyValueEntry obj = new KeyValueEntry(
                Constants.IS_AVAILABLE_KEY, isAvailableFlag);
        store.save(obj);
    }


    public void  setToken (String token)
    {
        String tokenKey = Constants.TOKEN_KEY;

        KeyValueEntry obj = new KeyValueEntry(
                tokenKey, token);
        store.save(obj);
    }

    public String getToken ()
    {
        String tokenKey = Constants.TOKEN_KEY;
        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, tokenKey);

        return obj != null ? obj.value : "";
    }

    public void setLoggedIn(boolean isLoggedIn) {

        KeyValueEntry obj = new KeyValueEntry(
                Constants.IS_LOGGED_IN_KEY, AppUtils.booleanToFlag(isLoggedIn));
        store.save(obj);

    }

    /**
     * False until setLoggedIn(true) has been saved.
     */
    public boolean isLoggedIn() {

        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, Constants.IS_LOGGED_IN_KEY);

        return obj != null ? AppUtils.flagToBoolean(obj.value) : false;
    }

    /**
     * Client and request ids are stored as plain strings; missing ones come back empty.
     */
    public String getClientId() {
        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, Constants.CLIENT_ID_KEY);
        return obj != null ? obj.value : "";
    }

    public void saveClientId(String clientId) {
        store.save(new KeyValueEntry(Constants.CLIENT_ID_KEY, clientId));
    }

    public String getRequestId() {
        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, Constants.REQUEST_ID_KEY);
        return obj != null ? obj.value : "";
    }

    public void setRequestId(String requestId) {
        store.save(new KeyValueEntry(Constants.REQUEST_ID_KEY, requestId));
    }

    public void setRequestActive(boolean active) {
        store.save(new KeyValueEntry(Constants.REQUEST_ACTIVE_KEY, AppUtils.booleanToFlag(active)));
    }

    /**
     * Reads the flag written by setRequestActive, since both use REQUEST_ACTIVE_KEY.
     */
    public boolean isAwaitingConfirmation() {
        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, Constants.REQUEST_ACTIVE_KEY);
        return obj != null ? AppUtils.flagToBoolean(obj.value) : false;
    }

    /**
     * setRaceInProgress and isRaceInProgress share RACE_IN_PROGRESS_KEY; an unsaved flag reads
     * false.
     */
    public void setRaceInProgress(boolean inProgress) {
        store.save(new KeyValueEntry(Constants.RACE_IN_PROGRESS_KEY, AppUtils.booleanToFlag(inProgress)));
    }

    public boolean isRaceInProgress() {
        KeyValueEntry obj = store.getById(
                KeyValueEntry.class, Constants.RACE_IN_PROGRESS_KEY);
        return obj != null ? AppUtils.flagToBoolean(obj.value) : false;
    }

    // The logged-in user's "block" flag as last read; each call refreshes the user from the server
    // in the background, so a block set or lifted there shows on the next call.
    public boolean isBlocked() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            return false;
        }
        user.fetchInBackground();
        return user.getBoolean("block");
    }
}
