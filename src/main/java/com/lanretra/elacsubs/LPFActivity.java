/*
 * Shows and edits the cutoff frequency of the active device's band 0 filter and draws its low-pass
 * response on a log-frequency chart from -15 to 15 dB. The slider maps progress to hertz by adding
 * 40; moving it changes filterSettings locally, each throttle tick redraws the curve, and the
 * throttled value is passed to applyEqualizer. onResume and command 0049 packets reload
 * filterSettings from the repository and call refreshFromSettings, which moves the slider, label,
 * curve and cutoff marker. redrawCurve samples the filter at every whole hertz, then spreads those
 * values over the 500 log-spaced chart points with cubic interpolation.
 */
package com.lanretra.elacsubs;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.lanretra.elacsubs.base.BaseActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.custom.ThrottledSlider;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;
import com.lanretra.elacsubs.data.local.filter.Filter;

import java.text.DecimalFormat;

public class LPFActivity extends BaseActivity implements BluetoothListener
{
    DeviceRepository deviceRepository;
    ThrottledSlider  cutoffSlider;
    /**
     * Band 0 of the active state; stays null until onResume or a 0049 packet supplies one, and
     * every slider handler returns early while it is null.
     */
    Filter           filterSettings;

    TextView cutoffLabel;

    /**
     * Response in dB indexed by whole hertz; redrawCurve fills entries 0 to 1004, its full length
     * of curvePoints * 2 + 5.
     */
    float[] magnitudes;

    private int cutoffHz;

    /**
     * Floor for the curve, equal to the chart's lowest axis value, so clamped points sit on the
     * bottom edge.
     */
    private int minDb = -15;
    private final int curvePoints   = 500;  // Number of sampled curve points we draw
    private final int minFreqHz     = 20;   // Lowest frequency on the curve
    private final int maxFreqHz     = 1000; // Highest frequency on the curve
    private final int lastBinIndex  = 499;  // curvePoints - 1
    /**
     * Given to the LineSet in onCreate and passed again to updateValues on every redraw.
     */
    private float[]   curveValues   = new float[curvePoints];

