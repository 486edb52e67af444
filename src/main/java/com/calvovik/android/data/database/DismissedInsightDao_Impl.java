/*
 * Room implementation of DismissedInsightDao that runs each operation against the shared
 * RoomDatabase. Inserts go through a reusable insertion adapter, and deletes use a pooled shared
 * statement; both run inside a transaction. Lookups build an IN clause sized to the input list and
 * read the first column of each cursor row. Every method asserts that it is not inside a
 * suspending transaction before it touches the database.
 */
package com.calvovik.android.data.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DismissedInsightDao_Impl implements DismissedInsightDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDismissedInsight;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllOlderThan;

  public DismissedInsightDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Bind order must match the column order in the INSERT: id is position 1, type is 2, timeStamp
    // is 3.
    this.__insertionAdapterOfDismissedInsight = new EntityInsertionAdapter<DismissedInsight>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `DismissedInsight`(`id`,`type`,`timeStamp`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DismissedInsight value) {
        // Java nulls are bound as SQL NULL rather than passed to bindString.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.type == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.type);
        }
        stmt.bindLong(3, value.timeStamp);
      }
    };
    // A SharedSQLiteStatement compiles its query once and hands the same statement back on each
    // acquire, as long as it has been released.
    this.__preparedStmtOfDeleteAllOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DismissedInsight WHERE timeStamp < ?";
        return _query;
      }
    };
  }

  @Override
  public void insertDismissedInsight(DismissedInsight dismissedInsight) {
    __db.assertNotSuspendingTransaction();
    // Runs the insert in its own transaction; without setTransactionSuccessful the endTransaction
    // call would roll it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDismissedInsight.insert(dismissedInsight);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllOlderThan(long roomDatabaseCleanUpTime) {
    __db.assertNotSuspendingTransaction();
    // The cutoff is bound before the transaction opens, and the statement is released in the
    // finally block so it returns to the pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllOlderThan.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, roomDatabaseCleanUpTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllOlderThan.release(_stmt);
    }
  }

  @Override
  public List<String> getDismissedInsights(List<String> ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT id FROM DismissedInsight WHERE id IN (");
    final int _inputSize = ids.size();
    // One placeholder per id; for three ids the SQL becomes "SELECT id FROM DismissedInsight WHERE
    // id IN (?,?,?)" and the query expects three arguments.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Arguments are bound in list order starting at index 1, matching the placeholders.
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // The list is presized to the cursor's row count, and each row's column 0 is the id.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item_1;
        _item_1 = _cursor.getString(0);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether reading succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }
}
