/*
 * Room DAO for the DismissedInsight table: it inserts single rows, deletes rows older than a
 * cutoff, and checks which of the given ids are stored.
 */
package com.calvovik.android.data.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DismissedInsightDao {

    /**
     * ABORT makes a second insert with an id that is already stored fail instead of overwriting
     * the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertDismissedInsight(DismissedInsight dismissedInsight);

    /**
     * The comparison is strict, so a row whose timeStamp equals the cutoff is kept.
     */
    @Query("DELETE FROM DismissedInsight WHERE timeStamp < :roomDatabaseCleanUpTime")
    void deleteAllOlderThan(long roomDatabaseCleanUpTime);

    /**
     * Returns only the given ids that have a stored row, so callers can filter out dismissed
     * insights.
     */
    @Query("SELECT id FROM DismissedInsight WHERE id IN (:ids)")
    List<String> getDismissedInsights(List<String> ids);
}
