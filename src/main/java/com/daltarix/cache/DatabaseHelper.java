/*
 * Holds an SQLite database for the app: the constructor closes whatever database this helper
 * already has open, then opens a writable one and keeps it in a field. The create and upgrade
 * callbacks are empty, so no schema is set up.
 */
package com.daltarix.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String DB_NAME = "com.daltarix.db";

    /**
     * <----- TABLES ----->
     */
    private static final String FAVORITES_TABLE = "favoritos";

    private Context context;
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        this.context = context;
        // A failure while closing is only printed, so the writable database is still opened
        // afterwards.
        try {
            close();
        } catch (Exception e) {
            System.err.println("DatabaseHandler.DatabaseHandler() error = " + e.getMessage());
        }
        this.database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public void reset() {}
}
