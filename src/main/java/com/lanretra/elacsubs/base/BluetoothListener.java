package com.lanretra.elacsubs.base;

import android.bluetooth.BluetoothDevice;

import com.lanretra.elacsubs.data.ble.BleConnector;

public interface BluetoothListener extends BleConnector.ConnectionListener {

    void onDeviceFound(BluetoothDevice device);

    void stopScan2();

    void onScanStarted();

    /**
     * Returning false makes BaseActivity ignore the back press.
     */
    boolean canGoBack();
}
