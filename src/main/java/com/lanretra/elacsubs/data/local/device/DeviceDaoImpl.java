/*
 * Maps Device objects to the DeviceData table through Room's statement adapters. The constructor
 * builds each adapter once, pairing an SQL string with a bind method that fills the ? placeholders
 * from Device getters. insert and update each run their adapter inside their own transaction, and
 * findByMacAddress reads one row back into a new Device. Only the scalar settings are written and
 * read here. The Filter bands and the visible flag are not, so a loaded device carries the
 * constructor's default bands.
 */
package com.lanretra.elacsubs.data.local.device;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

@SuppressWarnings("unchecked")
public class DeviceDaoImpl implements DeviceDao {
  /**
   * Shared database handle that every adapter below and every DAO method uses for statements,
   * transactions and queries.
   */
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfDevice;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDevice;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfDevice;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DeviceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR IGNORE means that if the new row would break a constraint of the table, SQLite
    // skips it and leaves the stored row as it was.
    this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `DeviceData`(`uid`,`name`,`mac_address`,`master_volume`,`input`,`delay`,`power_mode`,`power_threshold`,`led_brightness`,`firmware_version`,`hardware_version`,`manufacturer_name`,`model_name`,`ip_address`,`preset`,`autoeq_enabled`,`autoeq_calibrated`,`advanced_control`,`is_demo_device`,`is_led_off`,`model_uuid`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        // Parameter positions follow the column list in createQuery: 1 is uid, 2 is name, 3 is
        // mac_address, and so on up to 21 for model_uuid. Adding a column means changing both the
        // list and the index of every column after it. Null strings go in as SQL NULL.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMacAddress());
        }
        // Integer settings are widened to long with no range check, so any int value, negative
        // ones included, is stored as is.
        stmt.bindLong(4, value.getMasterVolume());
        stmt.bindLong(5, value.getInput());
        stmt.bindLong(6, value.getDelay());
        stmt.bindLong(7, value.getPowerMode());
        stmt.bindLong(8, value.getPowerThreshold());
        stmt.bindLong(9, value.getLedBrightness());
        if (value.getFirmwareVersion() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFirmwareVersion());
        }
        if (value.getHardwareVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getHardwareVersion());
        }
        if (value.getManufacturerName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getManufacturerName());
        }
        if (value.getModelName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getModelName());
        }
        if (value.getIpAddress() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getIpAddress());
        }
        stmt.bindLong(15, value.getPreset());
        // Booleans are stored as 1 or 0, and findByMacAddress turns any non-zero value back into
        // true.
        final int _tmp;
        _tmp = value.isAutoEqEnabled() ? 1 : 0;
        stmt.bindLong(16, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAutoEqCalibrated() ? 1 : 0;
        stmt.bindLong(17, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isAdvancedControl() ? 1 : 0;
        stmt.bindLong(18, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isDemoDevice() ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        // Unlike the four boolean fields, ledOff is bound as its int value, so a value such as -1
        // round-trips unchanged.
        stmt.bindLong(20, value.getLedOff());
        if (value.getModelUuid() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getModelUuid());
        }
      }
    };
    this.__deletionAdapterOfDevice = new EntityDeletionOrUpdateAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DeviceData` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    // UPDATE OR ABORT sets every column, uid included, on the row whose uid matches. If a
    // constraint fails, SQLite aborts the statement and the call ends in an exception, leaving the
    // row as it was.
    this.__updateAdapterOfDevice = new EntityDeletionOrUpdateAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `DeviceData` SET `uid` = ?,`name` = ?,`mac_address` = ?,`master_volume` = ?,`input` = ?,`delay` = ?,`power_mode` = ?,`power_threshold` = ?,`led_brightness` = ?,`firmware_version` = ?,`hardware_version` = ?,`manufacturer_name` = ?,`model_name` = ?,`ip_address` = ?,`preset` = ?,`autoeq_enabled` = ?,`autoeq_calibrated` = ?,`advanced_control` = ?,`is_demo_device` = ?,`is_led_off` = ?,`model_uuid` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMacAddress());
        }
        stmt.bindLong(4, value.getMasterVolume());
        stmt.bindLong(5, value.getInput());
        stmt.bindLong(6, value.getDelay());
        stmt.bindLong(7, value.getPowerMode());
        stmt.bindLong(8, value.getPowerThreshold());
        stmt.bindLong(9, value.getLedBrightness());
        if (value.getFirmwareVersion() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFirmwareVersion());
        }
        if (value.getHardwareVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getHardwareVersion());
        }
        if (value.getManufacturerName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getManufacturerName());
        }
        if (value.getModelName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getModelName());
        }
        if (value.getIpAddress() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getIpAddress());
        }
        stmt.bindLong(15, value.getPreset());
        final int _tmp;
        _tmp = value.isAutoEqEnabled() ? 1 : 0;
        stmt.bindLong(16, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAutoEqCalibrated() ? 1 : 0;
        stmt.bindLong(17, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isAdvancedControl() ? 1 : 0;
        stmt.bindLong(18, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isDemoDevice() ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        stmt.bindLong(20, value.getLedOff());
        if (value.getModelUuid() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getModelUuid());
        }
        // Parameter 22 feeds the WHERE clause. It repeats the uid from parameter 1, so SET uid = ?
        // writes back the same key and never moves the row.
        if (value.getUid() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getUid());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DeviceData";
        return _query;
      }
    };
  }

  @Override
  public long insert(Device device) {
    // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in the
    // finally block rolls the work back. On success, the id is computed first, then endTransaction
    // commits, and only then does the method return.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfDevice.insertAndReturnId(device);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Device device) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows the UPDATE changed. A result of 0 means no row has this
      // uid, and nothing is inserted in that case.
      _total +=__updateAdapterOfDevice.handle( device);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Device findByMacAddress(String macAddress) {
    // Uses SELECT *, and the column positions are looked up by name below, so the table's column
    // order does not matter. getColumnIndexOrThrow throws if a column is missing.
    final String _sql = "SELECT * FROM DeviceData WHERE mac_address = ?";
    // acquire takes a pooled query object sized for one argument, and the release in the finally
    // block returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null MAC binds SQL NULL. Since mac_address = NULL is never true in SQL, a null argument
    // always yields a null result.
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("mac_address");
      final int _cursorIndexOfMasterVolume = _cursor.getColumnIndexOrThrow("master_volume");
      final int _cursorIndexOfInput = _cursor.getColumnIndexOrThrow("input");
      final int _cursorIndexOfDelay = _cursor.getColumnIndexOrThrow("delay");
      final int _cursorIndexOfPowerMode = _cursor.getColumnIndexOrThrow("power_mode");
      final int _cursorIndexOfPowerThreshold = _cursor.getColumnIndexOrThrow("power_threshold");
      final int _cursorIndexOfLedBrightness = _cursor.getColumnIndexOrThrow("led_brightness");
      final int _cursorIndexOfFirmwareVersion = _cursor.getColumnIndexOrThrow("firmware_version");
      final int _cursorIndexOfHardwareVersion = _cursor.getColumnIndexOrThrow("hardware_version");
      final int _cursorIndexOfManufacturerName = _cursor.getColumnIndexOrThrow("manufacturer_name");
      final int _cursorIndexOfModelName = _cursor.getColumnIndexOrThrow("model_name");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("ip_address");
      final int _cursorIndexOfPreset = _cursor.getColumnIndexOrThrow("preset");
      final int _cursorIndexOfAutoEqEnabled = _cursor.getColumnIndexOrThrow("autoeq_enabled");
      final int _cursorIndexOfAutoEqCalibrated = _cursor.getColumnIndexOrThrow("autoeq_calibrated");
      final int _cursorIndexOfAdvancedControl = _cursor.getColumnIndexOrThrow("advanced_control");
      final int _cursorIndexOfDemoDevice = _cursor.getColumnIndexOrThrow("is_demo_device");
      final int _cursorIndexOfLedOff = _cursor.getColumnIndexOrThrow("is_led_off");
      final int _cursorIndexOfModelUuid = _cursor.getColumnIndexOrThrow("model_uuid");
      final Device _result;
      // Only the first row is read; if no row matches, the result is null. If several rows share a
      // MAC address, this query does not fix which one comes first, and the rest are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        final String _tmpModelUuid;
        _tmpModelUuid = _cursor.getString(_cursorIndexOfModelUuid);
        // The four-argument constructor keeps the stored uid and key strings, and it also sets
        // defaults, including fresh default bands. The setters that follow replace each default
        // scalar with its column value.
        _result = new Device(_tmpName,_tmpMacAddress,_tmpModelUuid,_tmpUid);
        final int _tmpMasterVolume;
        _tmpMasterVolume = _cursor.getInt(_cursorIndexOfMasterVolume);
        _result.setMasterVolume(_tmpMasterVolume);
        final int _tmpInput;
        _tmpInput = _cursor.getInt(_cursorIndexOfInput);
        _result.setInput(_tmpInput);
        final int _tmpDelay;
        _tmpDelay = _cursor.getInt(_cursorIndexOfDelay);
        _result.setDelay(_tmpDelay);
        final int _tmpPowerMode;
        _tmpPowerMode = _cursor.getInt(_cursorIndexOfPowerMode);
        _result.setPowerMode(_tmpPowerMode);
        final int _tmpPowerThreshold;
        _tmpPowerThreshold = _cursor.getInt(_cursorIndexOfPowerThreshold);
        _result.setPowerThreshold(_tmpPowerThreshold);
        final int _tmpLedBrightness;
        _tmpLedBrightness = _cursor.getInt(_cursorIndexOfLedBrightness);
        _result.setLedBrightness(_tmpLedBrightness);
        final String _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
        _result.setFirmwareVersion(_tmpFirmwareVersion);
        final String _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
        _result.setHardwareVersion(_tmpHardwareVersion);
        final String _tmpManufacturerName;
        _tmpManufacturerName = _cursor.getString(_cursorIndexOfManufacturerName);
        _result.setManufacturerName(_tmpManufacturerName);
        final String _tmpModelName;
        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        _result.setModelName(_tmpModelName);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        _result.setIpAddress(_tmpIpAddress);
        final int _tmpPreset;
        _tmpPreset = _cursor.getInt(_cursorIndexOfPreset);
        _result.setPreset(_tmpPreset);
        final boolean _tmpAutoEqEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAutoEqEnabled);
        // Any non-zero stored value reads as true; for example, both 1 and 2 give true.
        _tmpAutoEqEnabled = _tmp != 0;
        _result.setAutoEqEnabled(_tmpAutoEqEnabled);
        final boolean _tmpAutoEqCalibrated;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAutoEqCalibrated);
        _tmpAutoEqCalibrated = _tmp_1 != 0;
        _result.setAutoEqCalibrated(_tmpAutoEqCalibrated);
        final boolean _tmpAdvancedControl;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAdvancedControl);
        _tmpAdvancedControl = _tmp_2 != 0;
        _result.setAdvancedControl(_tmpAdvancedControl);
        final boolean _tmpDemoDevice;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDemoDevice);
        _tmpDemoDevice = _tmp_3 != 0;
        _result.setDemoDevice(_tmpDemoDevice);
        final int _tmpLedOff;
        _tmpLedOff = _cursor.getInt(_cursorIndexOfLedOff);
        _result.setLedOff(_tmpLedOff);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement run even when a column lookup throws, so
      // neither is left open on that path.
      _cursor.close();
      _statement.release();
    }
  }
}
