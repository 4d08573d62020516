/*
 * Combines a BLE connection layer and a local device store into one app-wide object that tracks
 * connected devices and a cached settings record for each. The connect path inserts a record,
 * reads it back, caches it on the main thread and queues read requests via initDevice. Each reply
 * packet then goes through handleCommand, which updates the cached record, persists it and
 * forwards the packet to the listener. Outgoing messages for a demo-flagged device skip the radio
 * and loop straight back into handleCommand. connectedDevice, previousDevice and demoDevice decide
 * which cached record getActiveState returns.
 */
package com.lanretra.elacsubs.data;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanretra.elacsubs.data.ble.BleConnectionManager;
import com.lanretra.elacsubs.data.ble.BleConnector;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;
import com.lanretra.elacsubs.data.local.Database;
import com.lanretra.elacsubs.data.local.DeviceRepositoryImpl;
import com.lanretra.elacsubs.data.local.device.Device;
import com.lanretra.elacsubs.data.local.device.DeviceCallbacks;
import com.lanretra.elacsubs.data.local.filter.Filter;
import com.lanretra.elacsubs.util.AppExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both BleConnector and DeviceCallbacks so callers use one object: connection calls go
 * to remote, storage calls go to local, and the in-memory lists sit in between.
 */
public class DeviceRepository implements BleConnector, DeviceCallbacks{
    private final BleConnector remote;
    private final DeviceCallbacks local;
    /**
     * The one outbound listener; disconnect, packet and connected events all report here rather
     * than to the listener passed to connect, so a later setListener redirects events for
     * connections already open.
     */
    private BleConnector.ConnectionListener listener;

    private Handler handler;

    /**
     * registerDevice compares addresses against this; a match flags the Device as demo, which
     * keeps it out of devices and makes sendPacket loop messages back locally.
     */
    public static String demoAddress = "AA:BB:CC:DD:EE:FF";

    /**
     * connectedDevice is the target of sendToConnected and every setter below; after a disconnect
     * it moves to previousDevice, and loadDeviceState moves a device with the same address back.
     */
    private BluetoothDevice connectedDevice, previousDevice;
    /**
     * Last fallback for getActiveState when neither the connected nor the previous device has a
     * cached state.
     */
    private BluetoothDevice demoDevice;

    /**
     * Non-demo devices whose state has loaded; getDevices returns this live list, so callers see
     * later additions and removals.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Cached Device per BluetoothDevice; entries are added in loadDeviceState and are not removed
     * on disconnect, which lets getActiveState serve previousDevice.
     */
    private Map<BluetoothDevice, Device> states = new HashMap<>();

    private static DeviceRepository instance;

    private DeviceRepository(BleConnector remote, DeviceCallbacks local) {
        this.remote = remote;
        this.local = local;
        // A Handler created without a looper binds to the constructing thread's looper.
        // scheduleDisconnectAll and cancelPending use this handler.
        handler = new Handler();
    }



    /**
     * Uses the application context so the singleton holds no Activity; the Context on later calls
     * is ignored, and the constructor's Handler binds to the thread of the first call.
     */
    public static DeviceRepository getInstance(Context context) {
        if (instance == null) {
            Database db = Database.getDatabase(context.getApplicationContext());
            instance = new DeviceRepository(BleConnectionManager.getInstance(context.getApplicationContext(), AppExecutors.getInstance()),
                    DeviceRepositoryImpl.getInstance(db.deviceDao(), db.filterDao(), AppExecutors.getInstance()));
        }
        return instance;
    }

    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    public Map<BluetoothDevice, Device> getStates() {
        return states;
    }

    /**
     * Scans only devices, so a device whose state hasn't loaded, or a demo device not added
     * through addDevice, gives null.
     */
    public BluetoothDevice findDeviceByAddress(String address) {
        for (BluetoothDevice d : getDevices()) {
            if (d.getAddress().equals(address))
                return d;
        }
        return null;
    }

    public void disconnectAll() {
        // onDisconnected posts each removal to the main looper, so removals don't run inside this
        // loop when it runs on the main thread.
        for (BluetoothDevice d : getDevices()) {
            remote.disconnect(d);
        }
    }

    @Override
    public void saveDevice(Device device, OnSaved onSaved) {

    }

    @Override
    public void insertDevice(Device device, OnSuccess onSuccess) {
        local.insertDevice(device, onSuccess);
    }

