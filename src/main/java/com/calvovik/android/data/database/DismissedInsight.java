/*
 * Room entity for one dismissed insight: a string primary key, an optional type, and a long
 * timestamp that the DAO compares against when pruning old rows.
 */
package com.calvovik.android.data.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "DismissedInsight")
public class DismissedInsight {

    @PrimaryKey
    @NonNull
    public String id;

    public String type;

    public long timeStamp;

    public DismissedInsight(String id, String type, long timeStamp) {
        this.id = id;
        this.type = type;
        this.timeStamp = timeStamp;
    }
}
