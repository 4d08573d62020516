package com.lanretra.elacsubs.data.local.device;

import android.bluetooth.BluetoothDevice;

/**
 * Each call reports through its own listener: update reports success, and save reports once the
 * device and its bands are written.
 */
public interface DeviceCallbacks {

  void updateDevice(Device device, OnSuccess onSuccess);

  void connectDevice(BluetoothDevice device, OnResult onResult);

  void saveDevice(Device device, OnSaved onSaved);

  interface OnResult {
    void onResult(Device device);
    void onDone();
  }
  interface OnSaved {
    void onSaved();
  }
  interface OnSuccess {
    void onSuccess();
  }
}
