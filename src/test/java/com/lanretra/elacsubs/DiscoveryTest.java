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
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.BleConnectionManager;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.standin.SubwooferStandIn;
import com.lanretra.elacsubs.util.AppExecutors;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DiscoveryTest extends AppTestBase {

    @Test
    public void grantedLocationStartsTheFilteredScan() {
        DiscoveryActivity activity = startDiscovery(true);
        List<ShadowBluetoothLeScanner.ScanParams> scans = scans();
        // There must be exactly one scan, with its filters in the same order as serviceUuids.
        assertEquals(1, scans.size());
        List<String> uuids = new ArrayList<>();
        for (ScanFilter filter : scans.get(0).scanFilters()) {
            // The filter's service UUID prints in lower case, like the entries it is compared
            // with.
            uuids.add(filter.getServiceUuid().toString());
        }
        assertEquals(Arrays.asList(BleConnectionManager.serviceUuids), uuids);
        assertEquals("Searching for Subwoofers", label(activity));
    }

    @Test
    public void bluetoothOffAsksOnceAndScanningResumesWhenItIsBackOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        DiscoveryActivity activity = startDiscovery(true);
        // Bluetooth goes off, which ends the scan, and the user leaves the screen.
        adapter.getBluetoothLeScanner().stopScan(scans().get(0).scanCallback());
        shadowOf(adapter).setEnabled(false);
        // Pausing here stands for the user leaving the screen while Bluetooth is off.
        screens.getLast().pause();
        // Back twice with Bluetooth still off, having declined the prompt in between.
        screens.getLast().resume().pause().resume();
        // Every intent started for a result is drained, but only the enable-Bluetooth requests are
        // counted; two resumes with Bluetooth off must give a single prompt.
        int prompts = 0;
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) prompts++;
        }
        assertEquals(1, prompts);

        // This time the user turns Bluetooth on from the prompt and comes back.
        screens.getLast().pause();
        shadowOf(adapter).setEnabled(true);
        screens.getLast().resume();
        // stopScan removed the first scan, so the one active scan here is the restarted one and no
        // duplicate was started.
        assertEquals(1, scans().size());
    }

    @Test
    public void deniedLocationStartsNoScan() {
        DiscoveryActivity activity = startDiscovery(false);
        // No scan means no device can be found, and the label reports that instead.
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
        // Waits until the repository holds a master volume of 50 from the device, so the volumes
        // row is bound with a value.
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
        // The right action-bar button is what puts the demo device into the list here.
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

        // A touch at 0.7 of the row's track must arrive as 70, so track fraction maps straight to
        // percent.
        touch(row(activity, "First").findViewById(R.id.seekbar2), .7f);
        waitFor(() -> first.valueOf("0040").getIntValue() == 70);

        // Tapping Second's ic_vol2 dims that device. The master slider at 0.4 then sets First to
        // 40 while Second keeps the 50 it already had.
        row(activity, "Second").findViewById(R.id.ic_vol2).performClick();
        touch(activity.findViewById(R.id.seekbar1), .4f);
        waitFor(() -> first.valueOf("0040").getIntValue() == 40);
        assertEquals(50, second.valueOf("0040").getIntValue());

        // The hint was offered on every bind of a device row, and shows once.
        assertEquals(1, count(activity.getWindow().getDecorView(), "Tap to toggle volume control"));
    }

    @Test
    public void masterSliderMovesEachDeviceByItsChangeAfterRowsAreRecycled() {
        DiscoveryActivity activity = startDiscovery(true);
        List<SubwooferStandIn> subs = new ArrayList<>();
        // Seven devices overflow the list so that some rows are off screen; the assertion after
        // expand checks this.
        for (int i = 0; i < 7; i++) {
            subs.add(subwoofer("00:11:22:33:44:1" + i, "Sub " + i, 0));
            connect(subs.get(i), "Sub " + i);
        }
        expand(activity);
        ListView list = activity.findViewById(R.id.volumes_list);
        assertTrue(list.getLastVisiblePosition() < 7);
        // Down to the last device and back, so rows show other devices in recycled views.
        list.scrollListBy(10000);
        // Each scroll needs an idle before the list lays out the rows it now shows.
        idle();
        list.scrollListBy(-10000);
        idle();
        // A touch at 0.3 must reach every device as 30, including those whose rows were recycled.
        touch(activity.findViewById(R.id.seekbar1), .3f);
        for (SubwooferStandIn sub : subs) waitFor(() -> sub.valueOf("0040").getIntValue() == 30);
    }

    @Test
    public void masterSliderMovesADeviceRenamedBeforeTheListRefreshed() {
        DiscoveryActivity activity = startDiscovery(true);
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:01", "First", 0);
        connect(sub, "First");
        // The device reports a new name; the list refreshes once it is saved, which waits here.
        CountDownLatch saving = new CountDownLatch(1);
        // Blocks the background executor so the refresh that follows the saved name cannot run
        // before the touch. The countDown in finally frees it even if touch throws, otherwise the
        // blocked task would never end.
        AppExecutors.getInstance().getBackgroundExecutor().execute(() -> {
            try {
                saving.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The waitFor below checks that the repository's state takes the new name while the
        // database step is still blocked.
        repository.sendPacket(sub.getDevice(), new DeviceMessage("0024", 1, "Den"));
        waitFor(() -> "Den".equals(repository.getStates().get(sub.getDevice()).getName()));
        try {
            // The touch happens while the list may still show the old name.
            touch(activity.findViewById(R.id.seekbar1), .3f);
        } finally {
            saving.countDown();
        }
        waitFor(() -> sub.valueOf("0040").getIntValue() == 30);
    }

    @Test
    public void modeButtonSendsModeToEveryDeviceAndHighlights() throws Exception {
        DiscoveryActivity activity = startDiscovery(true);
        SubwooferStandIn first = subwoofer("00:11:22:33:44:01", "First", 0);
        SubwooferStandIn second = subwoofer("00:11:22:33:44:02", "Second", 1);
        connect(first, "First");
        connect(second, "Second");
        // btn3 must arrive as mode 2 on both devices, as the wait below expects.
        activity.findViewById(R.id.btn3).performClick();
        waitFor(() -> first.valueOf("004A").getIntValue() == 2 && second.valueOf("004A").getIntValue() == 2);
        // Each device's report of the new mode is not answered with the mode again.
        byte[] firstLast = first.lastWrite, secondLast = second.lastWrite;
        // Twenty rounds of idle and a 10 ms sleep give any echo time to go out. lastWrite must
        // still be the very same array, so not even an identical packet was sent again.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
        assertSame(firstLast, first.lastWrite);
        assertSame(secondLast, second.lastWrite);
        // Compares the drawable resources the two button backgrounds were created from.
        assertEquals(R.drawable.mode_btn_selected, background(activity, R.id.btn3));
        assertEquals(R.drawable.mode_btn, background(activity, R.id.btn1));
    }

    private List<ShadowBluetoothLeScanner.ScanParams> scans() {
        // Returns the scans started and not yet stopped on the shadow scanner.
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
        // With no device row present, the list counts as collapsed and the arrow opens it.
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
            // Only children holding seekbar2 count as device rows, so any other child of the list
            // is skipped.
            if (row.findViewById(R.id.seekbar2) != null && (name == null || shows(row, name))) return row;
        }
        return null;
    }

    private static int count(View root, String text) {
        // Unlike shows, this also looks inside hidden views and counts every match, so a hint
        // present twice counts as 2.
        int n = root instanceof TextView && text.contentEquals(((TextView) root).getText()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += count(((ViewGroup) root).getChildAt(i), text);
            }
        }
        return n;
    }
}
