/*
 * Lists discovered devices, opens setup for a tapped device, and lets the user push one of four
 * presets to every known device at once. The adapter is built over the base activity's device list
 * and refreshed on resume, connection, disconnection and command 0024 packets. Whether the list or
 * the search label is shown depends on the adapter's row count. selectedMode is shared by the
 * button handlers, highlightSelectedMode and onPacket: buttons set it, the first preset report
 * after each resume overwrites it, and later reports that differ from it cause the preset to be
 * resent to that device.
 */
package com.lanretra.elacsubs;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretra.elacsubs.adapter.DiscoveryListAdapter;
import com.lanretra.elacsubs.base.BaseDiscoveryActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;

public class DiscoveryActivity extends BaseDiscoveryActivity implements BluetoothListener
{
    DiscoveryListAdapter deviceAdapter;
    ListView             deviceList;

    View searchLabelContainer;
    TextView searchLabel;

    Button  mode1Button, mode2Button, mode3Button, mode4Button;
    LinearLayout buttonsContainer;

    DeviceRepository deviceRepository;
    /**
     * -1 means no mode chosen yet; highlightSelectedMode then takes it from the first listed
     * device.
     */
    int              selectedMode = -1;

    /**
     * Reset to true in onResume so the first preset report after each resume sets selectedMode
     * instead of being corrected.
     */
    boolean adoptNextPreset = true;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
        View mainView = this.getLayoutInflater().inflate(R.layout.activity_discovery, contentView, true);
        this.setListener(this);

        deviceRepository = DeviceRepository.getInstance(getApplicationContext());

        buttonsContainer = (LinearLayout) this.findViewById(R.id.buttons_container);
        searchLabelContainer = this.findViewById(R.id.search_label_container);
        searchLabel = (TextView) this.findViewById(R.id.search_label);

        deviceAdapter = new DiscoveryListAdapter(this.getDevices(), this);
        deviceList = (ListView) mainView.findViewById(R.id.discovery_list);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The device is found by the address text shown in the tapped row, not by
                // position, so the row's sub_address view has to hold the device address.
                deviceRepository.setConnectedDevice(
                        deviceRepository.findDeviceByAddress(
                                ((TextView)view.findViewById(R.id.sub_address)).getText().toString()
                        ));

