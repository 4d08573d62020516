/*
 * Shows the details of the active device (firmware, hardware, manufacturer, model, IP address)
 * and, for some models, offers a device reset behind a confirmation dialog. onCreate inflates this
 * screen into the base activity's content area and fetches the shared DeviceRepository. onResume
 * then copies the repository's active state into the views each time the screen comes to the
 * foreground. The reset button opens a dialog whose reset choice calls the repository's
 * resetDevice. Every Bluetooth listener callback is empty, so connection events never refresh this
 * screen.
 */
package com.lanretra.elacsubs;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretra.elacsubs.base.BaseActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;

public class AboutActivity extends BaseActivity implements BluetoothListener {

    TextView firmwareView;
    TextView hardwareView;
    TextView manufacturerView;
    TextView modelView;
    TextView ipAddressView;
    View ipAddressContainer;
    ImageView productImage;
    DeviceRepository manager;
    Button resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is added as a child of the base activity's content_view rather than set as
        // the whole content, so the findViewById lookups below must run after this inflate.
        RelativeLayout view = (RelativeLayout)findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_about, view, true);
        setListener(this);
        manager = DeviceRepository.getInstance(getApplicationContext());

        firmwareView = (TextView)findViewById(R.id.firmware);
        hardwareView = (TextView)findViewById(R.id.hardware);
        manufacturerView = (TextView)findViewById(R.id.manufacturer);
        modelView = (TextView)findViewById(R.id.model);
        ipAddressView = (TextView)findViewById(R.id.ip_address);
        ipAddressContainer = findViewById(R.id.ip_address_container);
        productImage = (ImageView)findViewById(R.id.product);
        resetButton = (Button) findViewById(R.id.reset_btn);


    }

    @Override
    public boolean canGoBack() {
        // Returns true on every call, so back navigation is allowed from this screen.
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();

        // With no active state, every view keeps its layout default. Refreshing here rather than
        // in onCreate picks up a device change made while another screen was in front.
        if(manager.getActiveState() != null){
            firmwareView.setText(manager.getActiveState().getFirmwareVersion());
            hardwareView.setText(manager.getActiveState().getHardwareVersion());
            manufacturerView.setText(manager.getActiveState().getManufacturerName());
            modelView.setText(manager.getActiveState().getModelName());
            ipAddressView.setText(manager.getActiveState().getIpAddress());

            // The model UUID is matched against fixed strings to choose the product image. The
            // first match also hides the IP row. An unmatched UUID keeps the layout's default
            // image and IP row.
            if (manager.getActiveState().getModelUuid().equals("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                ipAddressContainer.setVisibility(View.GONE);
                productImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.on_wall));
            } else if (manager.getActiveState().getModelUuid().equals("3fa47244-e871-4adf-8a1f-8b02c438926e")) {
                productImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.s10eq_prod_img));
            } else if (manager.getActiveState().getModelUuid().equals("57047866-4794-421b-bacf-68a120b4f339") || manager.getActiveState().getModelUuid().equals("d2846bcd-572b-4d51-9565-447b838d9a04")) {
                productImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sub2070_prod_img));
            }

            // A separate check for the three other UUIDs hides the IP row and reveals the reset
            // button. The first UUID and unknown models never get a reset button from this code.
            if (manager.getActiveState().getModelUuid().equals("57047866-4794-421b-bacf-68a120b4f339") || manager.getActiveState().getModelUuid().equals("d2846bcd-572b-4d51-9565-447b838d9a04") ||
                    manager.getActiveState().getModelUuid().equals("3fa47244-e871-4adf-8a1f-8b02c438926e")) {
                ipAddressContainer.setVisibility(View.GONE);
                resetButton.setVisibility(View.VISIBLE);
                resetButton.setOnClickListener(view -> showResetDialog(view));
            }
        }
    }

    private void showResetDialog(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_reset_confirmation, null));

        // show() both creates and displays the dialog. The custom view's buttons can only be found
        // after that, so the lookups below must follow it.
        AlertDialog dialog = builder.show();

        //Reset button onClick
        Button resetBtn = (Button) dialog.findViewById(R.id.reset_btn);
        // v is the screen's reset button, and its context is later used for the toast.
        resetBtn.setOnClickListener(view -> performReset(v, dialog, view));

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(view -> dismissDialog(dialog, view));
    }

    private void performReset(View v, AlertDialog dialog, View view){
        manager.resetDevice();
        Toast.makeText(v.getContext(), "Resetting the Device", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    /**
     * Static because it needs only the dialog passed in.
     */
    private static void dismissDialog(AlertDialog dialog, View view){
        dialog.dismiss();
    }

    /**
     * Bluetooth events are ignored here, so the displayed details change only on the next
     * onResume.
     */
    @Override
    public void onScanStarted() {

    }

    @Override
    public void onConnecting(BluetoothDevice device) {

    }

    @Override
    public void onConnected(DeviceService service) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {

    }

    @Override
    public void onDisconnecting(BluetoothDevice device) {

    }

    @Override
    public void onReady(BluetoothDevice device) {

    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void onScanUnavailable() {

    }

    @Override
    public void onPacket(BluetoothDevice device, DeviceMessage packet, int seq) {

    }
}
