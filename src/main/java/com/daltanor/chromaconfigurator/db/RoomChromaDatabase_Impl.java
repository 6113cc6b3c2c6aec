/*
 * Implements the database at schema version 8. createOpenHelper wraps a RoomOpenHelper delegate,
 * and that delegate creates the devices and effects tables on a fresh install and drops them for
 * destructive fallback. On open it turns on foreign keys, and after a migration it checks that the
 * resulting tables match the expected columns, index and foreign key. The DAO getters build one
 * RoomDeviceDao and one RoomEffectDao lazily and share them. createInvalidationTracker names both
 * tables so observers see writes.
 */
package com.daltanor.chromaconfigurator.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.daltanor.chromaconfigurator.db.dao.DeviceDao;
import com.daltanor.chromaconfigurator.db.dao.EffectDao;
import com.daltanor.chromaconfigurator.db.dao.RoomDeviceDao;
import com.daltanor.chromaconfigurator.db.dao.RoomEffectDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class RoomChromaDatabase_Impl extends RoomChromaDatabase {
  /**
   * Set once on the first call to getDeviceDao. The field is volatile so the unlocked null check
   * there sees a fully built object.
   */
  private volatile DeviceDao deviceDao;

  private volatile EffectDao effectDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 8 is the target that MIGRATION_6_8 ends at. Raising it needs a matching migration,
    // or a device on an older version is sent to destructive fallback or fails to open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a brand-new file. The SQL must describe the same columns, index and
        // foreign key that validateMigration expects, or migrated and fresh installs would differ.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`device_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_name` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `device_type` INTEGER NOT NULL, `device_model` TEXT, `battery_mode` INTEGER NOT NULL, `mac_address` TEXT, `status_lights_enabled` INTEGER NOT NULL, `standby_timeout_seconds` INTEGER NOT NULL, `standby_timeout_enabled` INTEGER NOT NULL, `charging_timeout_seconds` INTEGER NOT NULL, `charging_timeout_enabled` INTEGER NOT NULL, `charged_timeout_seconds` INTEGER NOT NULL, `charged_timeout_enabled` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX `index_devices_mac_address` ON `devices` (`mac_address`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `effects` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `scope` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `brightness` INTEGER NOT NULL, `effect` INTEGER NOT NULL, `primary_color` INTEGER NOT NULL, `secondary_color` INTEGER NOT NULL, `secondary_color_muted` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `duration` INTEGER NOT NULL, FOREIGN KEY(`device_id`) REFERENCES `devices`(`device_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_effects_device_id` ON `effects` (`device_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // RoomOpenHelper compares this stored hash with the first hash argument below when it
        // opens the file, so the two strings must stay equal.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"12542f8ea961866eaea6b660571a7849\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this for destructive fallback, such as a version 1 to 4 file. After that it
        // recreates the tables through createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `devices`");
        _db.execSQL("DROP TABLE IF EXISTS `effects`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds any callbacks added to the builder. ChromaRepository.init adds none, so
        // the list may be null.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker starts.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // This sets up the tracking that lets the Flowable queries re-emit after writes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after the migrations and compares each table as read from the file against the schema
      // written out below. Any difference in a column, index or foreign key throws
      // IllegalStateException, and the database does not open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDevices = new HashMap<String, TableInfo.Column>(15);
        // The arguments are column name, type, NOT NULL, and position in the primary key. 0 means
        // the column is not part of the key.
        _columnsDevices.put("device_id", new TableInfo.Column("device_id", "INTEGER", true, 1));
        _columnsDevices.put("device_name", new TableInfo.Column("device_name", "TEXT", false, 0));
        _columnsDevices.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
        _columnsDevices.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0));
        _columnsDevices.put("device_type", new TableInfo.Column("device_type", "INTEGER", true, 0));
        _columnsDevices.put("device_model", new TableInfo.Column("device_model", "TEXT", false, 0));
        _columnsDevices.put("battery_mode", new TableInfo.Column("battery_mode", "INTEGER", true, 0));
        _columnsDevices.put("mac_address", new TableInfo.Column("mac_address", "TEXT", false, 0));
        _columnsDevices.put("status_lights_enabled", new TableInfo.Column("status_lights_enabled", "INTEGER", true, 0));
        _columnsDevices.put("standby_timeout_seconds", new TableInfo.Column("standby_timeout_seconds", "INTEGER", true, 0));
        _columnsDevices.put("standby_timeout_enabled", new TableInfo.Column("standby_timeout_enabled", "INTEGER", true, 0));
        _columnsDevices.put("charging_timeout_seconds", new TableInfo.Column("charging_timeout_seconds", "INTEGER", true, 0));
        _columnsDevices.put("charging_timeout_enabled", new TableInfo.Column("charging_timeout_enabled", "INTEGER", true, 0));
        _columnsDevices.put("charged_timeout_seconds", new TableInfo.Column("charged_timeout_seconds", "INTEGER", true, 0));
        _columnsDevices.put("charged_timeout_enabled", new TableInfo.Column("charged_timeout_enabled", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevices = new HashSet<TableInfo.Index>(1);
        // The unique flag true must match the CREATE UNIQUE INDEX in both createAllTables and
        // MIGRATION_6_8.
        _indicesDevices.add(new TableInfo.Index("index_devices_mac_address", true, Arrays.asList("mac_address")));
        final TableInfo _infoDevices = new TableInfo("devices", _columnsDevices, _foreignKeysDevices, _indicesDevices);
        final TableInfo _existingDevices = TableInfo.read(_db, "devices");
        // TableInfo.equals compares the columns, foreign keys and indices gathered above.
        if (! _infoDevices.equals(_existingDevices)) {
          throw new IllegalStateException("Migration didn't properly handle devices(com.daltanor.chromaconfigurator.db.models.Device).\n"
                  + " Expected:\n" + _infoDevices + "\n"
                  + " Found:\n" + _existingDevices);
        }
        final HashMap<String, TableInfo.Column> _columnsEffects = new HashMap<String, TableInfo.Column>(12);
        _columnsEffects.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEffects.put("device_id", new TableInfo.Column("device_id", "INTEGER", true, 0));
        _columnsEffects.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
        _columnsEffects.put("scope", new TableInfo.Column("scope", "INTEGER", true, 0));
        _columnsEffects.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0));
        _columnsEffects.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0));
        _columnsEffects.put("effect", new TableInfo.Column("effect", "INTEGER", true, 0));
        _columnsEffects.put("primary_color", new TableInfo.Column("primary_color", "INTEGER", true, 0));
        _columnsEffects.put("secondary_color", new TableInfo.Column("secondary_color", "INTEGER", true, 0));
        _columnsEffects.put("secondary_color_muted", new TableInfo.Column("secondary_color_muted", "INTEGER", true, 0));
        _columnsEffects.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0));
        _columnsEffects.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEffects = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. MIGRATION_6_8 declares no ON UPDATE clause,
        // and SQLite reads that as NO ACTION, so the migrated table still matches.
        _foreignKeysEffects.add(new TableInfo.ForeignKey("devices", "CASCADE", "NO ACTION",Arrays.asList("device_id"), Arrays.asList("device_id")));
        final HashSet<TableInfo.Index> _indicesEffects = new HashSet<TableInfo.Index>(1);
        _indicesEffects.add(new TableInfo.Index("index_effects_device_id", false, Arrays.asList("device_id")));
        final TableInfo _infoEffects = new TableInfo("effects", _columnsEffects, _foreignKeysEffects, _indicesEffects);
        final TableInfo _existingEffects = TableInfo.read(_db, "effects");
        if (! _infoEffects.equals(_existingEffects)) {
          throw new IllegalStateException("Migration didn't properly handle effects(com.daltanor.chromaconfigurator.db.models.Effect).\n"
                  + " Expected:\n" + _infoEffects + "\n"
                  + " Found:\n" + _existingEffects);
        }
      }
    }, "12542f8ea961866eaea6b660571a7849", "6de822444484d4ac2d1ed238bcca113d");
    // The file name comes from the builder's configuration; ChromaRepository.init passes
    // chroma_db.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // A write to either named table notifies every query that reads it. This is how the
    // observeAll, observeById and observeEffectsFor Flowables re-emit.
    return new InvalidationTracker(this, "devices","effects");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // This defers foreign key checks to commit, so deleting devices before effects does not fail
      // on rows that are still linked.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `devices`");
      _db.execSQL("DELETE FROM `effects`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint flushes the deletes to the main file. VACUUM cannot run inside a
      // transaction, so it is skipped when an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: after the first call, the volatile read returns without locking.
   * Inside the lock the null check runs again, so two threads racing still share a single DAO.
   */
  @Override
  public DeviceDao getDeviceDao() {
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          deviceDao = new RoomDeviceDao(this);
        }
        return deviceDao;
      }
    }
  }

  @Override
  public EffectDao getEffectDao() {
    if (effectDao != null) {
      return effectDao;
    } else {
      synchronized(this) {
        if(effectDao == null) {
          effectDao = new RoomEffectDao(this);
        }
        return effectDao;
      }
    }
  }
}
