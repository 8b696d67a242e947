// Stand-in for a SnappyDB database: sorted in-memory key-value store shared by every open() of the
// same name in the process; destroy() deletes the data and closes this handle. Values are copied on
// put and get (new instance via the no-arg constructor, then every non-static, non-transient field).
package com.snappydb;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DB {
    /**
     * Data lives only in this process's memory, so nothing survives a restart here. SnappyDB keeps
     * its data in files on disk.
     */
    private static final Map<String, TreeMap<String, Object>> DATABASES = new HashMap<>();
    private final String name;
    private boolean closed;

    DB(String name) { this.name = name; }

    private TreeMap<String, Object> data() throws SnappydbException {
        if (closed) throw new SnappydbException("database is closed");
        TreeMap<String, Object> data = DATABASES.get(name);
        if (data == null) DATABASES.put(name, data = new TreeMap<>());
        return data;
    }

    public void put(String key, Object value) throws SnappydbException {
        if (key == null || value == null) throw new SnappydbException("key and value must not be null");
        Object copy = copy(value);
        synchronized (DATABASES) { data().put(key, copy); }
    }

    public <T> T getObject(String key, Class<T> type) throws SnappydbException {
        Object value;
        synchronized (DATABASES) { value = key == null ? null : data().get(key); }
        if (value == null) throw new SnappydbException("key not found: " + key);
        if (!type.isInstance(value)) throw new SnappydbException("value of " + key + " is not a " + type.getName());
        return type.cast(copy(value));
    }

    public boolean exists(String key) throws SnappydbException {
        synchronized (DATABASES) { return key != null && data().containsKey(key); }
    }

    public void del(String key) throws SnappydbException {
        synchronized (DATABASES) { if (key != null) data().remove(key); }
    }

    public String[] findKeys(String prefix) throws SnappydbException {
        synchronized (DATABASES) {
            List<String> keys = new ArrayList<>();
            for (String key : data().tailMap(prefix).keySet()) {
                if (!key.startsWith(prefix)) break;
                keys.add(key);
            }
            return keys.toArray(new String[0]);
        }
    }

    public int countKeys(String prefix) throws SnappydbException { return findKeys(prefix).length; }

    public KeyIterator findKeysIterator(String prefix) throws SnappydbException { return new KeyIterator(findKeys(prefix)); }

    public void destroy() throws SnappydbException {
        synchronized (DATABASES) {
            closed = true;
            TreeMap<String, Object> data = DATABASES.remove(name);
            if (data != null) data.clear();
        }
    }

    /**
     * The copy shares nested objects, because field values are assigned as they are. SnappyDB
     * serializes values with Kryo, so nested objects come back as new instances there.
     */
    private static Object copy(Object value) throws SnappydbException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value; // immutable
        }
        try {
            Constructor<?> constructor = value.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object copy = constructor.newInstance();
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
                    field.setAccessible(true);
                    field.set(copy, field.get(value));
                }
            }
            return copy;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SnappydbException("cannot copy " + value.getClass().getName(), e);
        }
    }
}
