/*
 * Keeps objects in one SnappyDB key-value database shared by the whole process and reached through
 * a lazily created singleton. Each stored object must extend StoredObject; its storage key is its
 * class's simple name in lower case, a hyphen and its getKey() value, so a LocalUser whose key is
 * "abc" lives under "localuser-abc". Listing, counting and bulk deletion all search by that class
 * prefix. Database errors are printed and turned into null, false, zero or empty results instead
 * of being thrown.
 */
package com.daltarix.cache;

import android.content.Context;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class LocalStore implements Serializable {

    /**
     * Static, so the static destroy() and every instance reach the same open database.
     */
    private static DB db;
    public static LocalStore instance;

    private LocalStore(Context context) {
        try {
            //Opens a DB
            db = DBFactory.open(context, "dbmotaxis");
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    private LocalStore() {

    }

    /**
     * Deletes the whole database rather than just closing it, and clears the singleton so the next
     * getInstance call opens a fresh one.
     */
    public static void destroy(){
        try {
            if(db != null)
                db.destroy();
            instance = null;
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first caller's context opens the database; later calls return the same instance and
     * ignore their context.
     */
    public static LocalStore getInstance(Context context){
        if(instance == null)
            instance = new LocalStore(context);

        return instance;
    }

    public <T> ArrayList<T> getAll(Class<T> type) {
        ArrayList<T> entries = new ArrayList<T>();

        try {
            // The hyphen keeps one class name that is a prefix of another, such as "user" and
            // "userx", from matching its entries.
            String prefix = type.getSimpleName().toLowerCase() + "-";
            String[] keys = db.findKeys(prefix);
            for (String key: keys) {
                T entry = db.getObject(key, type);
                entries.add(entry);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        return entries;
    }

    public <T> T getById(Class<T> type, String key) {
        T entry = null;
        try {
            entry = db.getObject(buildKey(type, key), type);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return entry;
    }

    public <T> void save(T entry) {
        // The entry must be a StoredObject: its entityClass gives the prefix and getKey() the rest
        // of the key.
        String key = buildKey(((StoredObject)entry).entityClass, entry);
        try {
            db.put(key, entry);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result of delete is ignored, so this also stores entries that did not exist before.
     */
    public <T> void update(T entry){
        delete(entry);
        save(entry);
    }

    /**
     * Returns false both when nothing is stored under the key and when the database call fails.
     */
    public <T> boolean delete(T entry) {
        String key = buildKey(((StoredObject)entry).entityClass, entry);
        try {
            if(! db.exists(key)){
                return false;
            } else {
                db.del(key);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Takes the id without prefix and adds the class prefix before the lookup.
     */
    public <T> boolean deleteById(Class<T> type, String key) {
        key = buildKey(type, key);
        try {
            if(! db.exists(key)){
                return false;
            } else {
                db.del(key);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public <T> Boolean deleteAll(Class<T> type) {
        KeyIterator iterator = null;

        try {
            String prefix = type.getSimpleName().toLowerCase() + "-";
            iterator = db.findKeysIterator(prefix);
            // Reads one key per step and stops at the first key lacking the prefix; the method
            // returns true even when an error cut the loop short.
            while (iterator.hasNext()) {
                String key = iterator.next(1)[0];
                if (key.startsWith(prefix)) {
                    db.del(key);
                } else {
                    break;
                }
            }
            iterator.close();
        } catch (SnappydbException e) {
            if(iterator != null) {
                iterator.close();
            }
            e.printStackTrace();
        }
        return true;
    }

    public <T> int count(Class<T> type) {
        int count = 0;

        try {
            count = db.countKeys(type.getSimpleName().toLowerCase() + "-");
        } catch (Exception je) {
            je.printStackTrace();
        }

        return count;
    }

    /**
     * The caller must close the returned iterator; it is null when the database call failed.
     */
    public <T> KeyIterator keyIterator(Class<T> type){
        KeyIterator iterator = null;
        try {
            iterator = db.findKeysIterator(type.getSimpleName().toLowerCase() + "-");
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return iterator;
    }

    /**
     * Unlike getById, the key is used as given, so it must already carry the class prefix, such as
     * a key read from keyIterator.
     */
    public <T> T getByRawKey(Class<T> type, String key){
        T entry = null;
        try{
            entry = db.getObject(key, type);
        }catch (SnappydbException e) {
            e.printStackTrace();
        }
        return entry;
    }

    private <T> String buildKey(Class<T> aClass, T entry) {
        return aClass.getSimpleName().toLowerCase(Locale.getDefault()) + "-" + ((StoredObject)entry).getKey();
    }

    private String buildKey(Class aClass, String key) {
        return aClass.getSimpleName().toLowerCase(Locale.getDefault()) + "-" + key;
    }

}
