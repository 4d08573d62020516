package com.lanretra.elacsubs.data.local.device;

import android.bluetooth.BluetoothDevice;

/**
 * Each call reports through its own listener: insert reports success, find reports the stored
 * device or that there is none, and save reports once the device and its bands are written.
 */
public interface DeviceCallbacks {

  void insertDevice(Device device, OnSuccess onSuccess);

  void findDevice(BluetoothDevice device, OnResult onResult);

  void saveDevice(Device device, OnSaved onSaved);

  interface OnResult {
    void onResult(Device device);
    void onNotFound();
  }
  interface OnSaved {
    void onSaved();
  }
  interface OnSuccess {
    void onSuccess();
  }
}
