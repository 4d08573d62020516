/*
 * Keeps one GATT link per subwoofer and takes each link through a fixed order: connect, ask for
 * the larger MTU, discover services, enable notifications, and then send queued packets one write
 * at a time. connect builds a Link for the device. The Link is that device's
 * BluetoothGattCallback, and it also holds the device's packet queue, the characteristic that
 * packets are written to, and a flag for a write in flight. sendPacket adds to that queue, and
 * writeNext starts a write only when no GATT write is outstanding. The work of every callback is
 * posted through onMain, so Link fields change on the main executor. removeDevice closes the GATT
 * handle and forgets the link, and after that connect may build a new one.
 */
package com.lanretra.elacsubs.data.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.lanretra.elacsubs.util.AppExecutors;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Talks to the subwoofers over Bluetooth LE, one GATT link per device address. GATT callbacks may
 * arrive on a binder thread, so each one is handed to the main executor, where all link state is
 * kept and every listener is called.
 */
public class BleConnectionManager implements BleConnector {

    /**
     * The subwoofer service UUIDs, one per model. Scans filter on these, and a connected device's
     * service with one of them is the one used.
     */
    public static String[] serviceUuids = {
            "49535343-fe7d-4ae5-8fa9-9fafd205e455",
            "5f317bff-5772-4385-91a8-a2bc7f5cfd2a",
            "4719bb98-1515-4f2b-a0c1-35b860d52170",
            "57047866-4794-421b-bacf-68a120b4f339",
            "d2846bcd-572b-4d51-9565-447b838d9a04",
            "3fa47244-e871-4adf-8a1f-8b02c438926e"};

    /**
     * The Client Characteristic Configuration descriptor: a device notifies only once it is enabled.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Android's largest ATT MTU. The default of 23 carries 20 bytes a notification, and a band or
     * an Auto EQ reply is longer.
     */
    private static final int MAX_MTU = 517;

    /**
     * The one manager that getInstance hands out. AppTestBase.forget resets it to null between
     * tests.
     */
    private static BleConnectionManager instance;

    /**
     * Passed to connectGatt for every link.
     */
    private final Context context;
    private final AppExecutors appExecutors;
    // BluetoothDevice equality is by address.
    private final Map<BluetoothDevice, Link> links = new HashMap<>();

    private BleConnectionManager(Context context, AppExecutors appExecutors) {
        this.context = context;
        this.appExecutors = appExecutors;
    }

    /**
     * Arguments are used only on the first call.
     */
    public static BleConnectionManager getInstance(Context context, AppExecutors appExecutors) {
        if (instance == null) {
            instance = new BleConnectionManager(context, appExecutors);
        }
        return instance;
    }

    @Override
    public void connect(BluetoothDevice device, ConnectionListener connectionListener) {
        // Every scan result comes here, so a device that already has a link gets no second one.
        if (links.containsKey(device)) {
            return;
        }
        // The link is stored before connecting, so a second scan result for the same device that
        // arrives while the connection is still forming is turned away by the check above.
        Link link = new Link(device, connectionListener);
        links.put(device, link);
        connectionListener.onConnecting(device);
        // autoConnect is false, so this is a direct connection attempt. The Link is the callback,
        // so every GATT event for this device reaches its own queue and flags. writeNext and
        // disconnect use the gatt stored here.
        link.gatt = device.connectGatt(context, false, link);
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        Link link = links.get(device);
        if (link != null) {
            link.listener.onDisconnecting(device);
            // The link stays in the map, so connect keeps ignoring this device until removeDevice.
            // The listener hears onDisconnected later, from onConnectionStateChange.
            link.gatt.disconnect();
        }
    }

    /**
     * Queued behind the link's earlier writes; each write starts when the one before it is done.
     */
    @Override
    public void sendPacket(BluetoothDevice device, DeviceMessage message) {
        Link link = links.get(device);
        if (link != null) {
            // A packet can be queued before any writer is known. It then waits until
            // onServicesDiscovered picks the writable characteristic and calls writeNext. A packet
            // for a device with no link is dropped.
            link.writes.add(message.getBytes());
            link.writeNext();
        }
    }

