package com.a42r.scooterparking.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Hand-written equivalent of what room-compiler 2.6.1 generates for AppDatabase. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile ReportDao _reportDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `reports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ref` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lat` REAL, `lng` REAL, `accuracyM` REAL, `addressRoad` TEXT, `addressCity` TEXT, `addressState` TEXT, `addressCounty` TEXT, `brand` TEXT, `brandConfidence` REAL, `deviceId` TEXT, `deviceIdConfidence` REAL, `violationsJson` TEXT NOT NULL, `notes` TEXT NOT NULL, `photosJson` TEXT NOT NULL, `mapImage` TEXT, `sendMode` TEXT NOT NULL, `recipient` TEXT NOT NULL, `subject` TEXT NOT NULL, `body` TEXT NOT NULL, `includeName` INTEGER NOT NULL, `includeEmail` INTEGER NOT NULL, `includePhone` INTEGER NOT NULL, `includeCityState` INTEGER NOT NULL, `status` TEXT NOT NULL, `providerMessageId` TEXT, `sentAt` INTEGER, `schemaVersion` INTEGER NOT NULL, `urgent` INTEGER NOT NULL DEFAULT 0, `privacyJson` TEXT NOT NULL DEFAULT '', `draftJson` TEXT NOT NULL DEFAULT '', `analysisJson` TEXT NOT NULL DEFAULT '', `aiAttempts` INTEGER NOT NULL DEFAULT 0, `aiNextAttemptAt` INTEGER NOT NULL DEFAULT 0, `aiLastError` TEXT NOT NULL DEFAULT '', `aiModel` TEXT NOT NULL DEFAULT '', `aiDraftedAt` INTEGER, `aiResolvedAt` INTEGER, `lodgedAt` INTEGER, `originalsPurgedAt` INTEGER, `incidentRef` TEXT NOT NULL DEFAULT '', `devicesJson` TEXT NOT NULL DEFAULT '', `publicOptIn` INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5f2c0e8a4b1d4e7f9a3c6b2d8e1f4a06')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `reports`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5f2c0e8a4b1d4e7f9a3c6b2d8e1f4a06", "5f2c0e8a4b1d4e7f9a3c6b2d8e1f4a06");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "reports");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `reports`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ReportDao.class, ReportDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public ReportDao reportDao() {
    if (_reportDao != null) {
      return _reportDao;
    }
    synchronized (this) {
      if (_reportDao == null) {
        _reportDao = new ReportDao_Impl(this);
      }
      return _reportDao;
    }
  }
}
