/*
 * Shows the settings screen for the connected subwoofer: an eight-row list built by
 * SetupListAdapter, a title bar that shows and renames the device, and click routing from list
 * rows to detail screens. The rows, the title and the rename dialog all read from the shared
 * DeviceRepository singleton, and renaming is written back through it. The list is redrawn on
 * resume and when certain packets reach onPacket, so the rows show state that changed elsewhere.
 * Model-specific screens are chosen by comparing the active state's model UUID against fixed
 * strings.
 */
package com.lanretra.elacsubs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretra.elacsubs.adapter.SetupListAdapter;
import com.lanretra.elacsubs.base.BaseActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;

public class SetupActivity extends BaseActivity implements BluetoothListener {

    /**
     * Built in onCreate and redrawn from onResume and onPacket; its row positions are the
     * positions the click handler below switches on.
     */
    SetupListAdapter setupAdapter;
    /**
     * Repository singleton from DeviceRepository.getInstance; its active state supplies the title,
     * the rename dialog's starting text and the model UUID checks.
     */
    DeviceRepository subRepository;

    /**
     * Returns true for a non-empty name made only of ASCII characters, and otherwise shows a toast
     * with the reason and returns false. The \A and \z anchors make matches test the whole string.
     * An empty string passes the regex, so an empty name gets only "Name is empty", while a name
     * such as "Sub é" gets "Invalid character".
     */
    public boolean isValidName(String name) {
        String message = "";
        if ((name.length() > 0 & name.matches("\\A\\p{ASCII}*\\z")))
            return true;
        else {
            if (name.length() <= 0) {
                message += "Name is empty";
            }
            if (!name.matches("\\A\\p{ASCII}*\\z")) {
                if (message.length() == 0)
                    message += "Invalid character";
                else
                    message += " & Invalid character";
            }
            if (message.length() > 0) {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }


    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SetupActivity", "onCreate");
        // The base layout supplies content_view, and this screen's layout is attached into it, so
        // the findViewById calls below can reach the list and the action bar views.
        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_setup, contentView, true);
        // Registers this activity through setListener as its BluetoothListener; of these
        // callbacks, only onPacket does any work here.
        setListener(this);
        subRepository = DeviceRepository.getInstance(getApplicationContext());
        // The adapter fetches the same repository singleton, so the list and this activity read
        // one active state.
        setupAdapter = new SetupListAdapter(this);
        ListView list = (ListView) findViewById(R.id.sub_control_list);
        list.setAdapter(setupAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent activity;
                // Rows 0 and 1 are sliders, so those positions have no case and a click on them
                // does nothing. Row 6's switch takes no focus, so the row's click opens Auto EQ setup.
                switch (position) {
                    case 2:
                        // Pick the Auto Off/On screen that matches the connected model
                        int defProfile;
                        // Maps the model UUID to a profile number from 0 to 5, or to -1 for any
                        // other UUID, and the next switch turns that number into a screen. For
                        // example, the UUID whose case sets 2 opens the sub3070 AutoOffOnActivity,
                        // and an unknown UUID falls through to the default AutoOffOnActivity in
                        // this package.
                        switch (subRepository.getActiveState().getModelUuid()) {
                            case "49535343-fe7d-4ae5-8fa9-9fafd205e455":
                                defProfile = 1;
                                break;
                            case "5f317bff-5772-4385-91a8-a2bc7f5cfd2a":
                                defProfile = 0;
                                break;
                            case "4719bb98-1515-4f2b-a0c1-35b860d52170":
                                defProfile = 2;
                                break;
                            case "57047866-4794-421b-bacf-68a120b4f339":
                                defProfile = 3;
                                break;
                            case "d2846bcd-572b-4d51-9565-447b838d9a04":
                                defProfile = 4;
                                break;
                            case "3fa47244-e871-4adf-8a1f-8b02c438926e":
                                defProfile = 5;
                                break;
                            default:
                                defProfile = -1;
                                break;
                        }
                        // Profiles 0 and 1 share the sub3010 screen, and profiles 3, 4 and 5 share
                        // the sub2050_70_90 screen.
                        switch (defProfile) {
                            case 0:
                            case 1:
                                activity = new Intent(getBaseContext(), com.lanretra.elacsubs.sub3010.AutoOffOnActivity.class);
                                break;
                            case 2:
                                activity = new Intent(getBaseContext(), com.lanretra.elacsubs.sub3070.AutoOffOnActivity.class);
                                break;
                            case 3:
                            case 4:
                            case 5:
                                activity = new Intent(getBaseContext(), com.lanretra.elacsubs.sub2050_70_90.AutoOffOnActivity.class);
                                break;
                            default:
                                activity = new Intent(getBaseContext(), AutoOffOnActivity.class);
                                break;
                        }
                        startActivity(activity);
                        break;
                    case 3:
                        activity = new Intent(getBaseContext(), LPFActivity.class);
                        startActivity(activity);
                        break;
                    case 4:
                        // Only the UUID that maps to profile 5 above opens the sub2050_70_90 PEQ
                        // screen; every other model, known or unknown, opens the generic
                        // PEQActivity.
                        switch (subRepository.getActiveState().getModelUuid()) {
                            case "3fa47244-e871-4adf-8a1f-8b02c438926e":
                                activity = new Intent(getBaseContext(), com.lanretra.elacsubs.sub2050_70_90.PEQActivity.class);
                                break;
                            default:
                                activity = new Intent(getBaseContext(), PEQActivity.class);
                                break;
                        }
                        startActivity(activity);
                        break;
                    case 5:
                        activity = new Intent(getBaseContext(), AutoEqActivity.class);
                        startActivity(activity);
                        break;
                    case 6:
                        activity = new Intent(getBaseContext(), AutoEqSetupActivity.class);
                        startActivity(activity);
                        break;
                    case 7:
                        activity = new Intent(getBaseContext(), AboutActivity.class);
                        startActivity(activity);
                        break;
                }
            }
        });

        // Hides the back arrow and shows the title container, which is also the tap target that
        // opens the rename dialog.
        ImageView backArrow = (ImageView) findViewById(R.id.action_bar_image);
        backArrow.setVisibility(View.INVISIBLE);
        LinearLayout titleContainer = (LinearLayout) findViewById(R.id.action_bar_text_container);
        titleContainer.setVisibility(View.VISIBLE);
        final TextView titleView = (TextView) findViewById(R.id.action_bar_text);
        // With no connected device, the title keeps the text from its layout.
        if (subRepository.getConnectedDevice() != null)
            titleView.setText(subRepository.getActiveState().getName());
        titleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogCustom);
                builder.setView(getLayoutInflater().inflate(R.layout.dialog_name_change, null));
                // The dialog appears only while a device is connected; otherwise a tap on the
                // title does nothing.
                if (subRepository.getConnectedDevice() != null) {
                    // The dialog's views are looked up after show, because AlertDialog builds its
                    // content when it is shown, and a lookup before that would find nothing.
                    final AlertDialog dialog = builder.show();
                    final EditText text = (EditText) dialog.findViewById(R.id.sub_edit_text);
                    Button saveButton = (Button) dialog.findViewById(R.id.save_sub_name);
                    // Prefills the editor with the current title, so the user edits the existing
                    // name.
                    text.setText(titleView.getText());
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An invalid name leaves the dialog open, with isValidName's toast
                            // giving the reason. A valid name updates the title and the device's
                            // name before the dialog closes.
                            if (isValidName(text.getText().toString())) {
                                titleView.setText(text.getText().toString());
                                subRepository.setDeviceName(text.getText().toString());
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row from repository state, picking up changes made while another screen
        // was on top.
        setupAdapter.notifyDataSetChanged();
    }

    /**
     * This screen takes no action on scan, connection, disconnection or ready callbacks; only
     * onPacket below reacts.
     */
    @Override
    public void onScanStarted() {

    }

    @Override
    public void onScanUnavailable() {

    }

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
    public void onPacket(BluetoothDevice device, DeviceMessage message, int seq) {
        Log.d("SetupActivity", "onDeviceDataChanged");
        // A packet with one of these four command codes triggers a full list redraw, so the rows
        // re-read repository values; any other command is only logged.
        switch (message.getCommand()) {
            case "0170":
            case "0172":
            case "0049":
            case "004B":
                setupAdapter.notifyDataSetChanged();
                break;
        }
    }
}
