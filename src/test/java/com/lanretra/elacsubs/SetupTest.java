package com.lanretra.elacsubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.standin.SubwooferStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SetupTest extends AppTestBase {

    @Test
    public void tappedDeviceOpensSetupAndIsRenamed() {
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:01", "Sub A", 0);
        SetupActivity setup = openSetup(sub, "Sub A");
        TextView title = setup.findViewById(R.id.action_bar_text);
        assertEquals("Sub A", title.getText().toString());

        setup.findViewById(R.id.action_bar_text_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.sub_edit_text);
        // An empty name is refused with a toast and the dialog stays open so the user can correct
        // it.
        text.setText("");
        dialog.findViewById(R.id.save_sub_name).performClick();
        assertEquals("Name is empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        text.setText("Den");
        dialog.findViewById(R.id.save_sub_name).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Den", title.getText().toString());
        waitFor(() -> "Den".equals(sub.valueOf("0024").getStringValue()));
    }

    @Test
    public void phaseAndDelaySlidersSendBandOneAndDelay() {
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:02", "Sub B", 0);
        SetupActivity setup = openSetup(sub, "Sub B");
        ListView list = setup.findViewById(R.id.sub_control_list);
        assertTrue(shows(row(list, 0), "180"));

        SeekBar phase = row(list, 0).findViewById(R.id.seeker);
        // A tap a quarter along the track must land strictly inside 0 to 180. Band 1's frequency
        // field is what carries the phase in degrees.
        touch(phase, .25f);
        int degrees = phase.getProgress();
        assertTrue(degrees > 0 && degrees < 180);
        waitFor(() -> sub.band(1).getFrequency() == degrees);
        // Idling lets the list rebind row 0 so its label shows the new value.
        idle();
        assertTrue(shows(row(list, 0), "" + degrees));

        SeekBar delay = row(list, 1).findViewById(R.id.seeker);
        touch(delay, .75f);
        int ms = delay.getProgress();
        assertTrue(ms > 0);
        // Delay is sent in tenths of a millisecond: for example, 25 ms arrives as 250. This
        // matches DeviceRepositoryTest, where a payload of 200 reads back as a delay of 20.
        waitFor(() -> sub.valueOf("004B").getIntValue() == ms * 10);
        waitFor(() -> shows(row(list, 1), "" + ms));
    }

    @Test
    public void autoEqSwitchSendsOnlyOnceCalibrated() {
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:03", "Sub C", 0);
        SetupActivity setup = openSetup(sub, "Sub C");
        ListView list = setup.findViewById(R.id.sub_control_list);
        View off = row(list, 6).findViewById(R.id.switch1);
        assertFalse(off.isClickable());
        // Setup draws the locked switch at 0.25 opacity, while AutoEqSetupActivity uses 0.5 for
        // the same state.
        assertEquals(.25f, off.getAlpha(), 0);

        // The device reports a finished calibration: the stand-in holds "0170" = 1 and notifies it.
        repository.sendToConnected(new DeviceMessage("0170", 1, 1));
        // The row is fetched again on every poll, and once more afterwards, because the list
        // rebinds its views when the calibration arrives.
        waitFor(() -> row(list, 6).findViewById(R.id.switch1).isClickable());
        View on = row(list, 6).findViewById(R.id.switch1);
        assertEquals(1f, on.getAlpha(), 0);
        on.performClick();
        waitFor(() -> sub.valueOf("0172").getIntValue() == 1);
    }

    @Test
    public void genericAutoOffOnSendsModeAndThreshold() {
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:04", "Sub D", 2);
        Activity screen = openSetupRow(sub, "Sub D", 2, com.lanretra.elacsubs.sub3070.AutoOffOnActivity.class);
        // The three radios in this order select modes 2, 1 and 0.
        int[] ids = {R.id.v12_rdio, R.id.auto_off_on_rdio, R.id.manual_rdio};
        for (int i = 0; i < 3; i++) {
            int mode = 2 - i;
            screen.findViewById(ids[i]).performClick();
            // Also requiring the last write to be "0022" ensures the value came from this click
            // and not from an earlier write.
            waitFor(() -> DeviceMessage.parse(sub.lastWrite).getCommand().equals("0022")
                    && sub.valueOf("0022").getIntValue() == mode);
        }
        SeekBar threshold = screen.findViewById(R.id.threshold_seeker);
        touch(threshold, .9f);
        // The threshold is sent as progress + 1: for example, progress 8 sends 9.
        waitFor(() -> sub.valueOf("0023").getIntValue() == threshold.getProgress() + 1);
        assertTrue(threshold.getProgress() > 4);
    }

    @Test
    public void sub2050AutoOffOnSendsModeAndThresholdAndShowsThemOnOpen() {
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:05", "Sub E", 3);
        Activity screen = openSetupRow(sub, "Sub E", 2, com.lanretra.elacsubs.sub2050_70_90.AutoOffOnActivity.class);
        assertTrue(shows(screen.findViewById(R.id.threshold_label), "5"));
        screen.findViewById(R.id.auto_off_on_switch).performClick();
        waitFor(() -> sub.valueOf("0022").getIntValue() == 1);
        SeekBar threshold = screen.findViewById(R.id.threshold_seeker);
        touch(threshold, .9f);
        int sent = threshold.getProgress() + 1;
        assertTrue(sent > 5);
        waitFor(() -> sub.valueOf("0023").getIntValue() == sent && repository.getActiveState().getPowerThreshold() == sent);

        // The screen is reopened through Setup row 2 to check that it reads the saved mode and
        // threshold back.
        back();
        tap(screens.getLast().get().findViewById(R.id.sub_control_list), 2);
        screen = open(com.lanretra.elacsubs.sub2050_70_90.AutoOffOnActivity.class);
        assertTrue(((Checkable) screen.findViewById(R.id.auto_off_on_switch)).isChecked());
        // The seek bar is one below the sent threshold, the inverse of the +1 applied on send.
        assertEquals(sent - 1, ((SeekBar) screen.findViewById(R.id.threshold_seeker)).getProgress());
        assertTrue(shows(screen.findViewById(R.id.threshold_label), "" + sent));
    }

    @Test
    public void eachModelOpensTheAutoOffOnScreenOfItsProfile() {
        // Expected activity for models 0 to 5, indexed by model: 3010 for 0 and 1, 3070 for 2, and
        // 2050_70_90 for 3 to 5.
        Class<?>[] screenOf = {com.lanretra.elacsubs.sub3010.AutoOffOnActivity.class,
                com.lanretra.elacsubs.sub3010.AutoOffOnActivity.class,
                com.lanretra.elacsubs.sub3070.AutoOffOnActivity.class,
                com.lanretra.elacsubs.sub2050_70_90.AutoOffOnActivity.class,
                com.lanretra.elacsubs.sub2050_70_90.AutoOffOnActivity.class,
                com.lanretra.elacsubs.sub2050_70_90.AutoOffOnActivity.class};
        startDiscovery(true);
        for (int model = 0; model < 6; model++) {
            // Each model gets its own address, so every loop connects a distinct device.
            SubwooferStandIn sub = subwoofer("00:11:22:33:45:0" + model, "Model " + model, model);
            connect(sub, "Model " + model);
            tapDevice(sub);
            tap(open(SetupActivity.class).findViewById(R.id.sub_control_list), 2);
            open(screenOf[model].asSubclass(Activity.class));
            // Two backs return from the auto off/on screen through Setup to discovery before the
            // next model.
            back();
            back();
        }
    }

    @Test
    public void aboutShowsDeviceFieldsAndResetsAfterConfirming() {
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:06", "Sub F", 4);
        AboutActivity about = openSetupRow(sub, "Sub F", 7, AboutActivity.class);
        View root = about.getWindow().getDecorView();
        // Model 4's About shows version and name fields but no IP address.
        assertTrue(shows(root, "1.0.0") && shows(root, "1.0") && shows(root, "Stand-in"));
        assertEquals(sub.valueOf("0004").getStringValue(), ((TextView) about.findViewById(R.id.manufacturer)).getText().toString());
        assertFalse(shows(root, "0.0.0.0"));

        about.findViewById(R.id.reset_btn).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        // The reference is kept so assertSame can prove that cancelling wrote nothing at all.
        byte[] before = sub.lastWrite;
        cancel.findViewById(R.id.cancel_btn).performClick();
        idle();
        assertFalse(cancel.isShowing());
        assertSame(before, sub.lastWrite);

        about.findViewById(R.id.reset_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.reset_btn).performClick();
        assertFalse(confirm.isShowing());
        // Confirming writes "0021" at once. Closing the screen waits for the device's answer.
        assertEquals("0021", DeviceMessage.parse(sub.lastWrite).getCommand());
        // The device answers the reset and the app drops the link, which closes the screen.
        waitFor(about::isFinishing);
        assertFalse(repository.getDevices().contains(sub.getDevice()));
    }

    @Test
    public void aboutShowsIpAndNoResetForOtherModels() {
        // Model 2's About shows the IP field and hides reset entirely.
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:07", "Sub G", 2);
        AboutActivity about = openSetupRow(sub, "Sub G", 7, AboutActivity.class);
        assertTrue(shows(about.getWindow().getDecorView(), "0.0.0.0"));
        assertEquals(View.GONE, about.findViewById(R.id.reset_btn).getVisibility());
    }

    @Test
    public void slidersOfScreensRestoredWithoutAnyDeviceStateChangeNothing() {
        // Android brings a device screen back without the discovery screen, so no state exists.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, new android.content.Intent(app, SetupActivity.class)).setup().get();
        LPFActivity lpf = Robolectric.buildActivity(LPFActivity.class, new android.content.Intent(app, LPFActivity.class)).setup().get();
        PEQActivity peq = Robolectric.buildActivity(PEQActivity.class, new android.content.Intent(app, PEQActivity.class)).setup().get();
        Activity peq2 = Robolectric.buildActivity(com.lanretra.elacsubs.sub2050_70_90.PEQActivity.class, new android.content.Intent(app, com.lanretra.elacsubs.sub2050_70_90.PEQActivity.class)).setup().get();
        assertFalse(Robolectric.buildActivity(AutoEqSetupActivity.class, new android.content.Intent(app, AutoEqSetupActivity.class)).setup().get().findViewById(R.id.eq_switch).isClickable());
        ListView list = setup.findViewById(R.id.sub_control_list);
        // Every slider is moved to mid-track. Because the active state stays null, none of them
        // created one.
        touch(row(list, 0).findViewById(R.id.seeker), .5f);
        touch(row(list, 1).findViewById(R.id.seeker), .5f);
        touch(lpf.findViewById(R.id.cutoff_seeker), .5f);
        for (int id : new int[]{R.id.freq_seeker, R.id.bandwidth_seeker, R.id.gain_seeker}) {
            touch(peq.findViewById(id), .5f);
            touch(peq2.findViewById(id), .5f);
        }
        assertNull(repository.getActiveState());
    }

    @Test
    public void deviceScreenWithoutDeviceClosesAfterFiveSeconds() {
        startDiscovery(true);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                new android.content.Intent(app, SetupActivity.class)).setup().get();
        // Without a device the screen shows its indicator, and tapping the title opens no rename
        // dialog.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.indicator_view).getVisibility());
        setup.findViewById(R.id.action_bar_text_container).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // The screen closes itself at the five-second mark: it is still open at 4.9 s and
        // finishing at 5.0 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(setup.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(setup.isFinishing());
    }
}