    @Override
    public void findDevice(BluetoothDevice device, OnResult onResult) {
        local.findDevice(device, onResult);
    }

    @Override
    public void removeDevice(BluetoothDevice device) {

    }

    @Override
    public void connect(BluetoothDevice device, ConnectionListener connectionListener) {
        // Fails before the listener is stored, since every callback below dereferences it.
        java.util.Objects.requireNonNull(connectionListener);
        this.listener = connectionListener;
        remote.connect(device, new ConnectionListener() {
            @Override
            public void onConnected(DeviceService deviceService) {
                // The cached state becomes whatever findDevice returns after the insert, not this
                // freshly built object.
                Device device = new Device(deviceService.getDevice().getName(), deviceService.getDevice().getAddress(), deviceService.getServiceUuid());
                loadDeviceState(device, deviceService.getDevice(), connectionListener);
            }

            @Override
            public void onConnecting(BluetoothDevice device) {
                connectionListener.onConnecting(device);
            }

            @Override
            public void onDisconnected(final BluetoothDevice device) {
                // Posted so devices and connectedDevice change on the main thread, the same thread
                // as loadDeviceState's updates.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is told first, so during its callback getConnectedDevice
                        // still returns the disconnecting device.
                        listener.onDisconnected(device);
                        devices.remove(device);
                        // Matched by address, since the callback may carry a different
                        // BluetoothDevice object. A disconnected connected device becomes
                        // previousDevice, so getActiveState can still return its state until it
                        // reconnects.
                        if (device.equals(connectedDevice)) {
                            previousDevice = connectedDevice;
                            connectedDevice = null;
                        }
                        remote.removeDevice(device);
                    }
                });
            }

            @Override
            public void onDisconnecting(BluetoothDevice device) {
                listener.onDisconnecting(device);
            }

            @Override
            public void onReady(final BluetoothDevice device) {

            }

