package com.lanretra.elacsubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.local.filter.Filter;
import com.lanretra.elacsubs.standin.SubwooferStandIn;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Low-pass, PEQ, Auto EQ and Auto EQ setup, each reached from the device's Setup row. */
public class EqTest extends AppTestBase {

    @Test
    public void cutoffSliderChangesBand0RedrawsAndSendsIt() {
        // Model 0 puts the generic LPFActivity behind Setup row 3 and the eight-band PEQActivity
        // behind row 4.
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:09", "Sub", 0);
        LPFActivity lpf = openSetupRow(sub, "Sub", 3, LPFActivity.class);
        float[] before = curve(lpf, 0);

        // Progress 80 is expected to give a 120 Hz cutoff both in the state and on the label.
        touch(lpf.findViewById(R.id.cutoff_seeker), 80);

        assertEquals(120, repository.getActiveState().getBand0().getFrequency());
        assertEquals("120", ((TextView) lpf.findViewById(R.id.cutoff_label)).getText().toString());
        // Set 0 has 500 points on a log axis from 20 to 999 Hz, so 120 Hz sits at ceil(log10(6) /
        // log10(49.95) * 499) = ceil(0.778 / 1.699 * 499) = ceil(228.6) = 229.
        float[] after = curve(lpf, 0);
        assertFalse(Arrays.equals(before, after));
        // The chart holds the screen's curve: a low-pass is 3 dB down at its cutoff.
        assertEquals(-3, after[(int) Math.ceil(Math.log10(120 / 20.0) / Math.log10(999 / 20.0) * 499)], .3);
        waitFor(() -> sub.band(0).getFrequency() == 120);
    }

    @Test
    public void peqBand3GainChangesBandTotalAndDevice() {
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:10", "Sub", 0);
        for (int i = 8; i <= 15; i++) sub.band(i).setGain(0);
        PEQActivity peq = openSetupRow(sub, "Sub", 4, PEQActivity.class);
        // Eight 0 dB bands draw a 0 dB total.
        for (float value : curve(peq, 1)) assertEquals(0, value, 1e-3);

        View band3 = peq.findViewById(R.id.peq3);
        band3.performClick();
        assertEquals(R.drawable.mode_btn_selected, shadowOf(band3.getBackground()).getCreatedFromResId());
        // On the eight-band screen, progress 16 is expected to mean +6 dB. The third button edits
        // band 10 of the state.
        touch(peq.findViewById(R.id.gain_seeker), 16);

        // Set 1 has 1000 points over the same 20 to 999 Hz log axis, so a frequency f maps to
        // index ceil(log10(f/20) / log10(49.95) * 999).
        Filter band10 = repository.getActiveState().getBand10();
        assertEquals(6, band10.getGain(), 0);
        // The total peaks at band 3's centre with its new gain.
        assertEquals(6, curve(peq, 1)[(int) Math.ceil(Math.log10(band10.getFrequency() / 20.0) / Math.log10(49.95) * 999)], .1);
        waitFor(() -> sub.band(10).getGain() == 6);
    }

    @Test
    public void singleBandPeqEditsBand8() {
        // Model 5 opens the single-band sub2050_70_90 PEQ screen, whose only band is band 8.
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:11", "Sub", 5);
        com.lanretra.elacsubs.sub2050_70_90.PEQActivity peq =
                openSetupRow(sub, "Sub", 4, com.lanretra.elacsubs.sub2050_70_90.PEQActivity.class);

        // On this screen, progress 4 is expected to mean -6 dB.
        touch(peq.findViewById(R.id.gain_seeker), 4);

        assertEquals(-6, repository.getActiveState().getBand8().getGain(), 0);
        waitFor(() -> sub.band(8).getGain() == -6);
    }

