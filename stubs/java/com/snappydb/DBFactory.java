// Stand-in for the SnappyDB factory: opens the in-memory database of a given name.
package com.snappydb;

import android.content.Context;

public class DBFactory {
    private DBFactory() {}

    public static DB open(Context context, String dbName) throws SnappydbException {
        if (dbName == null) throw new SnappydbException("database name is null");
        return new DB(dbName);
    }
}