    private LineChartView responseChart;
    String[]              labels = new String[curvePoints];

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        magnitudes = new float[curvePoints * 2 + 5];

        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_lpf, contentView, true);
        this.setListener(this);

        deviceRepository = DeviceRepository.getInstance(getApplicationContext());

        responseChart = (LineChartView) this.findViewById(R.id.linechart);

        this.cutoffSlider = (ThrottledSlider) findViewById(R.id.cutoff_seeker);
        // Set before any listener is attached, so no handler sees this change.
        this.cutoffSlider.setProgress(40);

        cutoffLabel = (TextView) this.findViewById(R.id.cutoff_label);

        cutoffSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener()
        {
            @Override public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
            {
                // Skipping programmatic changes keeps refreshFromSettings from writing back into
                // filterSettings. Without an active device state there is no band 0 to change.
                if (!fromUser || filterSettings == null) return;
                // Progress 60 gives 100 Hz; progress 0 gives 40 Hz, the lowest cutoff.
                cutoffHz = i + 40;
                filterSettings.setFrequency(cutoffHz);

                cutoffLabel.setText(cutoffHz + "");
            }

            @Override public void onThrottledValue(int value)
            {
                if (filterSettings == null) return;
                cutoffHz = value + 40;
                filterSettings.setFrequency(cutoffHz);

                cutoffLabel.setText(cutoffHz + "");
                deviceRepository.applyEqualizer(filterSettings);
            }

            @Override public void onThrottledTick(int value)
            {
                if (filterSettings == null) return;
                responseChart.setVertLineFreq(cutoffHz);
                redrawCurve();
            }
        });

        /////////////////////////////////////////
        // Graph
        responseChart.setLabelsFormat(new DecimalFormat("0dB"));

        responseChart.setAxisBorderValues(
                -15, 15,
                5
        ).setLabelsColor(
                Color.parseColor("#ffffff")
        ).setAxisColor(
                Color.parseColor("#ffffff")
        );

        Paint gridPaint = new Paint();
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#32ffffff"));
        gridPaint.setColor(Color.parseColor("#ffffff"));

        responseChart.setVerticalGridPaint(gridPaint);

        responseChart.setGrid(
                2, 6,
                backgroundPaint, 1000
        );

        boolean[] labelsShown = {false, false, false, false, false, false};
        int freq;

        for (int i = 0; i < curvePoints; i++)
        {
            // Sample i sits at 20 * 50^(i/499) Hz, truncated to whole hertz: i 0 is exactly 20 Hz
            // and i 499 exactly 1000 Hz.
            freq = (int) (Math.pow((double) maxFreqHz / minFreqHz, i / (double) (curvePoints - 1)) * minFreqHz);

            // Only the first sample whose truncated frequency equals a grid frequency gets a
            // label; repeats of the same value are blanked.
            switch (freq)
            {
                case 20:
                    if (!labelsShown[0]) labels[i] = freq + "Hz"; else labels[i] = "";
                    labelsShown[0] = true;
                    break;

                case 50:
                    if (!labelsShown[1]) labels[i] = freq + "Hz"; else labels[i] = "";
                    labelsShown[1] = true;
                    break;

                case 100:
                    if (!labelsShown[2]) labels[i] = freq + "Hz"; else labels[i] = "";
                    labelsShown[2] = true;
                    break;

                case 200:
                    if (!labelsShown[3]) labels[i] = freq + "Hz"; else labels[i] = "";
                    labelsShown[3] = true;
                    break;

                // No sample truncates to 500: index 410 gives about 497.7 Hz and index 411 about
                // 501.6 Hz, so 501 is matched and labelled 500Hz.
                case 501:
                    if (!labelsShown[4]) labels[i] = "500Hz"; else labels[i] = "";
                    labelsShown[4] = true;
                    break;

                case 1000:
                    if (!labelsShown[5]) labels[i] = freq + "Hz"; else labels[i] = "";
                    labelsShown[5] = true;
                    break;

                default:
                    labels[i] = "";
                    break;
            }
        }

        LineSet dataset = new LineSet(labels, curveValues);

        dataset
                .setColor(Color.parseColor("#33b5e5"))
                .setThickness(5.0F)
                .setFill(Color.parseColor("#3233b5e5"));

        responseChart.addData(dataset);
        responseChart.show();
    }

    @Override protected void onResume()
    {
        super.onResume();

        // Without an active state filterSettings keeps its previous value, null on first show.
        if (deviceRepository.getActiveState() != null)
        {
            filterSettings = deviceRepository.getActiveState().getBand0();
            refreshFromSettings();
        }
    }

    public void refreshFromSettings()
    {
        if (filterSettings != null)
        {
            // Frequency 80 puts the slider at 40; the change is not fromUser, so onProgressChanged
            // ignores it.
            cutoffSlider.setProgress(filterSettings.getFrequency() - 40);
            cutoffLabel.setText(filterSettings.getFrequency() + "");

            redrawCurve();

            if (responseChart != null)
                responseChart.setVertLineFreq(filterSettings.getFrequency());
        }
    }

    public void redrawCurve()
    {
        // Filter magnitude in dB for every frequency, clamped to minDb
        for (int i = 0; i < maxFreqHz + 5; i++)
        {
            // Entries below 20 Hz and above 999 Hz are computed too, because the interpolation
            // below reads one hertz before and two after each step (19 to 1001).
            float db = (float) (Math.log10(filterSettings.lowPassResponseAt(i)) * 20.0);
            magnitudes[i] = db > minDb ? db : minDb;
        }

        for (int freq1 = minFreqHz; freq1 < maxFreqHz; freq1++)
        {
            // Example: 20 Hz maps to index 0 and 21 Hz to index 7, so 20 Hz's value goes to index
            // 0 and indices 1 to 6 are interpolated at amounts 1/7 to 6/7. Near 1000 Hz
            // neighbouring hertz share an index or sit one apart, leaving nothing to interpolate
            // and the later hertz overwriting the earlier.
            int fromCurveIndex = freqToIndex(freq1);

            curveValues[fromCurveIndex] = magnitudes[freq1];

            int freq2 = freq1 + 1;
            int toCurveIndex = freqToIndex(freq2);

            int segmentLength = toCurveIndex - fromCurveIndex;

            for (int k = fromCurveIndex + 1; k < fromCurveIndex + segmentLength && k < curvePoints; k++)
            {
                float mag = (float) interpolate(
                        magnitudes[freq1 - 1],
                        magnitudes[freq1],
                        magnitudes[freq2],
                        magnitudes[freq1 + 2],
                        (float) (k - fromCurveIndex) / segmentLength
                );

                curveValues[k] = (mag > minDb) ? mag : minDb;
            }
        }

        responseChart.updateValues(0, curveValues);

        // post queues notifyDataUpdate on the chart's UI thread to run after updateValues has
        // replaced the data.
        responseChart.post(new Runnable()
        {
            @Override public void run()
            {
                responseChart.notifyDataUpdate();
            }
        });
    }

    private int freqToIndex(int freq)
    {
        // Rounds up log10(freq / 20) / log10(999 / 20) * 499; freq 21 gives 0.0212 / 1.6985 * 499
        // = 6.2, which becomes 7.
        return (int) Math.ceil(
                ((Math.log10(freq / (double) minFreqHz))
                        /
                        (Math.log10((maxFreqHz - 1) / (double) minFreqHz)) *
                        lastBinIndex));
    }

    @Override public void onPacket(BluetoothDevice device, DeviceMessage packet, int seq)
    {
        switch (packet.getCommand())
        {
            case "0049":
                // Command 0049 reloads band 0 and redraws from it; other commands are ignored.
                filterSettings = deviceRepository.getActiveState().getBand0();
                refreshFromSettings();
                break;
        }
    }

    /**
     * Cubic through four neighbouring samples: amount 0 returns B and amount 1 returns C, since a0
     * + (A - B - a0) + (C - A) + B = C, so each segment meets the stored whole-hertz values at
     * both ends.
     */
    private double interpolate(double A, double B, double C, double D, double amount)
    {
        double amountSquared = amount * amount;
        double a0 = D - C - A + B;
        return a0 * amount * amountSquared + (A - B - a0) * amountSquared + (C - A) * amount + B;
    }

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
