/*
 * Room implementation of InsightDatabase. It supplies the open helper whose delegate creates,
 * drops and validates the DismissedInsight table and stores the schema identity hash. It also
 * wires the invalidation tracker for that table, clears all rows on request, and lazily creates a
 * single DAO instance. When the database opens, the delegate records it and starts invalidation
 * tracking before any registered callbacks run.
 */
package com.calvovik.android.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InsightDatabase_Impl extends InsightDatabase {
  // Volatile so the double-checked lazy creation in dismissedInsightDao publishes a fully built
  // DAO to other threads.
  private volatile DismissedInsightDao _dismissedInsightDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 must match the @Database version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns here must match what validateMigration expects: id is a non-null TEXT
        // primary key, type is a nullable TEXT, and timeStamp is a non-null INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DismissedInsight` (`id` TEXT NOT NULL, `type` TEXT, `timeStamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Room stores the schema identity hash in row 42 of its master table; it is the same hash
        // passed to RoomOpenHelper below and is compared on open to detect schema changes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b98f877d18c2406917b6bc7c8ed6a25b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `DismissedInsight`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is recorded and invalidation tracking is set up before user callbacks run,
        // so those callbacks can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Sync triggers are dropped before migration so the triggers do not get in the way of
        // schema changes.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDismissedInsight = new HashMap<String, TableInfo.Column>(3);
        // The arguments are name, type, not-null, and primary-key position; id is the first and
        // only key column.
        _columnsDismissedInsight.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsDismissedInsight.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsDismissedInsight.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDismissedInsight = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDismissedInsight = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDismissedInsight = new TableInfo("DismissedInsight", _columnsDismissedInsight, _foreignKeysDismissedInsight, _indicesDismissedInsight);
        final TableInfo _existingDismissedInsight = TableInfo.read(_db, "DismissedInsight");
        if (! _infoDismissedInsight.equals(_existingDismissedInsight)) {
          throw new IllegalStateException("Migration didn't properly handle DismissedInsight(com.calvovik.android.data.database.DismissedInsight).\n"
                  + " Expected:\n" + _infoDismissedInsight + "\n"
                  + " Found:\n" + _existingDismissedInsight);
        }
      }
    }, "b98f877d18c2406917b6bc7c8ed6a25b", "588fdf3998144bf9bf1d637de801adcb");
    // The helper uses the configured database name and the RoomOpenHelper callback above, and is
    // made by whatever helper factory the configuration supplies.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the DismissedInsight table is tracked; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DismissedInsight");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because deleting rows and vacuuming block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DismissedInsight`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint runs, and VACUUM runs only if no outer
      // transaction is still open, since VACUUM cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DismissedInsightDao dismissedInsightDao() {
    // This fast path skips locking once the DAO exists; the second null check inside the lock
    // stops two threads from each creating one.
    if (_dismissedInsightDao != null) {
      return _dismissedInsightDao;
    } else {
      synchronized(this) {
        if(_dismissedInsightDao == null) {
          _dismissedInsightDao = new DismissedInsightDao_Impl(this);
        }
        return _dismissedInsightDao;
      }
    }
  }
}
