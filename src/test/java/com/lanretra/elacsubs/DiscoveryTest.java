package com.lanretra.elacsubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.BleConnectionManager;
import com.lanretra.elacsubs.standin.SubwooferStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiscoveryTest extends AppTestBase {

    @Test
    public void grantedLocationStartsTheFilteredScan() {
        DiscoveryActivity activity = startDiscovery(true);
        List<ShadowBluetoothLeScanner.ScanParams> scans = scans();
        assertEquals(1, scans.size());
        List<String> uuids = new ArrayList<>();
        for (ScanFilter filter : scans.get(0).scanFilters()) {
            uuids.add(filter.getServiceUuid().toString());
        }
        assertEquals(Arrays.asList(BleConnectionManager.serviceUuids), uuids);
        assertEquals("Searching for Subwoofers", label(activity));
    }

    @Test
    public void deniedLocationStartsNoScan() {
        DiscoveryActivity activity = startDiscovery(false);
        assertTrue(scans().isEmpty());
        assertEquals("Unable to start scan", label(activity));
    }

    @Test
    public void foundSubwooferIsConnectedAndListedByItsName() {
        DiscoveryActivity activity = startDiscovery(true);
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:55", "Living Room", 0);
        // The advertised name differs, so the listed one is the name the subwoofer reports.
        shadowOf(sub.getDevice()).setName("SUB");
        connect(sub, "Living Room");
        waitFor(() -> repository.getStates().get(sub.getDevice()).getMasterVolume() == 50);
        expand(activity);
        assertTrue(shows(activity.findViewById(R.id.discovery_list), "Living Room"));
        assertTrue(shows(activity.findViewById(R.id.volumes_list), "Living Room"));
    }

    @Test
    public void demoButtonListsTheDemoSubwoofer() {
        DiscoveryActivity activity = startDiscovery(true);
        BluetoothDevice demo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceRepository.demoAddress);
        waitFor(() -> repository.getStates().get(demo) != null);
        activity.findViewById(R.id.right_actionbar_button).performClick();
        idle();
        assertTrue(shows(activity.findViewById(R.id.discovery_list), "Demo Subwoofer"));
    }

    @Test
    public void slidersSendVolumeAndSkipDimmedDevices() {
        DiscoveryActivity activity = startDiscovery(true);
        SubwooferStandIn first = subwoofer("00:11:22:33:44:01", "First", 0);
        SubwooferStandIn second = subwoofer("00:11:22:33:44:02", "Second", 1);
        connect(first, "First");
        connect(second, "Second");
        waitFor(() -> repository.getStates().get(second.getDevice()).getMasterVolume() == 50);
        expand(activity);

        touch(row(activity, "First").findViewById(R.id.seekbar2), .7f);
        waitFor(() -> first.valueOf("0040").getIntValue() == 70);

        row(activity, "Second").findViewById(R.id.ic_vol2).performClick();
        touch(activity.findViewById(R.id.seekbar1), .4f);
        waitFor(() -> first.valueOf("0040").getIntValue() == 40);
        assertEquals(50, second.valueOf("0040").getIntValue());

        // The hint was offered on every bind of a device row, and shows once.
        assertEquals(1, count(activity.getWindow().getDecorView(), "Tap to toggle volume control"));
    }

    @Test
    public void modeButtonSendsModeToEveryDeviceAndHighlights() throws Exception {
        DiscoveryActivity activity = startDiscovery(true);
        SubwooferStandIn first = subwoofer("00:11:22:33:44:01", "First", 0);
        SubwooferStandIn second = subwoofer("00:11:22:33:44:02", "Second", 1);
        connect(first, "First");
        connect(second, "Second");
        activity.findViewById(R.id.btn3).performClick();
        waitFor(() -> first.valueOf("004A").getIntValue() == 2 && second.valueOf("004A").getIntValue() == 2);
        // Each device's report of the new mode is not answered with the mode again.
        byte[] firstLast = first.lastWrite, secondLast = second.lastWrite;
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
        assertSame(firstLast, first.lastWrite);
        assertSame(secondLast, second.lastWrite);
        assertEquals(R.drawable.mode_btn_selected, background(activity, R.id.btn3));
        assertEquals(R.drawable.mode_btn, background(activity, R.id.btn1));
    }

    private List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    private static String label(DiscoveryActivity activity) {
        return ((TextView) activity.findViewById(R.id.search_label)).getText().toString();
    }

    private static int background(DiscoveryActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Opens the volumes list with its arrow, unless it is open already. */
    private void expand(DiscoveryActivity activity) {
        if (row(activity, null) == null) {
            activity.findViewById(R.id.ic_arrow).performClick();
        }
        idle();
    }

    /** The volumes row showing this device name, or any device row for null. */
    private static View row(DiscoveryActivity activity, String name) {
        ViewGroup list = activity.findViewById(R.id.volumes_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.seekbar2) != null && (name == null || shows(row, name))) return row;
        }
        return null;
    }

    private static int count(View root, String text) {
        int n = root instanceof TextView && text.contentEquals(((TextView) root).getText()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += count(((ViewGroup) root).getChildAt(i), text);
            }
        }
        return n;
    }
}
