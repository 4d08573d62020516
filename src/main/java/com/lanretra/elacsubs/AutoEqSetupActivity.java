/*
 * Lets the user turn the device's automatic EQ on or off. The switch is dimmed to half alpha and
 * made unclickable whenever the active state is not calibrated, and otherwise shown fully with the
 * stored enabled value; the same check runs in onCreate and again in onPacket. A tap sends the
 * switch's new checked state as 1 or 0 through DeviceRepository.
 */
package com.lanretra.elacsubs;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.lanretra.elacsubs.base.BaseActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;

/**
 * Screen with one switch whose state is sent through setAutoEqEnabled. The switch is usable only
 * when the active state reports EQ available, and it is refreshed on "0170" and "0172" packets.
 */
public class AutoEqSetupActivity extends BaseActivity implements BluetoothListener {

    DeviceRepository settings;
    Switch eqSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout placeholder = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_auto_eq_setup, placeholder, true);
        setListener(this);
        // Bluetooth packet listener
        this.settings = DeviceRepository.getInstance(getApplicationContext());
        this.eqSwitch = (Switch) findViewById(R.id.eq_switch);
        this.eqSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isChecked is read inside the click handler, after the switch has already
                // toggled, so the new value is the one sent.
                boolean switchStatus = ((Switch) v).isChecked();
                AutoEqSetupActivity.this.settings.setAutoEqEnabled(switchStatus ? 1 : 0);
            }
        });
        // When EQ is unavailable, or no device state exists yet, the switch is dimmed and
        // unclickable, and its checked state is left as it was.
        if (this.settings.getActiveState() != null && this.settings.getActiveState().isAutoEqCalibrated()) {
            this.eqSwitch.setAlpha(1.0f);
            this.eqSwitch.setClickable(true);
            this.eqSwitch.setChecked(this.settings.getActiveState().isAutoEqEnabled());
            return;
        }
        this.eqSwitch.setAlpha(0.5f);
        this.eqSwitch.setClickable(false);
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void onPacket(BluetoothDevice device, DeviceMessage packet, int seq) {
        // Any other command is ignored.
        switch (packet.getCommand()) {
            // Both commands get the same handling: the calibrated flag and the enabled value are
            // read fresh from the active state, as in onCreate.
            case "0170":
            case "0172":
                if (!this.settings.getActiveState().isAutoEqCalibrated()) {
                    this.eqSwitch.setAlpha(0.5f);
                    this.eqSwitch.setClickable(false);
                    return;
                }
                this.eqSwitch.setAlpha(1.0f);
                this.eqSwitch.setClickable(true);
                this.eqSwitch.setChecked(this.settings.getActiveState().isAutoEqEnabled());
                return;
            default:
                return;
        }
    }

    /**
     * Connection and scan callbacks are left empty; only onPacket updates this screen.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onConnecting(BluetoothDevice device) {

    }

    @Override
    public void onConnected(DeviceService service) {

    }

    @Override
    public void onDisconnecting(BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {

    }

    @Override
    public void onReady(BluetoothDevice device) {

    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onScanUnavailable() {

    }
}
