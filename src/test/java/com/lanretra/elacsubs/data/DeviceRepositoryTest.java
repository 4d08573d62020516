/*
 * Feeds DeviceMessages straight into DeviceRepository.handleCommand for the demo device, then
 * checks the in-memory state, the saved row and the listener's notification. The listener records
 * the command, the seq and the master volume read from the database at the moment it is called.
 * Its entries therefore show whether saving came before notifying. registerDemo runs before each
 * test so the demo device has a state to update.
 */
package com.lanretra.elacsubs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lanretra.elacsubs.AppTestBase;
import com.lanretra.elacsubs.data.ble.BleConnector;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;
import com.lanretra.elacsubs.data.local.Database;
import com.lanretra.elacsubs.data.local.device.Device;
import com.lanretra.elacsubs.data.local.filter.Filter;
import com.lanretra.elacsubs.standin.SubwooferStandIn;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class DeviceRepositoryTest extends AppTestBase {
    private BluetoothDevice demo;
    /**
     * Pre-incremented in check, so every packet carries a new seq and its heard entry can be told
     * apart.
     */
    private int seq;
    /** What the listener heard: command, seq and the master volume saved at that moment. */
    private final List<String> heard = new ArrayList<>();

    private final BleConnector.ConnectionListener listener = new BleConnector.ConnectionListener() {
        @Override public void onConnecting(BluetoothDevice device) { }
        @Override public void onConnected(DeviceService service) { }
        @Override public void onReady(BluetoothDevice device) { }
        @Override public void onDisconnecting(BluetoothDevice device) { }
        @Override public void onDisconnected(BluetoothDevice device) { }
        @Override public void onPacket(BluetoothDevice device, DeviceMessage message, int seq) {
            // Reading the database inside the callback captures what had been saved when the
            // notification fired.
            heard.add(message.getCommand() + "/" + seq + "/" + saved().getMasterVolume());
        }
    };

    @Before
    public void registerDemo() {
        demo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceRepository.demoAddress);
        repository.setListener(listener);
        repository.registerDevice(new DeviceService(demo, "DEMO"), listener);
        // Registration fills the state asynchronously, so tests begin only after it exists.
        waitFor(() -> repository.getStates().get(demo) != null);
    }

    /** The demo device's row as the database holds it now. */
    private Device saved() {
        try {
            // The checked exception from onDisk is rethrown unchecked, so saved() can be called
            // from the listener.
            return onDisk(() -> Database.getDatabase(app).deviceDao().findByMacAddress(DeviceRepository.demoAddress));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void check(DeviceMessage message, Function<Device, Object> field, Object expected) {
        // The prefix is built before the call: the first check expects an entry starting
        // "0040/1/".
        String packet = message.getCommand() + "/" + ++seq + "/";
        repository.handleCommand(demo, message, seq, null);
        // The state is checked immediately after handleCommand; the command serves as the
        // assertion message.
        assertEquals(message.getCommand(), expected, field.apply(repository.getStates().get(demo)));
        waitFor(() -> heard.stream().anyMatch(h -> h.startsWith(packet)));
    }

    @Test
    public void eachCommandSetsItsField() {
        check(new DeviceMessage("0040", 1, 42), Device::getMasterVolume, 42);
        check(new DeviceMessage("0001", 1, "1.4.2"), Device::getFirmwareVersion, "1.4.2");
        check(new DeviceMessage("0002", 1, "B3"), Device::getHardwareVersion, "B3");
        check(new DeviceMessage("0004", 1, "Maker"), Device::getManufacturerName, "Maker");
        check(new DeviceMessage("0005", 1, "Sub 3010"), Device::getModelName, "Sub 3010");
        check(new DeviceMessage("0022", 1, 2), Device::getPowerMode, 2);
        check(new DeviceMessage("0023", 1, 9), Device::getPowerThreshold, 9);
        check(new DeviceMessage("0024", 1, "Den"), Device::getName, "Den");
        check(new DeviceMessage("0045", 1, 1), Device::getInput, 1);
        check(new DeviceMessage("004A", 1, 3), Device::getPreset, 3);
        // A two-byte payload of 0 and (byte) 200 is stored as a delay of 20, a tenth of the value.
        check(new DeviceMessage("004B", 1, new byte[]{0, DeviceMessage.encodeInt(200)[0]}), Device::getDelay, 20);
        check(new DeviceMessage("0152", 1, 4), Device::getLedBrightness, 4);
        check(new DeviceMessage("0170", 1, 1), Device::isAutoEqCalibrated, true);
        check(new DeviceMessage("0172", 1, 1), Device::isAutoEqEnabled, true);
        check(new DeviceMessage("01D0", 1, "10.0.0.7"), Device::getIpAddress, "10.0.0.7");
        Function<Device, Object> band9 = d -> Arrays.asList(d.getBand9().getFrequency(), d.getBand9().getQuality(), d.getBand9().getGain());
        check(new DeviceMessage("0049", 1, new Filter(9, 9, 70, 2.5, -4, null)), band9, Arrays.asList(70, 2.5, -4.0));
        Function<Device, Object> band0 = d -> Arrays.asList(d.getBand0().getFrequency(), d.getBand0().getQuality());
        // Band 0's quality reads back as 0.707 although 1.5 was sent, so the low-pass band does
        // not take the quality from the message.
        check(new DeviceMessage("0049", 1, new Filter(0, 4, 90, 1.5, 0, null)), band0, Arrays.asList(90, 0.707));
    }

    @Test
    public void listenerHearsAfterTheSaveButNotTheDemoPath() {
        // The listener hears "0040" with volume 42 already saved.
        repository.handleCommand(demo, new DeviceMessage("0040", 1, 42), 7, null);
        waitFor(() -> heard.size() == 1);
        // setValue changes the state and notifies nothing, which is why heard ends with only two
        // entries.
        repository.setValue(demo, "0040", 30);
        assertEquals(30, repository.getStates().get(demo).getMasterVolume());
        repository.handleCommand(demo, new DeviceMessage("0045", 1, 1), 8, null);
        waitFor(() -> heard.get(heard.size() - 1).startsWith("0045"));
        // The saved volume is 30 by the time "0045" is heard.
        assertEquals(Arrays.asList("0040/7/42", "0045/8/30"), heard);
    }

    @Test
    public void resetDisconnectsTheConnectedDevice() {
        startDiscovery(true);
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:55", "Sub", 0);
        connect(sub, "Sub");
        repository.setConnectedDevice(sub.getDevice());
        // A "0021" from the device drops its link, removes it from the device list and clears the
        // connected device.
        repository.handleCommand(sub.getDevice(), new DeviceMessage("0021", 1), 1, null);
        waitFor(() -> !repository.getDevices().contains(sub.getDevice()));
        assertNull(repository.getConnectedDevice());
    }
}
