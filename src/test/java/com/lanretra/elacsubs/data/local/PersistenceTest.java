/*
 * Checks that device settings live in the app's Database. A reconnect starts from the saved state
 * before the device answers. DeviceDao ignores a second insert for the same address, updates by
 * uid and finds by address. Each device's filter rows come back after the database is opened
 * again. onDisk runs each DAO call and returns its result to the test.
 */
package com.lanretra.elacsubs.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothDevice;

import com.lanretra.elacsubs.AppTestBase;
import com.lanretra.elacsubs.data.ble.BleConnectionManager;
import com.lanretra.elacsubs.data.ble.BleConnector;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;
import com.lanretra.elacsubs.data.local.device.Device;
import com.lanretra.elacsubs.data.local.device.DeviceDao;
import com.lanretra.elacsubs.data.local.filter.Filter;
import com.lanretra.elacsubs.standin.SubwooferStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PersistenceTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void changedSettingsComeBackFromTheDatabaseOnReconnect() throws Exception {
        startDiscovery(true);
        SubwooferStandIn sub = subwoofer(ADDRESS, "Cellar", 0);
        connect(sub, "Cellar");
        // The volume is set by command, and band 9 through applyEqualizer, which needs the
        // connected device set first.
        repository.setValue(sub.getDevice(), "0040", 30);
        repository.setConnectedDevice(sub.getDevice());
        repository.applyEqualizer(new Filter(9, 9, 63, 2.0, -4.5, null));
        Device state = repository.getStates().get(sub.getDevice());
        // The state is polled until both changes have been applied.
        waitFor(() -> state.getMasterVolume() == 30 && state.getBand9().getGain() == -4.5);

        repository.disconnect(sub.getDevice());
        waitFor(() -> !repository.getDevices().contains(sub.getDevice()));

        // Back in range at its defaults (volume 50, band 9 flat): what the app holds before the
        // device answers is the state it saved.
        SubwooferStandIn again = subwoofer(ADDRESS, "Cellar", 0);
        List<Object> loaded = new ArrayList<>();
        repository.connect(again.getDevice(), new BleConnector.ConnectionListener() {
            @Override public void onConnecting(BluetoothDevice device) {}
            @Override public void onConnected(DeviceService service) {
                Device saved = repository.getStates().get(service.getDevice());
                loaded.add(saved.getMasterVolume() + " " + saved.getBand9().getFrequency() + " " + saved.getBand9().getGain());
            }
            @Override public void onReady(BluetoothDevice device) {}
            @Override public void onDisconnecting(BluetoothDevice device) {}
            @Override public void onDisconnected(BluetoothDevice device) {}
            @Override public void onPacket(BluetoothDevice device, DeviceMessage message, int seq) {}
        });
        waitFor(() -> !loaded.isEmpty());
        assertEquals("30 63 -4.5", loaded.get(0));
    }

    @Test
    public void deviceDaoIgnoresASecondInsertUpdatesByUidAndFindsByAddress() throws Exception {
        DeviceDao dao = Database.getDatabase(app).deviceDao();
        Device device = new Device("Cellar", ADDRESS, BleConnectionManager.serviceUuids[0]);
        // This Device shares the address but has not been stored: its insert is ignored with -1,
        // and its update matches no row, so 0 rows change.
        Device sameAddress = new Device("Other", ADDRESS, BleConnectionManager.serviceUuids[1]);
        assertNotEquals(-1L, (long) onDisk(() -> dao.insert(device)));
        assertEquals(-1L, (long) onDisk(() -> dao.insert(sameAddress)));
        assertEquals(0, (int) onDisk(() -> dao.update(sameAddress)));

        device.setMasterVolume(30);
        // Updating the stored Device changes exactly one row. The name stays "Cellar" because the
        // second Device never overwrote it.
        assertEquals(1, (int) onDisk(() -> dao.update(device)));
        Device found = onDisk(() -> dao.findByMacAddress(ADDRESS));
        assertEquals(device.getUid(), found.getUid());
        assertEquals("Cellar", found.getName());
        assertEquals(30, found.getMasterVolume());
        // An address that was never stored finds null.
        assertNull(onDisk(() -> dao.findByMacAddress("00:11:22:33:44:66")));
    }

    @Test
    public void bandsComeBackPerDeviceFromTheReopenedFile() throws Exception {
        Device first = stored(new Device("First", ADDRESS, BleConnectionManager.serviceUuids[0]));
        Device second = stored(new Device("Second", "00:11:22:33:44:66", BleConnectionManager.serviceUuids[0]));
        // Only First's band 12 is changed, so the rows read back must stay separate per device.
        first.getBand12().copyFrom(new Filter(12, 9, 90, 3.0, -6.0, null));
        onDisk(() -> {
            Database.getDatabase(app).filterDao().insert(first.getBands());
            Database.getDatabase(app).filterDao().insert(second.getBands());
            return null;
        });
        // A second open of the same file, as after the app restarts, checks it and keeps both tables.
        forget(Database.class);
        Database reopened = Database.getDatabase(app);
        assertEquals(first.getUid(), onDisk(() -> reopened.deviceDao().findByMacAddress(ADDRESS)).getUid());
        List<Filter> bands = onDisk(() -> reopened.filterDao().getByDeviceId(first.getUid()));
        assertEquals(first.getBands().size(), bands.size());
        for (Filter e : first.getBands()) {
            // Rows are matched by uid, because getByDeviceId's order is not relied on.
            Filter a = bands.stream().filter(f -> f.getUid().equals(e.getUid())).findFirst().get();
            assertEquals(e.getIndex() + " " + e.getType() + " " + e.getFrequency() + " " + e.getQuality() + " " + e.getGain(),
                    a.getIndex() + " " + a.getType() + " " + a.getFrequency() + " " + a.getQuality() + " " + a.getGain());
        }
    }

    private Device stored(Device device) throws Exception {
        onDisk(() -> Database.getDatabase(app).deviceDao().insert(device));
        return device;
    }
}
