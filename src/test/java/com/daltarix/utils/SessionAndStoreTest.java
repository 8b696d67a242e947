/*
 * Robolectric tests for the app's session and local storage. SessionManager values must survive
 * into a new instance built on the same application, and login attempts must lock out on the
 * second try of a day for fifteen minutes. LocalStore must file objects under keys made of the
 * lower-cased class name, a dash and the id. DatabaseHelper must create the app's database file.
 * Each test takes the application from Robolectric, so every SessionManager and LocalStore here
 * works on that application's storage.
 */
package com.daltarix.utils;

import static org.junit.Assert.*;

import android.os.SystemClock;

import com.daltarix.AppTest;
import com.daltarix.DaltarixApplication;
import com.daltarix.cache.*;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class SessionAndStoreTest extends AppTest {
    final DaltarixApplication app = (DaltarixApplication) RuntimeEnvironment.getApplication();

    @Test
    public void sessionFlagsAndIdsReadBackWhatWasSet() throws Exception {
        SessionManager s = app.getSession();
        // Adding the four getters together checks in one assert that each one starts as an empty
        // string; a null would appear as "null" in the result.
        assertEquals("", s.getEmail() + s.getToken() + s.getClientId() + s.getRequestId());
        assertFalse(s.isDriver() || s.isAvailable() || s.isLoggedIn() || s.isAwaitingConfirmation() || s.isRaceInProgress() || s.isBlocked());
        s.setEmail("e"); s.setToken("t"); s.saveClientId("c"); s.setRequestId("r");
        // setRequestActive has no matching getter, so it is read back below through
        // isAwaitingConfirmation.
        s.setDriver(true); s.setAvailable(true); s.setLoggedIn(true); s.setRequestActive(true); s.setRaceInProgress(true);
        // A fresh SessionManager shows that the values were stored outside the first instance and
        // were not just held in its fields.
        s = new SessionManager(app);
        assertEquals("etcr", s.getEmail() + s.getToken() + s.getClientId() + s.getRequestId());
        assertTrue(s.isDriver() && s.isAvailable() && s.isLoggedIn() && s.isAwaitingConfirmation() && s.isRaceInProgress());
        s.setRaceInProgress(false);
        assertFalse(s.isRaceInProgress());

        // The user signed up here must read as blocked, and once the user is logged out isBlocked
        // must be false again.
        signUp("blk", true);
        assertTrue(s.isBlocked());
        ParseUser.getCurrentUser().fetch(); // waits for the fetch that isBlocked started
        ParseUser.logOut();
        assertFalse(s.isBlocked());
    }

    @Test
    public void secondAttemptOfADayLocksOutForFifteenMinutes() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // DateUtils.isToday reads Robolectric's clock
        SessionManager s = app.getSession();
        // The first attempt of the day is neither refused nor locked, yet it must still record a
        // nonzero lastAttemptTime.
        assertFalse(s.registerLoginAttempt() || s.isLockedOut());
        LocalStore store = LocalStore.getInstance(app);
        assertNotEquals(0, store.getById(AttemptRecord.class, Constants.LOGIN_ATTEMPTS_KEY).lastAttemptTime);
        assertTrue(s.registerLoginAttempt() && s.isLockedOut());
        AttemptRecord r = store.getById(AttemptRecord.class, Constants.LOGIN_ATTEMPTS_KEY);
        // Moving lockTime back 14 minutes (840000 ms) leaves one minute of lock. The next 60000 ms
        // makes 15 minutes, at which point the lock must have ended.
        r.lockTime -= 14 * 60000;
        store.update(r);
        assertTrue(new SessionManager(app).isLockedOut());
        r.lockTime -= 60000;
        store.update(r);
        s = new SessionManager(app);
        assertFalse(s.isLockedOut() || new SessionManager(app).isLockedOut());
        // Once the lock has run out the count starts again: one free attempt, then a lock.
        assertFalse(s.registerLoginAttempt());
        assertTrue(s.registerLoginAttempt());

        r.lastAttemptTime -= 86400000L; // attempts of an earlier day do not count
        // With one attempt dated a day earlier and no block, the next attempt must count as the
        // first of today.
        r.blocked = false;
        r.attemptCount = 1;
        store.update(r);
        s = new SessionManager(app);
        assertFalse(s.registerLoginAttempt());
        assertTrue(s.registerLoginAttempt());
    }

    @Test
    public void storeSavesFindsCountsAndDeletesByClass() {
        LocalStore s = LocalStore.getInstance(app);
        LocalUser u = new LocalUser("cliente", "Ana", "a@b.c", "pw", "ok", "Natal", "R1");
        s.save(u);
        s.save(new KeyValueEntry("a", "1"));
        s.save(new KeyValueEntry("b", "2"));
        s.save(new AttemptRecord("z"));
        u.name = "Bia";
        s.update(u);
        // Keys are the lower-cased class name, a dash and the id, so getById("cliente") and
        // getByRawKey("localuser-cliente") reach the same record. The name shows that update
        // replaced the saved copy.
        assertEquals("Bia Natal", s.getById(LocalUser.class, "cliente").name + " " + s.getByRawKey(LocalUser.class, "localuser-cliente").city);
        assertNull(s.getById(LocalUser.class, "x"));
        // getAll is expected in key order, so index 1 is the entry saved under "b".
        assertEquals("2 2", s.count(KeyValueEntry.class) + " " + s.getAll(KeyValueEntry.class).get(1).value);
        assertEquals("[keyvalueentry-a, keyvalueentry-b]", Arrays.toString(s.keyIterator(KeyValueEntry.class).next(5)));

        assertTrue(s.delete(new KeyValueEntry("a", null)));
        // Deleting an absent key, or deleting one twice, gives false instead of throwing.
        assertFalse(s.delete(new KeyValueEntry("a", null)) || s.deleteById(LocalUser.class, "x"));
        assertTrue(s.deleteById(LocalUser.class, "cliente"));
        assertEquals(0, s.count(LocalUser.class));
        s.save(u);
        // deleteAll clears one class only, so the user and the AttemptRecord "z" remain.
        s.deleteAll(KeyValueEntry.class);
        assertEquals("0 1 1", s.count(KeyValueEntry.class) + " " + s.count(LocalUser.class) + " " + s.count(AttemptRecord.class));
        LocalStore.destroy();
        // A store obtained before destroy() must report the class as empty instead of failing.
        // getInstance afterwards must give a working store.
        assertEquals(0, s.count(LocalUser.class));
        LocalStore.getInstance(app).save(u);
        assertEquals(1, LocalStore.getInstance(app).count(LocalUser.class));
    }

    @Test
    public void databaseHelperOpensTheAppDatabaseWritable() {
        // Running SQL forces the helper to open the database, which creates its file.
        new DatabaseHelper(app).getWritableDatabase().execSQL("create table t(x)");
        assertTrue(app.getDatabasePath("com.daltarix.db").exists());
    }
}
