/*
 * Supplies the concrete Room database. It creates the DeviceData and Filter tables, checks after a
 * migration that both tables match the expected shape, and lazily builds one DAO of each kind.
 * createOpenHelper wraps a RoomOpenHelper delegate in the configured SQLite open-helper factory.
 * That helper then calls createAllTables and onCreate for a fresh file, validateMigration after
 * migrations, and onOpen each time the database opens. The invalidation tracker watches both
 * tables, and clearAllTables empties Filter before DeviceData.
 */
package com.lanretra.elacsubs.data.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.lanretra.elacsubs.data.local.device.DeviceDao;
import com.lanretra.elacsubs.data.local.device.DeviceDaoImpl;
import com.lanretra.elacsubs.data.local.filter.FilterDao;
import com.lanretra.elacsubs.data.local.filter.FilterDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class Database_Impl extends Database {
  /**
   * Cached DAO, declared volatile so that the unlocked null check in deviceDao() sees an instance
   * fully published by another thread.
   */
  private volatile DeviceDao deviceDao;

  private volatile FilterDao filterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper checks the stored file against the version number 18 and the identity hash
    // passed at the end of this call when it creates, upgrades or opens the database.
    final SupportSQLiteOpenHelper.Callback _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(18) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // uid is the TEXT primary key. Every INTEGER column is NOT NULL, so each row needs a value
        // for it, while TEXT columns other than uid accept null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DeviceData` (`uid` TEXT NOT NULL, `name` TEXT, `mac_address` TEXT, `master_volume` INTEGER NOT NULL, `input` INTEGER NOT NULL, `delay` INTEGER NOT NULL, `power_mode` INTEGER NOT NULL, `power_threshold` INTEGER NOT NULL, `led_brightness` INTEGER NOT NULL, `firmware_version` TEXT, `hardware_version` TEXT, `manufacturer_name` TEXT, `model_name` TEXT, `ip_address` TEXT, `preset` INTEGER NOT NULL, `autoeq_enabled` INTEGER NOT NULL, `autoeq_calibrated` INTEGER NOT NULL, `advanced_control` INTEGER NOT NULL, `is_demo_device` INTEGER NOT NULL, `is_led_off` INTEGER NOT NULL, `model_uuid` TEXT, PRIMARY KEY(`uid`))");
        // Unique index, so two rows can never share a non-null mac_address and inserting an
        // existing address conflicts. SQLite still lets several rows hold a NULL address.
        _db.execSQL("CREATE UNIQUE INDEX `index_DeviceData_mac_address` ON `DeviceData` (`mac_address`)");
        // Each filter row points at its device through deviceId. Deleting a DeviceData row also
        // deletes its filters through ON DELETE CASCADE, but only while foreign keys are enabled,
        // which onOpen does. index is quoted because it is an SQL keyword.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Filter` (`uid` TEXT NOT NULL, `deviceId` TEXT, `index` INTEGER NOT NULL, `type` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `quality` REAL NOT NULL, `gain` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`deviceId`) REFERENCES `DeviceData`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Holds the schema identity hash in a single row under a fixed id. INSERT OR REPLACE
        // overwrites that row instead of adding a second one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e1bf7dc8cb9cae12b3871c3319c346fd\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when the destructive fallback rebuilds the schema, before createAllTables. IF
        // EXISTS keeps it from failing when a table is already gone.
        _db.execSQL("DROP TABLE IF EXISTS `DeviceData`");
        _db.execSQL("DROP TABLE IF EXISTS `Filter`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Each mCallbacks entry gets onCreate(_db) in list order; a null list is skipped.
        if (Database_Impl.this.mCallbacks != null) {
          int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Order: field set, foreign keys enabled, then the invalidation tracker, then each
        // mCallbacks entry's onOpen(_db).
        Database_Impl.this.mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The tracker is set up on this connection before any registered callback's onOpen runs.
        Database_Impl.this.internalInitInvalidationTracker(_db);
        if (Database_Impl.this.mCallbacks != null) {
          int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected DeviceData schema, reads the real one with TableInfo.read and
        // compares them. Any difference in a column's type, nullability or primary-key position,
        // or in the index, throws at open time rather than failing later in a query. Column
        // arguments are name, type, not-null flag and primary-key position, so uid at position 1
        // is the only key column.
        final HashMap<String, TableInfo.Column> _columnsDeviceData = new HashMap<String, TableInfo.Column>(21);
        _columnsDeviceData.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsDeviceData.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsDeviceData.put("mac_address", new TableInfo.Column("mac_address", "TEXT", false, 0));
        _columnsDeviceData.put("master_volume", new TableInfo.Column("master_volume", "INTEGER", true, 0));
        _columnsDeviceData.put("input", new TableInfo.Column("input", "INTEGER", true, 0));
        _columnsDeviceData.put("delay", new TableInfo.Column("delay", "INTEGER", true, 0));
        _columnsDeviceData.put("power_mode", new TableInfo.Column("power_mode", "INTEGER", true, 0));
        _columnsDeviceData.put("power_threshold", new TableInfo.Column("power_threshold", "INTEGER", true, 0));
        _columnsDeviceData.put("led_brightness", new TableInfo.Column("led_brightness", "INTEGER", true, 0));
        _columnsDeviceData.put("firmware_version", new TableInfo.Column("firmware_version", "TEXT", false, 0));
        _columnsDeviceData.put("hardware_version", new TableInfo.Column("hardware_version", "TEXT", false, 0));
        _columnsDeviceData.put("manufacturer_name", new TableInfo.Column("manufacturer_name", "TEXT", false, 0));
        _columnsDeviceData.put("model_name", new TableInfo.Column("model_name", "TEXT", false, 0));
        _columnsDeviceData.put("ip_address", new TableInfo.Column("ip_address", "TEXT", false, 0));
        _columnsDeviceData.put("preset", new TableInfo.Column("preset", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_enabled", new TableInfo.Column("autoeq_enabled", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_calibrated", new TableInfo.Column("autoeq_calibrated", "INTEGER", true, 0));
        _columnsDeviceData.put("advanced_control", new TableInfo.Column("advanced_control", "INTEGER", true, 0));
        _columnsDeviceData.put("is_demo_device", new TableInfo.Column("is_demo_device", "INTEGER", true, 0));
        _columnsDeviceData.put("is_led_off", new TableInfo.Column("is_led_off", "INTEGER", true, 0));
        _columnsDeviceData.put("model_uuid", new TableInfo.Column("model_uuid", "TEXT", false, 0));
        // DeviceData has no foreign keys and one unique index, on mac_address alone.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceData = new HashSet<TableInfo.Index>(1);
        _indicesDeviceData.add(new TableInfo.Index("index_DeviceData_mac_address", true, Arrays.asList("mac_address")));
        final TableInfo _infoDeviceData = new TableInfo("DeviceData", _columnsDeviceData, _foreignKeysDeviceData, _indicesDeviceData);
        final TableInfo _existingDeviceData = TableInfo.read(_db, "DeviceData");
        if (! _infoDeviceData.equals(_existingDeviceData)) {
          throw new IllegalStateException("Migration didn't properly handle DeviceData(com.lanretra.elacsubs.data.local.devicedata.DeviceData).\n"
                  + " Expected:\n" + _infoDeviceData + "\n"
                  + " Found:\n" + _existingDeviceData);
        }
        // Runs the same expected-versus-actual check for Filter, which also includes its foreign
        // key.
        final HashMap<String, TableInfo.Column> _columnsFilter = new HashMap<String, TableInfo.Column>(7);
        _columnsFilter.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsFilter.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        _columnsFilter.put("index", new TableInfo.Column("index", "INTEGER", true, 0));
        _columnsFilter.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsFilter.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0));
        _columnsFilter.put("quality", new TableInfo.Column("quality", "REAL", true, 0));
        _columnsFilter.put("gain", new TableInfo.Column("gain", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilter = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the parent table, the on-delete action CASCADE, the on-update action NO
        // ACTION, then the child column deviceId mapped to parent column uid.
        _foreignKeysFilter.add(new TableInfo.ForeignKey("DeviceData", "CASCADE", "NO ACTION", Arrays.asList("deviceId"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesFilter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFilter = new TableInfo("Filter", _columnsFilter, _foreignKeysFilter, _indicesFilter);
        final TableInfo _existingFilter = TableInfo.read(_db, "Filter");
        if (! _infoFilter.equals(_existingFilter)) {
          throw new IllegalStateException("Migration didn't properly handle Filter(com.lanretra.elacsubs.data.local.filter.Filter).\n"
                  + " Expected:\n" + _infoFilter + "\n"
                  + " Found:\n" + _existingFilter);
        }
      }
    }, "e1bf7dc8cb9cae12b3871c3319c346fd");
    // Passes the file name from the configuration and the Room callback to the configured factory.
    // The callback methods above run only when the helper actually opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openHelper).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The table names here must match the created tables, or writes to an unlisted table would not
    // notify observers.
    return new InvalidationTracker(this, "DeviceData","Filter");
  }

  @Override
  public void clearAllTables() {
    // Deletes children before parents: Filter rows go first, so the later DeviceData delete has no
    // referencing rows left to cascade.
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `Filter`");
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `DeviceData`");
  }

  @Override
  public DeviceDao deviceDao() {
    // Double-checked locking. The fast path reads the volatile field without a lock, and the
    // synchronized block rechecks it so that concurrent first calls build only one DeviceDaoImpl.
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          deviceDao = new DeviceDaoImpl(this);
        }
        return deviceDao;
      }
    }
  }

  @Override
  public FilterDao filterDao() {
    // Same lazy, double-checked construction as deviceDao(), guarded by the same monitor.
    if (filterDao != null) {
      return filterDao;
    } else {
      synchronized(this) {
        if(filterDao == null) {
          filterDao = new FilterDaoImpl(this);
        }
        return filterDao;
      }
    }
  }
}
