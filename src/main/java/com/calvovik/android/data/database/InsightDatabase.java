/*
 * Room database holding only the DismissedInsight table at schema version 1. One process-wide
 * instance is built on first request and handed out through a static accessor. Callers reach the
 * table through the abstract DAO getter, which Room implements.
 */
package com.calvovik.android.data.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {DismissedInsight.class}, version = 1, exportSchema = false)
public abstract class InsightDatabase extends RoomDatabase {
    private static InsightDatabase INSTANCE;

    public static InsightDatabase getDatabase(Context context) {
        // The instance is built lazily and reused after that; the application context is used so
        // it does not hold on to the caller's context.
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                    InsightDatabase.class, "insight.db")
                    .build();
        }
        return INSTANCE;
    }

    public abstract DismissedInsightDao dismissedInsightDao();
}