                Intent next = new Intent(getBaseContext(), SetupActivity.class);
                startActivity(next);
            }
        });

        mode1Button = (Button) this.findViewById(R.id.btn1);
        mode1Button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Each mode button sends its preset to every device the repository knows, then
                // records it and moves the highlight; buttons 1 to 4 map to presets 0 to 3.
                for (BluetoothDevice device : deviceRepository.getDevices())
                    sendPreset(device, 0);

                selectedMode = 0;
                highlightSelectedMode();
            }
        });

        mode2Button = (Button) this.findViewById(R.id.btn2);
        mode2Button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                for (BluetoothDevice device : deviceRepository.getDevices())
                    sendPreset(device, 1);

                selectedMode = 1;
                highlightSelectedMode();
            }
        });

        mode3Button = (Button) this.findViewById(R.id.btn3);
        mode3Button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                for (BluetoothDevice device : deviceRepository.getDevices())
                    sendPreset(device, 2);

                selectedMode = 2;
                highlightSelectedMode();
            }
        });

        mode4Button = (Button) this.findViewById(R.id.btn4);
        mode4Button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                for (BluetoothDevice device : deviceRepository.getDevices())
                    sendPreset(device, 3);

                selectedMode = 3;
                highlightSelectedMode();
            }
        });
    }

    /**
     * Returns every mode button to the unselected background so that, after highlightSelectedMode
     * sets the chosen one, only one is highlighted.
     */
    public void resetModeButtons()
    {
        mode1Button.setBackgroundResource(R.drawable.mode_btn);
        mode2Button.setBackgroundResource(R.drawable.mode_btn);
        mode3Button.setBackgroundResource(R.drawable.mode_btn);
        mode4Button.setBackgroundResource(R.drawable.mode_btn);
    }

    @Override public void onResume()
    {
        super.onResume();

        adoptNextPreset = true;

        deviceAdapter.notifyDataSetChanged();

        // With exactly one adapter row the list and mode buttons are hidden and the search label
        // shown; any other count shows the list and buttons and restores the highlight.
        if (deviceAdapter.getCount() == 1)
        {
            buttonsContainer.setVisibility(View.INVISIBLE);

            deviceList.setVisibility(View.INVISIBLE);

            searchLabelContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            deviceList.setVisibility(View.VISIBLE);

            searchLabelContainer.setVisibility(View.INVISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);

            highlightSelectedMode();
        }
    }

    /**
     * A new connection shows the list and buttons whatever the row count.
     */
    @Override public void onConnected(DeviceService service)
    {
        deviceAdapter.notifyDataSetChanged();

        buttonsContainer.setVisibility(View.VISIBLE);

        deviceList.setVisibility(View.VISIBLE);

        searchLabelContainer.setVisibility(View.INVISIBLE);
    }

    public void highlightSelectedMode()
    {
        // Example: nothing selected yet and the first device reports preset 2, so selectedMode
        // becomes 2 and mode3Button is highlighted.
        if (selectedMode == -1 && getDevices().size() > 0)
            selectedMode = getDevices().get(0).getPreset();

        if (selectedMode != -1)
        {
            // Values outside 0 to 3 match no case, so no button is reset or highlighted.
            switch (selectedMode)
            {
                case 0:
                    resetModeButtons();
                    mode1Button.setBackgroundResource(R.drawable.mode_btn_selected);
                    break;

                case 1:
                    resetModeButtons();
                    mode2Button.setBackgroundResource(R.drawable.mode_btn_selected);
                    break;

                case 2:
                    resetModeButtons();
                    mode3Button.setBackgroundResource(R.drawable.mode_btn_selected);
                    break;

                case 3:
                    resetModeButtons();
                    mode4Button.setBackgroundResource(R.drawable.mode_btn_selected);
                    break;
            }
        }
    }

    @Override public void onDisconnected(BluetoothDevice device)
    {
        deviceAdapter.notifyDataSetChanged();

        // Only hides; unlike onResume there is no branch here that shows the list again.
        if (deviceAdapter.getCount() == 1)
        {
            buttonsContainer.setVisibility(View.INVISIBLE);

            deviceList.setVisibility(View.INVISIBLE);

            searchLabelContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onPacket(BluetoothDevice device, DeviceMessage packet, int seq)
    {
        switch (packet.getCommand())
        {
            // Command 0024 only redraws the list so its rows reflect the repository's data.
            case "0024":
                deviceAdapter.notifyDataSetChanged();
                break;

            // Example: selectedMode 1 and a later report of preset 3 sends preset 1 to that
            // device; a report of 1 sends nothing.
            case "004A":
                // The first report after resume sets the selection; later devices get the selected mode
                // unless they already report it, so a device's answer to the mode sent is not resent
                if (adoptNextPreset)
                {
                    adoptNextPreset = false;
                    selectedMode = deviceRepository.getStates().get(device).getPreset();
                    highlightSelectedMode();
                }
                else if (deviceRepository.getStates().get(device).getPreset() != selectedMode)
                    sendPreset(device, selectedMode);
                break;
        }
    }

    /**
     * Both scan callbacks only change the text of the search label, which is visible while the
     * list is hidden.
     */
    @Override public void onScanUnavailable()
    {
        searchLabel.setText("Unable to start scan");
    }

    @Override public void onScanStarted()
    {
        searchLabel.setText("Searching for Subwoofers");
    }

    @Override public void onConnecting(BluetoothDevice device)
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

    @Override public boolean canGoBack()
    {
        return true;
    }
}
