/*
 * Pairs a device with the service UUID that onServicesDiscovered matched, so code that receives
 * onConnected learns which entry of serviceUuids the device offered.
 */
package com.lanretra.elacsubs.data.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device and the UUID of the subwoofer service it offers, which also tells its model.
 */
public class DeviceService {
    private final BluetoothDevice device;
    private final String serviceUuid;

    public DeviceService(BluetoothDevice device, String serviceUuid) {
        this.device = device;
        this.serviceUuid = serviceUuid;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }
}
