/*
 * Scans over Bluetooth LE for devices that advertise any service UUID listed in
 * BleConnectionManager, asks DeviceRepository to connect each result, and forwards connection
 * events to a BluetoothListener that a subclass sets. On resume it registers repoListener with the
 * repository. If no device is connected, it shows an indicator and closes the screen after 5000 ms
 * unless onConnected for the repository's connected device cancels that timer first. Scanning
 * starts only when the GPS provider is on and coarse location is granted. On pause the scan stops,
 * disconnects are scheduled and every pending handler callback is dropped.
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
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanretra.elacsubs.R;
import com.lanretra.elacsubs.data.ble.BleConnectionManager;
import com.lanretra.elacsubs.data.ble.BleConnector;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;
import com.lanretra.elacsubs.data.DeviceRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Coarse location is the only permission checked before scanning and the only one requested,
     * under code 1339.
     */
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
    //declare bluetooth adapter
    private BluetoothAdapter bluetoothAdapter;
    LocationManager locationManager;

    /**
     * Built once in onCreate and passed with scanFilters on every startScan.
     */
    ScanSettings scanSettings;
    /**
     * Created in onCreate on the main thread; it holds the 5000 ms finish timer that onPause and
     * onConnected remove.
     */
    Handler handler;
    /**
     * Visible while the repository has no connected device, hidden once that device reports
     * connected.
     */
    RelativeLayout indicatorView;

    /**
     * Stays false if the provider check in enableScan throws, so the location dialog is shown in
     * that case.
     */
    boolean gpsEnabled = false;
    /**
     * One filter per service UUID; a result needs to match any one of them.
     */
    List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Stops a second scan from starting with the same callback. Only stopScan clears it.
     */
    boolean scanning = false;
    /**
     * Set by requestBluetoothEnable so the enable prompt opens once; startScan clears it once
     * Bluetooth is on.
     */
    boolean bluetoothRequested = false;
    /**
     * True from the end of onResume until onPause; onDisconnected closes the screen only while it
     * is true.
     */
    boolean resumed = false;


    DeviceRepository deviceStore;
    Toolbar toolbar;

    /**
     * May be null; every use in this class checks for null first.
     */
    BluetoothListener listener;

    public void setListener(BluetoothListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        ScanFilter.Builder sfb = new ScanFilter.Builder();
        // One builder is reused, but each build() snapshots the UUID set just before it, so each
        // filter carries a single UUID.
        for (String id: BleConnectionManager.serviceUuids){
            scanFilters.add(sfb.setServiceUuid(new ParcelUuid(UUID.fromString(id))).build());
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The adapter is null where the device has no Bluetooth, which is why isBluetoothEnabled
        // and stopScan test for null.
        bluetoothAdapter = ((BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        deviceStore = DeviceRepository.getInstance(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.action_bar);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden onBackPressed, so the listener's canGoBack still
                // decides.
                BaseActivity.this.onBackPressed();
            }
        });

        handler = new Handler();

        indicatorView = (RelativeLayout) findViewById(R.id.indicator_view);
    }


    @Override
    public void onBackPressed() {
        // With no listener, or one that returns false, the back press is ignored.
        if (listener != null && listener.canGoBack()){
            super.onBackPressed();
        }
    }

    /**
     * Calls the superclass directly and so skips canGoBack; the timeout and the disconnect handler
     * close the screen through this.
     */
    public void finishActivity(){
        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();

        deviceStore.setListener(repoListener);

        // Example: the screen opens with no connected device, so the indicator shows and the
        // screen closes 5000 ms later unless the device connects or onPause removes the timer.
        if (deviceStore.getConnectedDevice() == null){
            indicatorView.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            }, 5000);
        }

        // When this fails, enableScan is not called, so onResume never requests the permission or
        // shows the location dialog itself.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && EasyPermissions.hasPermissions(this, locationPermissions)) {
            enableScan();
        } else {
            if (listener != null){
                listener.onScanUnavailable();
            }
        }

        // Set last, after the timer and scan checks above.
        resumed = true;

    }


    @Override
    public void onPause() {
        super.onPause();
        stopScan();

        deviceStore.scheduleDisconnectAll();
        resumed = false;
        // A null token removes all callbacks and messages, including the pending finish.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since a single permission is requested;
        // EasyPermissions then calls enableScan again on a grant.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            if (listener != null){
                listener.onScanUnavailable();
            }
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions reruns this method once request 1339 is granted.
     */
    @AfterPermissionGranted(1339)
    private void enableScan() {
        if (EasyPermissions.hasPermissions(this, locationPermissions)) {
            // Have permission, do the thing!
            Log.d("BaseActivity", "Location Permission granted");

            try {
                // Checked again because this method is also reached after a grant, not only from
                // onResume.
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {
                Log.d("BaseActivity", "Failed to check location enabled");
            }

            // The dialog does not start a scan; the next onResume, after returning from the
            // settings screen, does so if location is now on.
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
            Log.d("BaseActivity", "Permission Denied");
            EasyPermissions.requestPermissions(
                    this,
                    "elacsubs needs access to fine location in order to use Bluetooth",
                    1339,
                    locationPermissions);
        }
    }

    public void startScan(){
        Log.i("BaseActivity", "startScan1");
        Log.i("BaseActivity", "BLE ADAPTER ENABLED: "+ isBluetoothEnabled());
        if (isBluetoothEnabled() && !scanning){
            Log.i("BaseActivity", "startScan2");

            scanning = true;

            // The same scanCallback instance must reach stopScan for the scan to be stopped.
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);

        }
        // When Bluetooth is off, the user is asked to enable it instead of scanning.
        // The flag is cleared only once Bluetooth is on, so a declined prompt is not shown again
        // on every resume.
        if (!isBluetoothEnabled()){
            requestBluetoothEnable();
        } else {
            bluetoothRequested = false;
        }
    }

    private void stopScan(){
        Log.i("BaseActivity", "stopScan1");
        if (scanning){
            Log.i("BaseActivity", "stopScan2");
            // getBluetoothLeScanner returns null while Bluetooth is off.
            if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null){
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }

            // Cleared even when the scanner was unavailable, so a later startScan is not blocked.
            scanning = false;
        }
    }


    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Repeated results for the same device reach connect each time.
            if (listener != null) listener.onDeviceFound(result.getDevice());
            deviceStore.connect(result.getDevice(),repoListener);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged; scanning stays true, so startScan will not retry until onPause runs
            // stopScan.
            Log.d("BaseActivity", "Scan Failed");
        }
    };

    public boolean isBluetoothEnabled() {
        // A missing adapter counts as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void requestBluetoothEnable() {
        if (!bluetoothRequested) {
            bluetoothRequested = true;
            Log.d("BaseActivity", "Turning BLE on");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // This class does not read the result of request 1337; when the prompt closes,
            // onResume runs again and repeats the scan checks.
            startActivityForResult(enableBtIntent, 1337);
        }
    }


    /**
     * Registered with the repository in onResume and passed to every connect call.
     */
    BleConnector.ConnectionListener repoListener = new BleConnector.ConnectionListener() {

        @Override
        public void onConnecting(BluetoothDevice device) {

        }

        @Override
        public void onReady(BluetoothDevice device) {

        }

        @Override
        public void onConnected(DeviceService device) {
            if (listener != null) listener.onConnected(device);
            // Only the repository's connected device, matched by address, cancels the timeout and
            // hides the indicator; other devices only reach the listener.
            if (deviceStore.getConnectedDevice() != null && device.getDevice().getAddress().equals(deviceStore.getConnectedDevice().getAddress())){
                handler.removeCallbacksAndMessages(null);
                indicatorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onDisconnecting(BluetoothDevice device) {

        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            if (listener != null)listener.onDisconnected(device);
            // Matched by address, and only while resumed. A disconnect seen after onPause leaves
            // the screen open.
            if (device.equals(deviceStore.getConnectedDevice()) && resumed){
                // Uses finishActivity, so canGoBack does not block closing after a disconnect.
                finishActivity();
            }
        }

        @Override
        public void onPacket(BluetoothDevice device, DeviceMessage message, int seq) {
            // Packets from devices other than the connected one, matched by address, are dropped
            // here.
            if (listener != null && device.equals(deviceStore.getConnectedDevice())){
                listener.onPacket(device, message, seq);
            }
        }
    };
}
