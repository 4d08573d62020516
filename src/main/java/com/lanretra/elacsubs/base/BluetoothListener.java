package com.lanretra.elacsubs.base;

import android.bluetooth.BluetoothDevice;

import com.lanretra.elacsubs.data.ble.BleConnector;

public interface BluetoothListener extends BleConnector.ConnectionListener {

    void onDeviceFound(BluetoothDevice device);

    /**
     * Scanning can't start: location is off, or its permission is missing or denied.
     */
    void onScanUnavailable();

    void onScanStarted();

    /**
     * Returning false makes BaseActivity ignore the back press.
     */
    boolean canGoBack();
}
