/*
 * Stores a list of Performance objects in one SQLite table, one Gson JSON row per item keyed by
 * its list index, and reads them back in that order. getInstance hands out a single process-wide
 * helper. storeUserTicketList wipes and refills the table in one transaction, and
 * getUserTicketList rebuilds the list by deserializing each row.
 */
package com.garvivex.android.common.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.garvivex.android.buyerapp.model.Performance;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the buyer's last loaded ticket list on the device, one row a performance (as JSON), for
 * showing it offline.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "garvivex.db";
    /**
     * Raising this runs onUpgrade, which drops the stored list instead of migrating it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_USER_TICKETS = "user_ticket_performances";

    private static DatabaseHelper instance;
    private final Gson gson = new Gson();

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton does not hold an
            // activity that was passed in.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USER_TICKETS + " (position INTEGER PRIMARY KEY, performance TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_TICKETS);
        onCreate(db);
    }

    /**
     * Replaces the stored list.
     */
    public void storeUserTicketList(List<Performance> performance_list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting inside the same transaction means a failed insert rolls back to the old
            // list instead of leaving part of one; without setTransactionSuccessful,
            // endTransaction rolls everything back.
            db.delete(TABLE_USER_TICKETS, null, null);
            for (int i = 0; i < performance_list.size(); i++) {
                ContentValues values = new ContentValues();
                // The index keeps the list order: a three-item list gets rows 0, 1 and 2, which
                // getUserTicketList sorts on.
                values.put("position", i);
                values.put("performance", gson.toJson(performance_list.get(i)));
                db.insert(TABLE_USER_TICKETS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<Performance> getUserTicketList() {
        ArrayList<Performance> performance_list = new ArrayList<>();
        // An empty or never-written table gives an empty list, not null, and try-with-resources
        // closes the cursor.
        try (Cursor cursor = getReadableDatabase().query(TABLE_USER_TICKETS, new String[]{"performance"},
                null, null, null, null, "position")) {
            while (cursor.moveToNext()) {
                performance_list.add(gson.fromJson(cursor.getString(0), Performance.class));
            }
        }
        return performance_list;
    }
}
