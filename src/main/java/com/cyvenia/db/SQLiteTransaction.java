/*
 * Wraps a subclass's database work in begin and end transaction calls, so the work is rolled back
 * unless the subclass reports success.
 */
package com.cyvenia.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * One unit of work run inside a database transaction. It is committed only when
 * performTransaction returns true. run never throws: a failure is logged and reported as false,
 * because it runs on an executor thread where an uncaught exception would end the process.
 */
public abstract class SQLiteTransaction {
    private static final String TAG = "SQLiteTransaction";

    protected abstract boolean performTransaction(SQLiteDatabase db);

    public boolean run(SQLiteDatabase db) {
        boolean success = false;
        try {
            db.beginTransaction();
            try {
                success = performTransaction(db);
                if (success) {
                    db.setTransactionSuccessful();
                }
            } finally {
                // Runs in finally so the transaction is always closed, even when
                // performTransaction throws; if setTransactionSuccessful was not called, the work
                // is rolled back.
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e(TAG, "transaction failed", e);
            // Reset here so that when endTransaction throws after performTransaction returned
            // true, the caller still gets false.
            success = false;
        }
        return success;
    }
}