    @Override
    public void removeDevice(BluetoothDevice device) {
        // The link is removed from the map first, so a later connect builds a fresh Link and GATT
        // handle. Packets still queued in the old link go with it.
        Link link = links.remove(device);
        if (link != null) {
            link.gatt.close();
        }
    }

    private void onMain(Runnable runnable) {
        appExecutors.getMainExecutor().execute(runnable);
    }

    /**
     * One device's GATT callback together with its write state: the queue of packets, the
     * characteristic they go to, and whether a GATT write is outstanding.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothDevice device;
        private final ConnectionListener listener;
        private final Queue<byte[]> writes = new LinkedList<>();
        private BluetoothGatt gatt;
        /**
         * Null until services are discovered. writeNext sends nothing while it is null.
         */
        private BluetoothGattCharacteristic writer;
        /**
         * True from the start of a descriptor or characteristic write until its callback posts
         * writeDone. writeNext waits on it, because GATT takes one operation at a time.
         */
        private boolean writing;
        /**
         * Counts the notifications handed to the listener. It changes only inside runnables run on
         * the main executor.
         */
        private int seq;

        /**
         * A write is done, the descriptor's or a characteristic's, so the next one may start.
         */
        private final Runnable writeDone = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before writeNext. Otherwise writeNext would still see it set
                // and the queue would stall.
                writing = false;
                writeNext();
            }
        };

        Link(BluetoothDevice device, ConnectionListener listener) {
            this.device = device;
            this.listener = listener;
        }

        void writeNext() {
            // All three conditions must hold. Right after onServicesDiscovered, for example,
            // writing is still true from the descriptor write, so queued packets wait for
            // onDescriptorWrite.
            if (!writing && writer != null && !writes.isEmpty()) {
                writing = true;
                // poll takes the packet off the queue before it is written. writeDone runs
                // whatever the callback's status is, so each packet is tried once.
                writer.setValue(writes.poll());
                gatt.writeCharacteristic(writer);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // The MTU request is the first GATT operation after a connection. Service
                    // discovery waits for its answer in onMtuChanged.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.requestMtu(MAX_MTU);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        listener.onDisconnected(device);
                    }
                }
            });
        }

        /**
         * Services are discovered once the larger MTU is agreed, one GATT operation at a time.
         */
        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // This runs whatever the status of the MTU request. The agreed mtu is not
                    // stored.
                    gatt.discoverServices();
                }
            });
        }

        /**
         * Takes the first service whose UUID is a subwoofer's, turns on notifications of its
         * notifying characteristic, at the device through its CCC descriptor too, and writes to
         * its writable one. The writes start once the descriptor is written.
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Only the first matching service is used; the return below skips the others.
                    for (BluetoothGattService service : gatt.getServices()) {
                        String uuid = service.getUuid().toString();
                        // UUID.toString gives lower-case hex, so this match needs the entries of
                        // serviceUuids to be lower case.
                        if (Arrays.asList(serviceUuids).contains(uuid)) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                int properties = characteristic.getProperties();
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    // This turns on local delivery to onCharacteristicChanged; the
                                    // descriptor write below asks the device itself to send
                                    // notifications.
                                    gatt.setCharacteristicNotification(characteristic, true);
                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    // The flag is set before the descriptor write, so the
                                    // writeNext call below holds the queue until onDescriptorWrite
                                    // releases it.
                                    writing = true;
                                    gatt.writeDescriptor(descriptor);
                                }
                                if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                    // If several characteristics of the service are writable, the
                                    // last one in the list is used.
                                    writer = characteristic;
                                }
                            }
                            // onConnected comes before writeNext, so packets the listener queues
                            // while connecting join the same queue and wait for the descriptor
                            // write.
                            listener.onConnected(new DeviceService(device, uuid));
                            writeNext();
                            return;
                        }
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A descriptor write ends the same way a packet write does: it releases the queue.
            onMain(writeDone);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onMain(writeDone);
        }

        /**
         * The value is parsed at once, before a later notification can replace it.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final DeviceMessage message = DeviceMessage.parse(characteristic.getValue());
            onMain(new Runnable() {
                @Override
                public void run() {
                    // seq is incremented on the main executor only, so two notifications of one
                    // link never get the same number.
                    listener.onPacket(device, message, ++seq);
                }
            });
        }
    }
}