    @Test
    public void autoEqRunsNearAndFarFieldToACorrectionCurve() {
        // The measurement listens through the microphone, so both permissions are granted before
        // the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:12", "Sub", 0);
        AutoEqActivity eq = openSetupRow(sub, "Sub", 5, AutoEqActivity.class);
        TextView status = eq.findViewById(R.id.status_text);
        try {
            measure(eq, 1);
            waitFor(() -> "PLACE PHONE AT LISTENING POSITION".contentEquals(status.getText()));
            settle();
            byte[] nearField = sub.valueOf("0048").getPayload();
            assertEquals(34, nearField.length);
            assertEquals(0, nearField[1]);
            for (int i = 0; i < 16; i++) assertTrue(ByteBuffer.wrap(nearField).getShort(2 + 2 * i) > -800);

            // The second stage uses set 2 and ends with status "Finished!". The correction is then
            // read from set 3.
            measure(eq, 2);
            waitFor(() -> "Finished!".contentEquals(status.getText()));
            assertTrue(max(curve(eq, 3)) > -80);

            // The device now reports itself calibrated, so Setup's Auto EQ switch can be used.
            back();
            // After back(), the last screen is Setup. Its row 6 becomes clickable only once the
            // device reports calibration.
            ListView list = screens.getLast().get().findViewById(R.id.sub_control_list);
            waitFor(() -> row(list, 6).findViewById(R.id.switch1).isClickable());
        } finally {
            // Pauses the top screen whether or not a check failed, so the screen always reaches
            // pause before the test ends.
            screens.getLast().pause();
        }
    }

    @Test
    public void autoEqSwitchFollowsCalibratedAndEnabledAndSendsItsState() {
        SubwooferStandIn sub = subwoofer("00:11:22:33:44:13", "Sub", 0);
        AutoEqSetupActivity setup = openSetupRow(sub, "Sub", 6, AutoEqSetupActivity.class);
        Switch eqSwitch = setup.findViewById(R.id.eq_switch);
        // Until the device reports calibration, the switch is disabled and drawn at half opacity.
        assertFalse(eqSwitch.isClickable());
        assertEquals(.5f, eqSwitch.getAlpha(), 0);

        // Reporting "0172" alone leaves the switch disabled: being enabled does not unlock it.
        report("0172", 1);
        assertFalse(eqSwitch.isClickable());
        assertEquals(.5f, eqSwitch.getAlpha(), 0);

        // Once "0170" is also 1, the switch unlocks and shows the enabled value reported just
        // before.
        report("0170", 1);
        assertTrue(eqSwitch.isClickable());
        assertEquals(1f, eqSwitch.getAlpha(), 0);
        assertTrue(eqSwitch.isChecked());

        eqSwitch.performClick();
        waitFor(() -> sub.valueOf("0172").getIntValue() == 0);
        assertFalse(eqSwitch.isChecked());
    }

    /**
     * A tap on the laid-out slider's track where it means the given progress. The device's echo of
     * a band reselects PEQ band 1, so the position is checked before it can arrive.
     */
    private void touch(View view, int progress) {
        SeekBar bar = (SeekBar) view;
        // Hands the fraction progress/max to the base class's tap. The equality check proves the
        // tap position maps back to exactly this progress.
        touch(bar, progress / (float) bar.getMax());
        assertEquals(progress, bar.getProgress());
        // Idling runs the screen's handlers, so the change is sent and the state updated before
        // the caller asserts.
        idle();
    }

    /**
     * Starts a stage, lets the microphone hear the stand-in's tone (in real time) until the stage's
     * curve shows every calibration frequency, then lets the generator's two seconds end.
     */
    private void measure(AutoEqActivity eq, int set) {
        eq.findViewById(R.id.start_btn).performClick();
        // A stage counts as measured once none of the 16 calibration frequencies is below -60 in
        // that stage's set.
        waitFor(() -> {
            float[] values = curve(eq, set);
            for (int frequency : new int[]{20, 23, 26, 30, 34, 39, 45, 52, 60, 69, 79, 91, 105, 121, 139, 160}) {
                if (values[eq.frequencyToIndex(frequency)] < -60) return false;
            }
            return true;
        });
        // Advances the main looper by two seconds so the generator's timed stop runs before the
        // next stage starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The device reports a value: it stores a set written on the link, notifies it and the app takes it. */
    private void report(String command, int value) {
        repository.sendToConnected(new DeviceMessage(command, 1, value));
        settle();
    }

    @SuppressWarnings("unchecked")
    private static float[] curve(Activity screen, int set) {
        try {
            // LineChartView keeps its LineSets in a private field "sets", so it is read by
            // reflection. Failing reflection becomes an AssertionError, which fails the test.
            Field sets = LineChartView.class.getDeclaredField("sets");
            sets.setAccessible(true);
            return ((List<LineSet>) sets.get(screen.findViewById(R.id.linechart))).get(set).values;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static float max(float[] values) {
        // Starting at negative infinity makes an empty curve return negative infinity, which fails
        // any "greater than" check.
        float max = Float.NEGATIVE_INFINITY;
        for (float value : values) max = Math.max(max, value);
        return max;
    }
}
