// Stand-in for the subwoofer, the Bluetooth LE device that the app sets up (a device, not
// rebuilt); used by the tests and the start command.
package com.lanretra.elacsubs.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.local.filter.Filter;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a subwoofer, the device at the other end of the Bluetooth LE link; the device is
 * not rebuilt. Built on Robolectric's Bluetooth and AudioRecord shadows, it advertises its model
 * service to scans, accepts the app's GATT connection, keeps a value per command and a filter per
 * band, answers each write with a notification once the app has enabled them at its CCC
 * descriptor, cut to the negotiated MTU less 3 bytes, and plays a test tone into the microphone
 * while its Auto EQ generator runs. Its answers are posted to the main looper, as a radio would
 * deliver them later.
 */
public class SubwooferStandIn {
    /**
     * The test tone is the sum of sines at the calibration frequencies, in Hz.
     */
    private static final int[] TONE = {20, 23, 26, 30, 34, 39, 45, 52, 60, 69, 79, 91, 105, 121, 139, 160};

    private final String name;
    private final UUID serviceUuid;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifier;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, byte[]> values = new HashMap<>();
    private final Map<Integer, Filter> bands = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int mtu;
    private boolean notifying;
    private int stage;
    /**
     * Generator status: 0 off, 1 playing, 2 done. The microphone thread reads it.
     */
    private volatile int status;
    private long sample;

    /**
     * The bytes of the app's latest write, in the link form.
     */
    public byte[] lastWrite;

    public SubwooferStandIn(String address, String name, String serviceUuid) {
        this.name = name;
        this.serviceUuid = UUID.fromString(serviceUuid);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(this.serviceUuid)});
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        service = new BluetoothGattService(this.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifier = new BluetoothGattCharacteristic(new UUID(0, 1), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        service.addCharacteristic(new BluetoothGattCharacteristic(new UUID(0, 2),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        reset();
    }

    /**
     * Reaches the scans running now and those started later; the advertisement carries the model
     * service UUID that the app's scan filters look for.
     */
    public void advertise() {
        byte[] record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17)
                .put((byte) ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits()).array();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            for (ScanFilter filter : scan.scanFilters()) {
                if (filter.matches(result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    break;
                }
            }
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The stored value of a command as the device would report it.
     */
    public DeviceMessage valueOf(String command) {
        return new DeviceMessage(command, 1, values.getOrDefault(command, new byte[]{0}));
    }

    public Filter band(int index) {
        return bands.get(index);
    }

    /**
     * Called while the app opens a GATT link: offers the service and sits between the link and
     * the app's callback to receive each write.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        this.gatt = gatt;
        this.app = app;
        mtu = 23;
        notifying = false;
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                SubwooferStandIn.this.mtu = mtu;
                app.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(shadow.getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                receive(shadow.getLatestWrittenBytes());
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void receive(byte[] bytes) {
        lastWrite = bytes;
        DeviceMessage message = DeviceMessage.parse(bytes);
        String command = message.getCommand();
        byte[] payload = message.getPayload();
        boolean set = bytes[2] == 1;
        switch (command) {
            case "0021":
                reset();
                send(message);
                break;
            case "0049":
                // Payload byte 1 is the band index in a get and in a filter.
                if (set) {
                    bands.put((int) payload[1], message.getFilter());
                }
                send(new DeviceMessage(command, 1, band(payload[1])));
                break;
            case "0174":
                startGenerator(payload[1]);
                break;
            case "0177":
                send(new DeviceMessage(command, 1, new byte[]{0, (byte) stage, (byte) status}));
                break;
            case "0048":
                if (payload[1] == 1) {
                    send(new DeviceMessage(command, 1, corrections(payload)));
                    // Now calibrated, it reports so.
                    values.put("0170", new DeviceMessage("0170", 1, 1).getPayload());
                    send(valueOf("0170"));
                    break;
                }
                // Stage 0 measurements are kept like any other value.
            default:
                if (set) {
                    values.put(command, payload);
                }
                send(valueOf(command));
        }
    }

    /**
     * Plays for two seconds of main-looper time, reporting "0176" at the start and at the end.
     * From now on the microphone hears this subwoofer.
     */
    private void startGenerator(int stage) {
        this.stage = stage;
        status = 1;
        ShadowAudioRecord.setSourceProvider(record -> microphone);
        send(new DeviceMessage("0176", 1, new byte[]{0, (byte) stage}));
        handler.postDelayed(() -> {
            status = 2;
            send(new DeviceMessage("0176", 1, new byte[]{0, (byte) stage}));
        }, 2000);
    }

    /**
     * The measured levels are 16 big-endian shorts in tenths of dB from payload byte 2. Each
     * correction moves its band to the mean level, within -12 dB and +6 dB.
     */
    private static byte[] corrections(byte[] payload) {
        ByteBuffer measured = ByteBuffer.wrap(payload);
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += measured.getShort(2 + 2 * i);
        }
        ByteBuffer result = ByteBuffer.allocate(34).put((byte) 0).put((byte) 1);
        for (int i = 0; i < 16; i++) {
            result.putShort((short) Math.max(-120, Math.min(60, sum / 16 - measured.getShort(2 + 2 * i))));
        }
        return result.array();
    }

    private void send(DeviceMessage message) {
        byte[] whole = message.getBytes();
        handler.post(() -> {
            if (shadowOf(gatt).isConnected() && notifying) {
                byte[] bytes = Arrays.copyOf(whole, Math.min(whole.length, mtu - 3));
                notifier.setValue(bytes);
                app.onCharacteristicChanged(gatt, notifier, bytes);
            }
        });
    }

    private void reset() {
        for (DeviceMessage value : new DeviceMessage[]{
                new DeviceMessage("0040", 1, 50),
                new DeviceMessage("004A", 1, 0),
                new DeviceMessage("004B", 1, 0),
                new DeviceMessage("0022", 1, 0),
                new DeviceMessage("0023", 1, 5),
                new DeviceMessage("0024", 1, name),
                new DeviceMessage("0170", 1, 0),
                new DeviceMessage("0172", 1, 0),
                new DeviceMessage("0001", 1, "1.0.0"),
                new DeviceMessage("0002", 1, "1.0"),
                new DeviceMessage("0004", 1, "Stand-in Maker"),
                new DeviceMessage("0005", 1, "Stand-in"),
                new DeviceMessage("01D0", 1, "0.0.0.0")}) {
            values.put(value.getCommand(), value.getPayload());
        }
        bands.put(0, new Filter(0, 4, 40, .707, 0, null));
        bands.put(1, new Filter(1, 7, 180, 0, 0, null));
        for (int i = 8; i <= 15; i++) {
            bands.put(i, new Filter(i, 9, Math.min(40 + 20 * (i - 8), 120), 1.0, 1.0, null));
        }
    }

    /**
     * 16-bit samples at 8000 Hz, handed out at the pace a microphone records them: the tone while
     * the generator plays, silence otherwise.
     */
    private final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++, sample++) {
                double value = 0;
                if (status == 1) {
                    for (int frequency : TONE) {
                        value += Math.sin(2 * Math.PI * frequency * sample / 8000.0);
                    }
                }
                audioData[offsetInShorts + i] = (short) (value * 1500);
            }
            try {
                Thread.sleep(sizeInShorts / 8);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return sizeInShorts;
        }
    };
}