            @Override
            public void onPacket(BluetoothDevice device, DeviceMessage deviceMessage, int seq) {
                // seq passes through unchanged; handleCommand forwards only packets with a nonzero
                // seq.
                handleCommand(device, deviceMessage, seq, connectionListener);
            }
        });
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        remote.disconnect(device);
    }

    /**
     * Setters in this class pass 1 as the second argument, while initDevice's read requests pass
     * 0.
     */
    public void setValue(final BluetoothDevice device, String command, int value) {
        sendPacket(device, new DeviceMessage(command, 1, value));
    }

    /**
     * Targets connectedDevice, so it reaches only a device set through setConnectedDevice or
     * restored in loadDeviceState.
     */
    public void sendToConnected(DeviceMessage deviceMessage) {
        sendPacket(connectedDevice, deviceMessage);
    }

    @Override
    public void sendPacket(BluetoothDevice device, final DeviceMessage message) {
        // Demo devices get no radio traffic: the message is fed to handleCommand with seq 0, so
        // the cached state updates and saves but the listener isn't called.
        if (states.get(device) != null && states.get(device).isDemoDevice()) {
            handleCommand(device, message, 0, null);
        } else {
            remote.sendPacket(device, message);
        }
    }

    /**
     * Announces a device already present in states, such as a demo device that loadDeviceState
     * kept out of devices; states must hold the device, since its model UUID is read.
     */
    public void addDevice(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
            listener.onConnected(new DeviceService(device, states.get(device).getModelUuid()));
        }
    }

    /**
     * Same path as connect's onConnected but with no radio link; an address equal to demoAddress
     * renames the record and flags it as demo.
     */
    public void registerDevice(DeviceService deviceService, ConnectionListener connectionListener) {
        Device device = new Device(deviceService.getDevice().getName(), deviceService.getDevice().getAddress(), deviceService.getServiceUuid());
        if (deviceService.getDevice().getAddress().equals(demoAddress)) {
            demoDevice = deviceService.getDevice();
            device.setName("Demo Subwoofer");
            device.setDemoDevice(true);
        }
        loadDeviceState(device, deviceService.getDevice(), connectionListener);
    }

    /**
     * Queues read requests only; the values arrive later as packets that handleCommand writes into
     * the cached Device.
     */
    public void initDevice(BluetoothDevice device) {
        sendPacket(device, new DeviceMessage("0040", 0)); //MASTER VOLUME
        sendPacket(device, new DeviceMessage("004A", 0));
        requestBand(device, 0, 4);
        requestBand(device, 1, 7);
        requestBand(device, 8, 9);
        requestBand(device, 9, 9);
        requestBand(device, 10, 9);
        requestBand(device, 11, 9);
        requestBand(device, 12, 9);
        requestBand(device, 13, 9);
        requestBand(device, 14, 9);
        requestBand(device, 15, 9);
        sendPacket(device, new DeviceMessage("004B", 0));
        sendPacket(device, new DeviceMessage("0022", 0));
        sendPacket(device, new DeviceMessage("0023", 0));
        sendPacket(device, new DeviceMessage("0172", 0));
        sendPacket(device, new DeviceMessage("0170", 0));
        sendPacket(device, new DeviceMessage("0024", 0));
        sendPacket(device, new DeviceMessage("0001", 0));
        sendPacket(device, new DeviceMessage("0002", 0));
        sendPacket(device, new DeviceMessage("0004", 0));
        sendPacket(device, new DeviceMessage("0005", 0));
        sendPacket(device, new DeviceMessage("01D0", 0));
    }

    /**
     * Three asynchronous hops: insert, reread, then post to the main looper, where the devices
     * list and the cached state are changed.
     */
    public void loadDeviceState(final Device device, final BluetoothDevice bluetoothDevice, final ConnectionListener connectionListener) {
        insertDevice(device, new OnSuccess() {
            @Override
            public void onSuccess() {
                local.findDevice(bluetoothDevice, new OnResult() {
                    @Override
                    public void onResult(final Device device) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips a device already listed, so a repeated connection callback
                                // doesn't reannounce or reinitialize it.
                                if (!devices.contains(bluetoothDevice)) {

                                    states.put(bluetoothDevice, device);

                                    if (getPreviousDevice() != null) {
                                        // A device reconnecting with previousDevice's address
                                        // becomes connectedDevice again, and previousDevice is
                                        // cleared.
                                        if (bluetoothDevice.getAddress().equals(getPreviousDevice().getAddress())) {
                                            setConnectedDevice(bluetoothDevice);
                                            previousDevice = null;
                                        }
                                    }
                                    // Demo devices get a cached state but are not listed,
                                    // announced or sent read requests.
                                    if (!device.isDemoDevice()) {
                                        devices.add(bluetoothDevice);
                                        listener.onConnected(new DeviceService(bluetoothDevice, device.getModelUuid()));
                                        initDevice(bluetoothDevice);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onNotFound() {
                        Log.d("Repository", "DEVICE DOESN'T EXIST");
                    }
                });
            }
        });
    }

    /**
     * Maps each known reply code to one field of the cached Device; unknown codes change nothing
     * but still reach the save below.
     */
    public void handleCommand(final BluetoothDevice device, final DeviceMessage message, final int seq, final ConnectionListener connectionListener) {
        switch (message.getCommand()) {
            case "0040":
                Log.d("Repository", "MASTER VOLUME IS: "+(int)message.getValue());
                states.get(device).setMasterVolume(message.getValue());
                break;
            case "0001":
                states.get(device).setFirmwareVersion(message.getStringValue());
                break;
            case "0002":
                states.get(device).setHardwareVersion(message.getStringValue());
                break;
            case "0004":
                states.get(device).setManufacturerName(message.getStringValue());
                break;
            case "0005":
                states.get(device).setModelName(message.getStringValue());
                break;
            case "0022":
                states.get(device).setPowerMode(message.getValue());
                break;
            case "0023":
                states.get(device).setPowerThreshold(message.getValue());
                break;
            case "0024":
                states.get(device).setName(message.getStringValue());
                break;
            case "0045":
                states.get(device).setInput(message.getValue());
                break;
            case "004A":
                states.get(device).setPreset(message.getValue());
                break;
            case "004B":
                // Inverse of setDelay's multiply by ten, so a reported 250 is stored as 25.
                states.get(device).setDelay(message.getIntValue()/10);
                break;
            case "0049":
                Filter filter = message.getFilter();
                // Band index 0 always gets quality 0.707, replacing whatever the reply carried.
                if (filter.getIndex() == 0) { // default quality for index 0
                    filter.setQuality(0.707);
                }
                states.get(device).updateBand(filter);
                Log.d("Repository", message.getFilter().toString());
                break;
            case "0152":
                states.get(device).setLedBrightness(message.getValue());
                break;
            case "0170":
                states.get(device).setAutoEqCalibrated(message.getBoolValue());
                break;
            case "0172":
                states.get(device).setAutoEqEnabled(message.getBoolValue());
                break;
            case "01D0":
                states.get(device).setIpAddress(message.getStringValue());
                break;
            // Code sent by resetDevice; it disconnects connectedDevice whichever device sent it,
            // including a demo device looping back.
            case "0021":
                disconnect(getConnectedDevice());
                break;
        }
        // Saves after every message, and the listener hears the packet only once local reports the
        // save.
        local.saveDevice(states.get(device), new OnSaved() {
            @Override
            public void onSaved() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Demo loopback uses seq 0, so local-only writes aren't echoed to the
                        // listener.
                        if (seq != 0)
                            listener.onPacket(device, message, seq);
                    }
                });
            }
        });
    }

    public void setConnectedDevice(BluetoothDevice connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public BluetoothDevice getPreviousDevice() {
        return previousDevice;
    }

    public void setPreviousDevice(BluetoothDevice previousDevice) {
        this.previousDevice = previousDevice;
    }

    /**
     * Order: previousDevice when nothing is connected and it has state, then connectedDevice, then
     * demoDevice. After a disconnect, connectedDevice is null and previousDevice's record is
     * returned.
     */
    public Device getActiveState() {
        if (connectedDevice == null && states.get(previousDevice) != null) {
            return states.get(previousDevice);
        } else if (states.get(connectedDevice) != null)  {
            return states.get(connectedDevice);
        } else {
            return states.get(demoDevice);
        }
    }

    /**
     * Replacing the listener also drops any pending scheduleDisconnectAll run.
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
        cancelPending();
    }

    /**
     * Runs disconnectAll 3000 ms later on the constructor thread's handler unless setListener or
     * cancelPending runs first.
     */
    public void scheduleDisconnectAll() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnectAll();
            }
        }, 3000);
    }

    public void cancelPending() {
        // A null token removes every callback and message on this handler, not just the
        // disconnectAll run.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * For a demo device the loopback reaches handleCommand's "0021" case and disconnects
     * connectedDevice at once.
     */
    public void resetDevice() {
        sendToConnected(new DeviceMessage("0021", 1));
    }

    /**
     * For a real device the cached state changes only when the device's reply comes back through
     * handleCommand.
     */
    public void setPowerMode(int mode) {
        sendToConnected(new DeviceMessage("0022", 1, mode));
    }

    public void setPowerThreshold(int threshold) {
        sendToConnected(new DeviceMessage("0023", 1, threshold));
    }

    public void setDeviceName(String name) {
        sendToConnected(new DeviceMessage("0024", 1, name));
    }

    public void sendRaw(byte[] raw) {
        sendToConnected(new DeviceMessage("0048", 1, raw));
    }

    /**
     * Writes under "0049", the same code handleCommand stores as a band update.
     */
    public void applyEqualizer(Filter f) {
        sendToConnected(new DeviceMessage("0049", 1, f));
    }

    public void requestBand(BluetoothDevice device, int index, int type) {
        // The payload is two bytes. The first is zero and the second is the first byte that
        // encodeInt returns for the band index.
        byte[] data = new byte[]{0x00, DeviceMessage.encodeInt(index)[0]};

        sendPacket(device, new DeviceMessage("0049", 0, data));
    }

    public void setDelay(int delay) {
        // Scales by ten to match handleCommand's division, so a delay of 25 is encoded from 250.
        byte[] data = new byte[]{0x00, DeviceMessage.encodeInt(delay*10)[0]};
        sendToConnected(new DeviceMessage("004B", 1, data));
    }

    public void setAutoEqEnabled(int enabled) {
        sendToConnected(new DeviceMessage("0172", 1, enabled));
    }

    public void startGenerator(int stage) {
        // Starts the test tone for an Auto EQ stage, 0 near field and 1 far field.
        byte[] data = new byte[]{0x00, (byte)stage};
        sendToConnected(new DeviceMessage("0174", 1, data));
    }

    /**
     * A write with no payload value.
     */
    public void sendSync() {
        sendToConnected(new DeviceMessage("0175", 1));
    }

    public void requestGeneratorStatus(int stage) {
        // A read of the test-tone generator's status for the stage, answered with "0177". The byte
        // cast keeps only the low 8 bits of stage.
        byte[] data = new byte[]{0x00, (byte)stage};
        sendToConnected(new DeviceMessage("0177", 0, data));
    }
}
