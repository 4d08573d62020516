package com.lanretra.elacsubs.data.local;

import android.arch.b.b.b.a_2;
import android.arch.b.b.h;

import com.lanretra.elacsubs.data.local.device.DeviceDao;
import com.lanretra.elacsubs.data.local.device.DeviceDaoImpl;
import com.lanretra.elacsubs.data.local.filter.FilterDao;
import com.lanretra.elacsubs.data.local.filter.FilterDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class Database_Impl extends Database {
  private volatile DeviceDao deviceDao;

  private volatile FilterDao filterDao;

  @Override
  protected android.arch.b.a.c b(android.arch.b.b.a_2 configuration) {
    h _openHelper = new h(configuration, new h.a_2(18) {
      @Override
      public void b(android.arch.b.a.b _db) {
        _db.c("CREATE TABLE IF NOT EXISTS `DeviceData` (`uid` TEXT NOT NULL, `name` TEXT, `mac_address` TEXT, `master_volume` INTEGER NOT NULL, `input` INTEGER NOT NULL, `delay` INTEGER NOT NULL, `power_mode` INTEGER NOT NULL, `power_threshold` INTEGER NOT NULL, `led_brightness` INTEGER NOT NULL, `firmware_version` TEXT, `hardware_version` TEXT, `manufacturer_name` TEXT, `model_name` TEXT, `ip_address` TEXT, `preset` INTEGER NOT NULL, `autoeq_enabled` INTEGER NOT NULL, `autoeq_calibrated` INTEGER NOT NULL, `advanced_control` INTEGER NOT NULL, `is_demo_device` INTEGER NOT NULL, `is_led_off` INTEGER NOT NULL, `model_uuid` TEXT, PRIMARY KEY(`uid`))");
        // Unique index: no two devices may share a MAC address, so a lookup by address finds at
        // most one row, though SQLite still allows several rows with a null address.
        _db.c("CREATE UNIQUE INDEX `index_DeviceData_mac_address` ON `DeviceData` (`mac_address`)");
        _db.c("CREATE TABLE IF NOT EXISTS `Filter` (`uid` TEXT NOT NULL, `deviceId` TEXT, `index` INTEGER NOT NULL, `type` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `quality` REAL NOT NULL, `gain` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`deviceId`) REFERENCES `DeviceData`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here is the same string passed as the last argument at the end of this
        // helper; change both together.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e1bf7dc8cb9cae12b3871c3319c346fd\")");
      }

      @Override
      public void a(android.arch.b.a.b _db) {
        // Drops both tables, so every stored device and filter is lost.
        _db.c("DROP TABLE IF EXISTS `DeviceData`");
        _db.c("DROP TABLE IF EXISTS `Filter`");
      }

      @Override
      protected void d(android.arch.b.a.b _db) {
        // Each b_3 entry gets a(_db) in list order; a null list is skipped.
        if (Database_Impl.this.b_3 != null) {
          int _size = Database_Impl.this.b_3.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.b_3.get(_i).a(_db);
          }
        }
      }

      @Override
      public void c(android.arch.b.a.b _db) {
        // Order: field set, foreign keys enabled, then a(_db), then each b_3 entry's b(_db).
        Database_Impl.this.a = _db;
        _db.c("PRAGMA foreign_keys = ON");
        Database_Impl.this.a(_db);
        if (Database_Impl.this.b_3 != null) {
          int _size = Database_Impl.this.b_3.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.b_3.get(_i).b(_db);
          }
        }
      }

      // Builds the expected shape of each table and compares it with what the opened database
      // holds; any difference in columns, types, nullability, key, index or foreign key throws.
      @Override
      protected void e(android.arch.b.a.b _db) {
        // Capacity 21 equals the DeviceData column count; Filter below uses 7.
        final HashMap<String, a_2.a_3> _columnsDeviceData = new HashMap<String, a_2.a_3>(21);
        // The last argument is 1 only for uid, matching PRIMARY KEY(`uid`); every other column
        // passes 0.
        _columnsDeviceData.put("uid", new a_2.a_3("uid", "TEXT", true, 1));
        _columnsDeviceData.put("name", new a_2.a_3("name", "TEXT", false, 0));
        _columnsDeviceData.put("mac_address", new a_2.a_3("mac_address", "TEXT", false, 0));
        _columnsDeviceData.put("master_volume", new a_2.a_3("master_volume", "INTEGER", true, 0));
        _columnsDeviceData.put("input", new a_2.a_3("input", "INTEGER", true, 0));
        _columnsDeviceData.put("delay", new a_2.a_3("delay", "INTEGER", true, 0));
        _columnsDeviceData.put("power_mode", new a_2.a_3("power_mode", "INTEGER", true, 0));
        _columnsDeviceData.put("power_threshold", new a_2.a_3("power_threshold", "INTEGER", true, 0));
        _columnsDeviceData.put("led_brightness", new a_2.a_3("led_brightness", "INTEGER", true, 0));
        _columnsDeviceData.put("firmware_version", new a_2.a_3("firmware_version", "TEXT", false, 0));
        _columnsDeviceData.put("hardware_version", new a_2.a_3("hardware_version", "TEXT", false, 0));
        _columnsDeviceData.put("manufacturer_name", new a_2.a_3("manufacturer_name", "TEXT", false, 0));
        _columnsDeviceData.put("model_name", new a_2.a_3("model_name", "TEXT", false, 0));
        _columnsDeviceData.put("ip_address", new a_2.a_3("ip_address", "TEXT", false, 0));
        _columnsDeviceData.put("preset", new a_2.a_3("preset", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_enabled", new a_2.a_3("autoeq_enabled", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_calibrated", new a_2.a_3("autoeq_calibrated", "INTEGER", true, 0));
        _columnsDeviceData.put("advanced_control", new a_2.a_3("advanced_control", "INTEGER", true, 0));
        _columnsDeviceData.put("is_demo_device", new a_2.a_3("is_demo_device", "INTEGER", true, 0));
        _columnsDeviceData.put("is_led_off", new a_2.a_3("is_led_off", "INTEGER", true, 0));
        _columnsDeviceData.put("model_uuid", new a_2.a_3("model_uuid", "TEXT", false, 0));
        final HashSet<a_2.b> _foreignKeysDeviceData = new HashSet<a_2.b>(0);
        final HashSet<a_2.d> _indicesDeviceData = new HashSet<a_2.d>(1);
        _indicesDeviceData.add(new a_2.d("index_DeviceData_mac_address", true, Arrays.asList("mac_address")));
        final a_2 _infoDeviceData = new a_2("DeviceData", _columnsDeviceData, _foreignKeysDeviceData, _indicesDeviceData);
        final a_2 _existingDeviceData = a_2.a(_db, "DeviceData");
        if (! _infoDeviceData.equals(_existingDeviceData)) {
          throw new IllegalStateException("Migration didn't properly handle DeviceData(com.lanretra.elacsubs.data.local.devicedata.DeviceData).\n"
                  + " Expected:\n" + _infoDeviceData + "\n"
                  + " Found:\n" + _existingDeviceData);
        }
        final HashMap<String, a_2.a_3> _columnsFilter = new HashMap<String, a_2.a_3>(7);
        _columnsFilter.put("uid", new a_2.a_3("uid", "TEXT", true, 1));
        _columnsFilter.put("deviceId", new a_2.a_3("deviceId", "TEXT", false, 0));
        _columnsFilter.put("index", new a_2.a_3("index", "INTEGER", true, 0));
        _columnsFilter.put("type", new a_2.a_3("type", "INTEGER", true, 0));
        _columnsFilter.put("frequency", new a_2.a_3("frequency", "INTEGER", true, 0));
        _columnsFilter.put("quality", new a_2.a_3("quality", "REAL", true, 0));
        _columnsFilter.put("gain", new a_2.a_3("gain", "REAL", true, 0));
        final HashSet<a_2.b> _foreignKeysFilter = new HashSet<a_2.b>(1);
        // Mirrors the FOREIGN KEY clause of the CREATE statement: delete action CASCADE, update
        // action NO ACTION, deviceId pointing at uid.
        _foreignKeysFilter.add(new a_2.b("DeviceData", "CASCADE", "NO ACTION", Arrays.asList("deviceId"), Arrays.asList("uid")));
        final HashSet<a_2.d> _indicesFilter = new HashSet<a_2.d>(0);
        final a_2 _infoFilter = new a_2("Filter", _columnsFilter, _foreignKeysFilter, _indicesFilter);
        final a_2 _existingFilter = a_2.a(_db, "Filter");
        if (! _infoFilter.equals(_existingFilter)) {
          throw new IllegalStateException("Migration didn't properly handle Filter(com.lanretra.elacsubs.data.local.filter.Filter).\n"
                  + " Expected:\n" + _infoFilter + "\n"
                  + " Found:\n" + _existingFilter);
        }
      }
    }, "e1bf7dc8cb9cae12b3871c3319c346fd");
    final android.arch.b.a.c.b _sqliteConfig = android.arch.b.a.c.b.a(configuration.b).a(configuration.c).a(_openHelper).a();
    final android.arch.b.a.c _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.d c() {
    return new android.arch.b.b.d(this, "DeviceData","Filter");
  }

  @Override
  public DeviceDao deviceDao() {
    // Double-checked creation: the volatile field lets the unlocked read see a fully built DAO,
    // and the locked recheck builds it at most once.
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
