/*
 * Lets the user pick one of three power modes with radio buttons and set a power threshold with a
 * throttled slider, passing each choice to DeviceRepository. The controls are refreshed from the
 * repository's active state in two places: onResume, when the screen is shown, and onPacket, when
 * a power mode or threshold packet arrives. The slider is zero-based while the threshold is
 * one-based, so every read subtracts one and every write adds one. The layout is inflated into the
 * base activity's content view, and the activity registers itself as its own Bluetooth listener.
 */
package com.lanretra.elacsubs;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretra.elacsubs.base.BaseActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.custom.ThrottledSlider;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;

public class AutoOffOnActivity extends BaseActivity implements BluetoothListener
{
    /**
     * Holds the active device state read in onResume and onPacket, and receives the mode and
     * threshold the user sets.
     */
    DeviceRepository deviceRepository;
    ThrottledSlider thresholdSlider;
    TextView        thresholdLabel;
    RadioButton     manualRadio, autoOffOnRadio, v12Radio;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_auto_off_on, contentView, true);
        // Registering here is what routes onPacket and the other callbacks below to this activity.
        this.setListener(this);

        deviceRepository = DeviceRepository.getInstance(getApplicationContext());

        manualRadio = (RadioButton) this.findViewById(R.id.manual_rdio);
        autoOffOnRadio = (RadioButton) this.findViewById(R.id.auto_off_on_rdio);
        v12Radio = (RadioButton) this.findViewById(R.id.v12_rdio);

        // All three radios are set by hand in each handler so that exactly one stays checked. The
        // index passed to setPowerMode matches the case numbers used in onResume.
        manualRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                deviceRepository.setPowerMode(0);

                manualRadio.setChecked(true);
                autoOffOnRadio.setChecked(false);
                v12Radio.setChecked(false);
            }
        });

        autoOffOnRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                deviceRepository.setPowerMode(1);

                manualRadio.setChecked(false);
                autoOffOnRadio.setChecked(true);
                v12Radio.setChecked(false);
            }
        });

        v12Radio.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                deviceRepository.setPowerMode(2);

                manualRadio.setChecked(false);
                autoOffOnRadio.setChecked(false);
                v12Radio.setChecked(true);
            }
        });

        /////////////////////////////////////////
        // Threshold Slider
        thresholdLabel = (TextView) this.findViewById(R.id.threshold_label);
        thresholdSlider = (ThrottledSlider) this.findViewById(R.id.threshold_seeker);
        thresholdSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener()
        {
            // Runs on every slider move and only updates the label; nothing reaches the repository
            // until onThrottledValue. The + is evaluated before the string concatenation, so
            // progress 4 shows "5".
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                thresholdLabel.setText(progress + 1 + "");
            }

            @Override public void onThrottledValue(int value)
            {
                // The throttled value is shifted the same way, so progress 9 becomes threshold 10,
                // both shown and passed to setPowerThreshold.
                thresholdLabel.setText((value + 1) + "");
                deviceRepository.setPowerThreshold(value + 1);
            }
        });
    }

    @Override protected void onResume()
    {
        super.onResume();

        // Without an active state the controls keep whatever they showed before.
        if (deviceRepository.getActiveState() != null)
        {
            thresholdLabel.setText("" + deviceRepository.getActiveState().getPowerThreshold());
            // Threshold 5 puts the slider at progress 4, the inverse of the +1 applied when the
            // user drags it.
            thresholdSlider.setProgress(deviceRepository.getActiveState().getPowerThreshold() - 1);

            // A power mode other than 0, 1 or 2 matches no case and leaves the radios as they
            // were.
            switch (deviceRepository.getActiveState().getPowerMode())
            {
                case 0:
                    manualRadio.setChecked(true);
                    autoOffOnRadio.setChecked(false);
                    v12Radio.setChecked(false);
                    break;

                case 1:
                    manualRadio.setChecked(false);
                    autoOffOnRadio.setChecked(true);
                    v12Radio.setChecked(false);
                    break;

                case 2:
                    manualRadio.setChecked(false);
                    autoOffOnRadio.setChecked(false);
                    v12Radio.setChecked(true);
                    break;
            }
        }
    }

    /**
     * A packet only triggers a reread of the repository's active state; the packet body is not
     * read here, and other commands are ignored.
     */
    @Override public void onPacket(BluetoothDevice device, DeviceMessage packet, int seq)
    {
        switch (packet.getCommand())
        {
            case "0022": // power mode
                switch (deviceRepository.getActiveState().getPowerMode())
                {
                    case 0:
                        manualRadio.setChecked(true);
                        autoOffOnRadio.setChecked(false);
                        v12Radio.setChecked(false);
                        break;

                    case 1:
                        manualRadio.setChecked(false);
                        autoOffOnRadio.setChecked(true);
                        v12Radio.setChecked(false);
                        break;

                    case 2:
                        manualRadio.setChecked(false);
                        autoOffOnRadio.setChecked(false);
                        v12Radio.setChecked(true);
                        break;
                }
                break;

            case "0023": // power threshold
                thresholdLabel.setText("" + deviceRepository.getActiveState().getPowerThreshold());
                thresholdSlider.setProgress(deviceRepository.getActiveState().getPowerThreshold() - 1);
                break;
        }
    }

    /**
     * Connection and scan events need no action on this screen.
     */
    @Override public void onConnecting(BluetoothDevice device)
    {

    }

    @Override public void onConnected(DeviceService service)
    {

    }

    @Override public void onDisconnected(BluetoothDevice device)
    {

    }

    @Override public void onDisconnecting(BluetoothDevice device)
    {

    }

    @Override public void onReady(BluetoothDevice device)
    {

    }

    @Override public void onDeviceFound(BluetoothDevice device)
    {

    }

    @Override public void onScanUnavailable()
    {

    }

    @Override public void onScanStarted()
    {

    }

    @Override public boolean canGoBack()
    {
        return true;
    }
}
