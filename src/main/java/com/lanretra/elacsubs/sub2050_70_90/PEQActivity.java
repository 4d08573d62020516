/*
 * Edits the band-8 Filter of the active device state with three throttled sliders for centre
 * frequency, quality and gain. It plots the filter's magnitude response in dB on a logarithmic
 * axis from 20 Hz to 1000 Hz. Every drag step changes the filter in place, each throttled value
 * also passes it to settings.applyEqualizer, and each throttled tick redraws the chart.
 * updateControls pushes the filter back into the sliders, labels and chart on creation and when a
 * packet with command "0049" arrives. With no active state or no band, filter stays null and every
 * slider handler returns early.
 */
package com.lanretra.elacsubs.sub2050_70_90;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.lanretra.elacsubs.R;
import com.lanretra.elacsubs.base.BaseActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.custom.ThrottledSlider;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;
import com.lanretra.elacsubs.data.local.filter.Filter;

import java.text.DecimalFormat;

public class PEQActivity extends BaseActivity implements BluetoothListener {

    ThrottledSlider bandwidthSlider;
    TextView gainLabel;
    Filter filter;
    /**
     * Number of chart points; chartValues and chartLabels both have this length.
     */
    private final int binCount = 1000;
    private final int pointCount = binCount;
    private final int minFrequency = 20;
    /**
     * Index of the last chart point, which sits at 1000 Hz on the log axis.
     */
    private final int maxBinIndex = pointCount - 1;
    /**
     * Lowest dB value plotted; quieter responses, a zero magnitude (log of 0) and NaN are all
     * clamped to it.
     */
    private int floorDb = -75;
    ThrottledSlider gainSlider;
    private LineChartView chart;
    TextView freqLabel;
    DeviceRepository settings;
    ThrottledSlider freqSlider;
    private float[] chartValues = new float[binCount];
    String[] chartLabels = new String[binCount];
    /**
     * Response in dB at each whole hertz from 0 to 1004; redrawChart reads up to index i + 2 =
     * 1001 when i = 999, so the array runs past the 1000 Hz top.
     */
    float[] magnitudes = new float[1005];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout content = findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.sub2050_2070_activity_peq, content, true);
        setListener(this);

        settings = DeviceRepository.getInstance(getApplicationContext());
        // Without an active device state there is no band to edit, and the sliders change nothing.
        if (settings.getActiveState() != null) filter = settings.getActiveState().getBand8();

        chart = findViewById(R.id.linechart);
        chart.setLabelsFormat(new DecimalFormat("0dB"));
        // The y axis spans −25 to +25 dB in steps of 10.
        chart.setAxisBorderValues(-25, 25, 10).setLabelsColor(Color.parseColor("#ffffff")).setAxisColor(Color.parseColor("#ffffff"));

        Paint verticalGrid = new Paint();
        Paint horizontalGrid = new Paint();
        horizontalGrid.setColor(Color.parseColor("#32ffffff"));
        verticalGrid.setColor(Color.parseColor("#ffffff"));

        chart.setVerticalGridPaint(verticalGrid);
        chart.setGrid(2, 6, horizontalGrid, pointCount);

        // One flag per labelled frequency: 20, 50, 100, 200, 500 and 1000 Hz.
        boolean[] coveredFreq = {false, false, false, false, false, false};
        for (double i = 0; i < pointCount; i++) {
            // Point i sits at 20·50^(i/999) Hz, truncated, so i = 0 is 20 Hz and i = 999 is 1000
            // Hz. Points are about 0.39% apart, so near 20 Hz a dozen or so share one whole-hertz
            // value, and the flags put each label on the first of them only.
            int freq = (int) (Math.pow(50.0, i / maxBinIndex) * minFrequency);
            switch (freq) {
                case 20:
                    if (!coveredFreq[0]) {
                        coveredFreq[0] = true;
                        chartLabels[(int) i] = String.valueOf(freq) + "Hz";
                    } else {
                        chartLabels[(int) i] = "";
                    }
                    break;
                case 50:
                    if (!coveredFreq[1]) {
                        coveredFreq[1] = true;
                        chartLabels[(int) i] = String.valueOf(freq) + "Hz";
                    } else {
                        chartLabels[(int) i] = "";
                    }
                    break;
                case 100:
                    if (!coveredFreq[2]) {
                        coveredFreq[2] = true;
                        chartLabels[(int) i] = String.valueOf(freq) + "Hz";
                    } else {
                        chartLabels[(int) i] = "";
                    }
                    break;
                case 200:
                    if (!coveredFreq[3]) {
                        coveredFreq[3] = true;
                        chartLabels[(int) i] = String.valueOf(freq) + "Hz";
                    } else {
                        chartLabels[(int) i] = "";
                    }
                    break;
                case 501:
                    if (!coveredFreq[4]) {
                        coveredFreq[4] = true;
                        chartLabels[(int) i] = "500Hz";
                    } else {
                        chartLabels[(int) i] = "";
                    }
                    break;
                case 1000:
                    if (!coveredFreq[5]) {
                        coveredFreq[5] = true;
                        chartLabels[(int) i] = String.valueOf(freq) + "Hz";
                    } else {
                        chartLabels[(int) i] = "";
                    }
                    break;
                default:
                    chartLabels[(int) i] = "";
                    break;
            }
        }

        // Until redrawChart fills chartValues, every point is 0 dB.
        LineSet series = new LineSet(chartLabels, chartValues);

        series.setColor(Color.parseColor("#33b5e5")).setThickness(5f).setFill(Color.parseColor("#3233b5e5"));

        chart.addData(series);
        chart.show();


        freqSlider = findViewById(R.id.freq_seeker);
        freqLabel = findViewById(R.id.freq_label);

        freqSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener( ) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (filter == null) return;
                // Progress 0 is 20 Hz, and each step adds 1 Hz.
                filter.setFrequency(progress + 20);
                freqLabel.setText(filter.getFrequency() + "Hz");
            }


            @Override
            public void onThrottledValue(int progress) {
                if (filter == null) return;
                filter.setFrequency(progress + 20);
                freqLabel.setText(filter.getFrequency() + "Hz");
                // Only the throttled handlers pass the filter to settings; the drag handler above
                // changes it locally.
                settings.applyEqualizer(filter);
            }

            @Override
            public void onThrottledTick(int progress) {
                if (filter == null) return;
                chart.setVertLineFreq(filter.getFrequency());
                redrawChart();
            }
        });

        bandwidthSlider = findViewById(R.id.bandwidth_seeker);
        bandwidthSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener( ) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (filter == null) return;
                // Quality starts at 0.5 at progress 0 and rises 0.225 per step; progress 10 gives
                // 2.75.
                filter.setQuality(progress * 0.225 + 0.5);
            }

            @Override
            public void onThrottledValue(int progress) {
                if (filter == null) return;
                filter.setQuality(progress * 0.225 + 0.5);
                settings.applyEqualizer(filter);
            }

            @Override
            public void onThrottledTick(int progress) {
                if (filter == null) return;
                redrawChart();
            }
        });

        gainSlider = findViewById(R.id.gain_seeker);
        gainLabel = findViewById(R.id.gain_label);

        gainSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener( ) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (filter == null) return;
                // Gain in whole dB: progress 10 is 0 dB and progress 0 is −10 dB.
                filter.setGain(progress - 10);
                gainLabel.setText((int) filter.getGain() + "dB");
            }

            @Override
            public void onThrottledValue(int progress) {
                if (filter == null) return;
                filter.setGain(progress - 10);
                gainLabel.setText((int) filter.getGain() + "dB");
                settings.applyEqualizer(filter);
            }

            @Override
            public void onThrottledTick(int progress) {
                if (filter == null) return;
                redrawChart();
            }
        });

        // updateControls still returns early if the band taken above was null.
        if (settings.getActiveState() != null) {
            refresh();
        }
    }

    /**
     * Inverse of the slider handlers: each control is set from the filter's current values.
     */
    public void updateControls() {
        if (filter != null) {
            freqSlider.setProgress(filter.getFrequency() - 20);
            freqLabel.setText(filter.getFrequency() + "Hz");
            // 4.444… is 1/0.225, which undoes the quality mapping, so quality 2.75 gives progress
            // 10; the cast truncates a value between steps down.
            bandwidthSlider.setProgress((int) ((filter.getQuality() - 0.5) * 4.444444444444445));
            gainSlider.setProgress((int) (filter.getGain()) + 10);
            gainLabel.setText((int) filter.getGain() + "dB");

            if (chart != null)
                chart.setVertLineFreq(filter.getFrequency());

            redrawChart();
        }
    }

    @Override
    public boolean canGoBack() { return true; }

    public void refresh() {
        updateControls();
    }

    /**
     * Needs a non-null filter, and every caller checks that first. It samples the response in dB
     * at each whole hertz, then spreads those samples over the log-spaced chart points.
     */
    public void redrawChart() {
        for (int i = 0; i < magnitudes.length; i++) {
            // 20·log10 turns the linear magnitude into dB; a zero magnitude gives −Infinity and
            // NaN fails the comparison, so both end up as floorDb.
            float db = (float) (Math.log10(filter.responseAt(i)) * 20);
            magnitudes[i] = db > floorDb ? db : floorDb;
        }

        // Hertz i covers the chart points from frequencyToBin(i) to frequencyToBin(i + 1) − 1.
        // These ranges meet end to end, so points 0–999 are all written. Example: 20 Hz maps to
        // point 0 and 21 Hz to point 13, so points 1–12 are interpolated between the 20 and 21 Hz
        // samples. From about 255 Hz up, a hertz step moves less than one point, so several
        // samples land on one point and the last one written, the highest in frequency, is kept.
        for (int i = minFrequency; i < pointCount; i++) {
            int binStart = frequencyToBin(i);
            int binEnd = frequencyToBin(i + 1);
            int binLength = binEnd - binStart;

            chartValues[binStart] = magnitudes[i];
            for (int j = binStart + 1; j < binStart + binLength; j++) {
                if (j >= pointCount) break;
                // Fraction of the way from hertz i to i + 1, in [0, 1).
                float point = (float) (j - binStart) / binLength;

                // Also reads the neighbours at i − 1 and i + 2; i starts at 20, so the lowest
                // index read is 19.
                float mag = (float) interpolate(magnitudes[i - 1], magnitudes[i], magnitudes[i + 1], magnitudes[i + 2], point);

                if (mag > floorDb) {
                    chartValues[j] = mag;
                } else {
                    chartValues[j] = floorDb;
                }
            }
        }

        chart.updateValues(0, chartValues);
        // View.post queues notifyDataUpdate on the UI thread, so it runs after the values above
        // are in place.
        chart.post(new Runnable( ) {
            @Override
            public void run() {
                chart.notifyDataUpdate();
            }
        });
    }

    // Maps a frequency onto the logarithmic chart axis
    private int frequencyToBin(int freq) {
        // Counterpart of the label formula, using 49.95 instead of 50 and rounding up: 20 Hz gives
        // 0, 100 Hz gives 412 and 1000 Hz gives 1000.
        return (int) Math.ceil(Math.log10(freq / (double) minFrequency) / Math.log10(49.95) * maxBinIndex);
    }

    @Override
    public void onPacket(BluetoothDevice device, DeviceMessage message, int seq) {
        // Only command "0049" is handled; it redraws the controls and chart from filter.
        switch (message.getCommand()) {
            case "0049":
                refresh();
                break;
        }
    }

    // Cubic interpolation between p1 and p2
    private double interpolate(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double a0 = p3 - p2 - p0 + p1;

        // Returns p1 at t = 0 and p2 at t = 1; p0 and p3 only shape the curve between them.
        return a0 * t * t2 + (p0 - p1 - a0) * t2 + (p2 - p0) * t + p1;
    }


    /**
     * The connection and scan callbacks have no effect on this screen.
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

}
