/*
 * Discovery screen that scans at low latency for the BleConnectionManager service UUIDs, connects
 * every result through DeviceRepository and shows the connected devices' Device states in a
 * VolumesListAdapter. onCreate may already ask for fine location or start scanning, then registers
 * a demo device and wires the reset button that adds it back. Each resume re-registers
 * discoveryCallback, rebuilds the list from the repository's states and clears the repository's
 * connected and previous device. Connection events then add and remove list entries, and volume
 * changes from the list go out as command "0040". onResume and the callbacks call the listener
 * without a null check, so setListener has to run before onResume.
 */
package com.lanretra.elacsubs.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lanretra.elacsubs.R;
import com.lanretra.elacsubs.adapter.ItemActionListener;
import com.lanretra.elacsubs.adapter.VolumesListAdapter;
import com.lanretra.elacsubs.custom.ScrollDisabledListView;
import com.lanretra.elacsubs.data.ble.BleConnectionManager;
import com.lanretra.elacsubs.data.ble.BleConnector;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.local.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.toptas.fancyshowcase.FancyShowCaseView;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseDiscoveryActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Fine location, requested under code 1340, unlike the coarse permission in BaseActivity.
     */
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    //declare bluetooth adapter
    private BluetoothAdapter bluetoothAdapter;
    LocationManager locationManager;
    VolumesListAdapter volumeAdapter;

    ScrollDisabledListView volumesList;
    ScanSettings scanSettings;

    boolean gpsEnabled = false;
    /**
     * Handed to the adapter in onCreate and changed in place, each change followed by
     * notifyDataSetChanged; getDevices returns this same list.
     */
    List<Device> devices = new ArrayList<>();
    List<ScanFilter> scanFilters = new ArrayList<>();
    boolean scanning = false;
    boolean bluetoothRequested = false;
    boolean pendingScan = false;

    DeviceRepository deviceStore;
    Toolbar toolbar;

    BluetoothListener listener;

    /**
     * The message dialog last shown; showMessage keeps it to one at a time.
     */
    AlertDialog dialog;

    public void setListener(BluetoothListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_discovery);
        // Low latency here, where BaseActivity scans in balanced mode.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ScanFilter.Builder sfb = new ScanFilter.Builder();
        for (String id: BleConnectionManager.serviceUuids){
            scanFilters.add(sfb.setServiceUuid(new ParcelUuid(UUID.fromString(id))).build());
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        bluetoothAdapter = ((BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // Called before deviceStore is assigned; if scanning starts here, onResume's later
        // startScan skips the start because scanning is already true.
        enableScan();

        deviceStore = DeviceRepository.getInstance(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.action_bar);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The full display height is only a first max height; onWindowFocusChanged replaces it
        // with the space below the toolbar and status bar.
        volumeAdapter = new VolumesListAdapter(devices, this, displayMetrics.heightPixels, new ItemActionListener() {
            @Override
            public void onVolumeChanged(int volume, String address) {
                // The adapter reports an address, which the repository maps back to a
                // BluetoothDevice before sending.
                sendVolume(deviceStore.findDeviceByAddress(address), volume);
            }

            @Override
            public void onVolumeToggleBound(View view) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // The hint appears only the first time a toggle is bound; the flag persists in
                // default shared preferences.
                if (!prefs.getBoolean("firstTimeVol", false)) {
                    new FancyShowCaseView.Builder(BaseDiscoveryActivity.this)
                            .focusOn(view)
                            .title("Tap to toggle volume control")
                            .build().show();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("firstTimeVol", true);
                    editor.apply();
                }
            }
        });
        volumesList = (ScrollDisabledListView) findViewById(R.id.volumes_list);
        volumesList.setAdapter(volumeAdapter);

        final BluetoothDevice demoDevice = bluetoothAdapter.getRemoteDevice(DeviceRepository.demoAddress);

        if (demoDevice != null){
            // Registered with discoveryCallback and the name DEMO each time the activity is
            // created.
            deviceStore.registerDevice(new DeviceService(demoDevice, "DEMO"), discoveryCallback);
        }

        Button reset = (Button) findViewById(R.id.right_actionbar_button);
        reset.setVisibility(View.VISIBLE);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset adds the demo device to the repository again.
                if (bluetoothAdapter.getRemoteDevice(DeviceRepository.demoAddress) != null){
                    deviceStore.addDevice(demoDevice);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        float statusBarHeight = rectangle.top;

        // Example: a 1920 pixel display, a 168 pixel toolbar and a status bar whose top offset is
        // 72 give a max height of 1680.
        float height = (float) displayMetrics.heightPixels - (float) toolbar.getHeight() - statusBarHeight;
        volumeAdapter.setMaxHeight(height);
    }


    @Override
    protected void onResume() {
        super.onResume();
        deviceStore.setListener(discoveryCallback);
        // Same rule as BaseActivity: both the GPS provider and the permission are needed,
        // otherwise the listener is told scanning is unavailable.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && EasyPermissions.hasPermissions(this, locationPermissions)) {
            startScan();
        } else{
            listener.onScanUnavailable();
        }
        // Rebuilt from scratch so the list matches the repository after returning from another
        // screen.
        devices.clear();
        for (BluetoothDevice d : deviceStore.getDevices()){
            Device device = deviceStore.getStates().get(d);
            devices.add(device);
        }
        // Clears the selection; BaseActivity treats a null connected device as a reason to show
        // its indicator and close after 5000 ms.
        deviceStore.setConnectedDevice(null);
        deviceStore.setPreviousDevice(null);
        volumeAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        super.onPause();
        stopScan();

        // The scan is stopped before disconnects are scheduled.
        deviceStore.scheduleDisconnectAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // As in BaseActivity, only the first result is checked before EasyPermissions dispatches
        // the rest.
        if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            listener.onScanUnavailable();
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A message is shown only when the permission is permanently denied; an ordinary denial
        // only reaches the listener through onRequestPermissionsResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(locationPermissions))){
            Log.d("BaseDiscoveryActivity", "Permission permanently denied");
            showMessage("Cannot enable permission because \"Don't ask again\" option was selected\n\n\u2022 Enable Location permission in app settings");
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }


    /**
     * EasyPermissions reruns this method once request 1340 is granted.
     */
    @AfterPermissionGranted(1340)
    private void enableScan() {
        if (EasyPermissions.hasPermissions(this, locationPermissions)) {
            // Have permission, do the thing!
            Log.d("BaseDiscoveryActivity", "Location Permission granted");

            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {
                Log.d("BaseDiscoveryActivity", "Failed to check location enabled");
            }

            // As in BaseActivity, the dialog leads to settings and leaves the scan to the next
            // onResume.
            if(!gpsEnabled){
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please enable location for bluetooth discovery");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        builder.getContext().startActivity(intent);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();

            } else {
                startScan();
            }

        } else {
            // Ask for one permission
            Log.d("BaseDiscoveryActivity", "Permission Denied");
            EasyPermissions.requestPermissions(
                    this,
                    "Elac Subs needs access to fine location in order to use Bluetooth",
                    1340,
                    locationPermissions);
        }
    }

    public void startScan(){
        Log.i("BaseDiscoveryActivity", "startScan1");
        Log.i("BaseDiscoveryActivity", "BLE ADAPTER ENABLED: "+ isBluetoothEnabled());
        if (isBluetoothEnabled() && !scanning){
            Log.i("BaseDiscoveryActivity", "startScan2");

            scanning = true;
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
            // Fires only when a new scan actually starts, not when one is already running.
            if (listener != null) listener.onScanStarted();
        }
        // The flag is cleared only once Bluetooth is on, so a declined prompt is not shown again
        // on every resume.
        if (!isBluetoothEnabled()){
            requestBluetoothEnable();
        } else {
            bluetoothRequested = false;
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            listener.onDeviceFound(result.getDevice());
            // Repeated results for the same device reach connect each time.
            deviceStore.connect(result.getDevice(),discoveryCallback);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("BaseDiscoveryActivity", "Scan Failed");
        }
    };

    private void stopScan(){
        Log.i("BaseDiscoveryActivity", "stopScan1");
        // getBluetoothLeScanner returns null while Bluetooth is off, and the scan has ended with
        // it, so only the stop is skipped then.
        if (scanning && isBluetoothEnabled()){
            Log.i("BaseDiscoveryActivity", "stopScan2");

            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        // Cleared in both cases, so a later startScan is not blocked.
        scanning = false;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void requestBluetoothEnable() {
        // Shown once until startScan sees Bluetooth on and clears the flag.
        if (!bluetoothRequested) {
            bluetoothRequested = true;
            Log.d("BaseDiscoveryActivity", "Turning BLE on");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Nothing here reads the result of request 1337; onResume repeats the scan checks when
            // the prompt closes.
            startActivityForResult(enableBtIntent, 1337);
        }
    }


    BleConnector.ConnectionListener discoveryCallback = new BleConnector.ConnectionListener() {

        @Override
        public void onConnecting(BluetoothDevice device) {

        }

        @Override
        public void onReady(BluetoothDevice device) {

        }

        @Override
        public void onConnected(DeviceService device) {
            // Adds the device's state without checking for an existing entry, so each onConnected
            // adds one.
            devices.add(deviceStore.getStates().get(device.getDevice()));
            volumeAdapter.notifyDataSetChanged();
            // The list is expanded again after every add or remove.
            volumeAdapter.expandList();
            listener.onConnected(device);
        }

        @Override
        public void onDisconnecting(BluetoothDevice device) {

        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            // Removal uses the state object from getStates; if it is not in the list, remove
            // returns false and only the log shows it.
            boolean success = devices.remove(deviceStore.getStates().get(device));
            Log.d("BaseDiscoveryActivity", "OBJECT EXISTS: " + success);
            volumeAdapter.notifyDataSetChanged();
            volumeAdapter.expandList();
            listener.onDisconnected(device);

        }

        @Override
        public void onPacket(BluetoothDevice device, DeviceMessage message, int seq) {
            // Only commands "0024" and "0040" redraw the list; every packet, any command, is still
            // passed to the listener.
            switch (message.getCommand()){
                case "0024":
                case "0040":
                    volumeAdapter.notifyDataSetChanged();
            }
            listener.onPacket(device, message, seq);
        }
    };

    public List<Device> getDevices(){
        return devices;
    }

    public void sendVolume(BluetoothDevice device, int volume){
        // Sent as command "0040", the same command that redraws the list when it arrives in
        // onPacket.
        deviceStore.setValue(device, "0040", volume);
    }

    public void sendPreset(BluetoothDevice device, int preset){
        deviceStore.setValue(device, "004A", preset);
    }


    public void showMessage(String message){
        // If a dialog is still showing, the new message is dropped rather than queued.
        if (dialog == null || (dialog != null && !dialog.isShowing()) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", null);
            dialog = builder.show();
        }
    }
}
