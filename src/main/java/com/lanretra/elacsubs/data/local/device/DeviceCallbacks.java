package com.lanretra.elacsubs.data.local.device;

import android.bluetooth.BluetoothDevice;

/**
 * Each call reports through its own listener: update reports only success, and removal only
 * failure.
 */
public interface DeviceCallbacks {

  void updateDevice(Device device, OnSuccess onSuccess);

  void connectDevice(BluetoothDevice device, OnResult onResult);

  void removeDevice(Device device, OnFailure onFailure);

  interface OnResult {
    void onResult(Device device);
    void onDone();
  }
  interface OnFailure {
    void onFailure();
  }
  interface OnSuccess {
    void onSuccess();
  }
}
