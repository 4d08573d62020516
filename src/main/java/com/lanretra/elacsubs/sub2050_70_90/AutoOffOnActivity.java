/*
 * Lets the user set a power mode with a switch and a power threshold with a slider, writing both
 * to the shared DeviceRepository. Values go out from the user to the repository. They come back in
 * from the active device state in onResume, and when a packet with command "0022" or "0023"
 * arrives. The slider is zero-based while the stored threshold starts at 1, so each direction
 * shifts by one.
 */
package com.lanretra.elacsubs.sub2050_70_90;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretra.elacsubs.R;
import com.lanretra.elacsubs.base.BaseActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.custom.ThrottledSlider;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;

public class AutoOffOnActivity extends BaseActivity implements BluetoothListener {

    TextView thresholdLabel;
    Switch autoOffSwitch;
    DeviceRepository settings;
    ThrottledSlider thresholdSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout content = findViewById(R.id.content_view);
        // The screen's layout is inflated into the content view that BaseActivity provides, not
        // set as the whole window content.
        getLayoutInflater().inflate(R.layout.sub2050_70_90_s10_12eq_activity_auto_off_on, content, true);
        setListener(this);

        settings = DeviceRepository.getInstance(getApplicationContext());

        autoOffSwitch = findViewById(R.id.auto_off_on_switch);
        // A click listener, not a checked-change listener, so the setChecked calls in onResume and
        // onPacket update the display without writing the mode back.
        autoOffSwitch.setOnClickListener(v -> AutoOffOnActivity.this.onSwitchClicked(v));

        thresholdLabel = findViewById(R.id.threshold_label);
        thresholdSlider = findViewById(R.id.threshold_seeker);

        thresholdSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener( ) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                thresholdLabel.setText("" + (progress + 1));
            }

            @Override
            public void onThrottledValue(int progress) {
                thresholdLabel.setText("" + (progress + 1));
                // Progress 0 stores threshold 1, so a slider at 9 stores 10.
                settings.setPowerThreshold(progress + 1);
            }
        });

    }

    private void onSwitchClicked(View v) {
        boolean checked = ((Switch) v).isChecked();
        // Mode 1 when checked and 0 otherwise; onResume and onPacket read it back with == 1.
        settings.setPowerMode(checked ? 1 : 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without an active state the controls keep their layout defaults.
        if (settings.getActiveState() != null) {
            thresholdLabel.setText("" + settings.getActiveState().getPowerThreshold());
            // Reverses the +1 used when writing: threshold 5 puts the slider at 4.
            thresholdSlider.setProgress(settings.getActiveState().getPowerThreshold() - 1);
            autoOffSwitch.setChecked(settings.getActiveState().getPowerMode() == 1);
        }
    }

    /**
     * The connection and scan callbacks do nothing on this screen.
     */
    @Override
    public void onConnecting(BluetoothDevice device) { }

    @Override
    public void onConnected(DeviceService service) { }

    @Override
    public void onDisconnecting(BluetoothDevice device) { }

    @Override
    public void onDisconnected(BluetoothDevice device) { }

    @Override
    public void onReady(BluetoothDevice device) { }

    @Override
    public void onDeviceFound(BluetoothDevice device) { }

    @Override
    public void onScanUnavailable() { }


    @Override
    public void onScanStarted() { }

    @Override
    public boolean canGoBack() { return true; }

    @Override
    public void onPacket(BluetoothDevice device, DeviceMessage message, int seq) {
        // Each handled command refreshes one control from the active state; any other command is
        // ignored.
        switch (message.getCommand()) {
            case "0022":
                autoOffSwitch.setChecked(settings.getActiveState().getPowerMode() == 1);
                break;
            case "0023":
                thresholdLabel.setText("" + settings.getActiveState().getPowerThreshold());
                thresholdSlider.setProgress(settings.getActiveState().getPowerThreshold() - 1);
                break;
        }
    }
}
