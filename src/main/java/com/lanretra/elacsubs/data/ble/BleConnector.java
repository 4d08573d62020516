/*
 * Declares what the app asks of the subwoofer link: connect, disconnect, queue a packet and drop a
 * device. It also declares what comes back to the per-device ConnectionListener given to connect:
 * the steps of the connection and each incoming packet.
 */
package com.lanretra.elacsubs.data.ble;

import android.bluetooth.BluetoothDevice;

/**
 * The link to the subwoofers. Every ConnectionListener call arrives on the main thread.
 */
public interface BleConnector {

    void connect(BluetoothDevice device, ConnectionListener connectionListener);

    void disconnect(BluetoothDevice device);

    void sendPacket(BluetoothDevice device, DeviceMessage message);

    void removeDevice(BluetoothDevice device);

    interface ConnectionListener {

        void onConnecting(BluetoothDevice device);

        void onConnected(DeviceService service);

        void onReady(BluetoothDevice device);

        void onDisconnecting(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);

        /**
         * seq counts the notifications of one link from 1; 0 marks a message that never left the
         * phone (the demo device).
         */
        void onPacket(BluetoothDevice device, DeviceMessage message, int seq);
    }
}
