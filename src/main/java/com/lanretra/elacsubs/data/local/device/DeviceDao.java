package com.lanretra.elacsubs.data.local.device;

/**
 * Returns null when no row matches.
 */
public interface DeviceDao {

  /**
   * Inserts the device, ignoring it on conflict
   */
  long insert(Device device);


  /**
   * Returns the rows changed; 0 when no row has the device's uid.
   */
  int update(Device device);

  Device findByMacAddress(String macAddress);

}
