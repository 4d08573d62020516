/*
 * Shows and edits an eight-band parametric equalizer. It draws the selected band's response and
 * the summed response of all bands on a chart whose x axis runs logarithmically from 20 Hz to 1000
 * Hz. The bands are loaded from the repository's active state. The eight buttons choose which band
 * the three sliders edit, and refreshControls copies that band's values into the sliders. While a
 * slider is dragged, the band and its label update live, periodic ticks redraw the curves, and
 * throttled values are sent on through applyEqualizer. A received packet with command "0049"
 * reloads every band and rebuilds the summed curve.
 */
package com.lanretra.elacsubs;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

public class PEQActivity extends BaseActivity implements BluetoothListener {
    private LineChartView lineChart;

    /**
     * The eight editable bands, filled by loadBandsFromSettings. Each must be non-null before that
     * method computes responses, because it calls responseAt on every one.
     */
    Filter band1;
    Filter band2;
    Filter band3;
    Filter band4;
    Filter band5;
    Filter band6;
    Filter band7;
    Filter band8;
    /**
     * The band the sliders currently edit, or null until a band is loaded. Every slider callback
     * returns early while it is null.
     */
    Filter currentBand;

    DeviceRepository settings;

    Button peq1Button;
    Button peq2Button;
    Button peq3Button;
    Button peq4Button;
    Button peq5Button;
    Button peq6Button;
    Button peq7Button;
    Button peq8Button;

    TextView freqLabel;
    TextView gainLabel;

    ThrottledSlider freqSlider;
    ThrottledSlider bandwidthSlider;
    ThrottledSlider gainSlider;

    /**
     * Number (1 to 8) of the selected band. It must always point to the same band as currentBand,
     * because redrawCurves uses it to decide which stored per-band response to replace in the
     * running total.
     */
    int selectedMode = 1;
    /**
     * Floor in dB for every plotted value, so that very deep notches cannot stretch the chart
     * downwards.
     */
    private int minLevel = -75;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's own layout is inflated into the base activity's content container rather
        // than set with setContentView.
        RelativeLayout content = (RelativeLayout) findViewById(com.lanretra.elacsubs.R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_peq, content, true);

        setListener(this);

        settings = DeviceRepository.getInstance(getApplicationContext());


        lineChart = (LineChartView) findViewById(R.id.linechart);
        lineChart.setLabelsFormat(new DecimalFormat("0dB"));


        // The vertical axis spans -25 dB to +25 dB in steps of 10, so the clamped floor of -75 dB
        // lies below the visible range.
        lineChart.setAxisBorderValues(-25, 25, 10).setLabelsColor(Color.parseColor("#ffffff")).setAxisColor(Color.parseColor("#ffffff"));

        Paint gridPaint = new Paint();
        Paint verticalPaint = new Paint();

        verticalPaint.setColor(Color.parseColor("#32ffffff"));

        gridPaint.setColor(Color.parseColor("#ffffff"));
        lineChart.setVerticalGridPaint(gridPaint);

        lineChart.setGrid(2, 6 , verticalPaint , curvePoints);

        // One flag per tick label (20, 50, 100, 200, 500 and 1000 Hz). Several neighbouring chart
        // positions truncate to the same whole frequency, so the flag makes sure only the first of
        // them is labelled.
        boolean[] labelUsed = {false, false, false, false, false, false};


        for (double pos = 0; pos < curvePoints; pos++) {
            // Places the chart positions log-spaced between 20 and 1000 Hz; for example, pos 0
            // gives 20·50^0 = 20 and pos 1 gives 20·50^(1/999) ≈ 20.08, which truncates to 20 as
            // well. The integer division 1000/20 is exact, and pos is a double, so the exponent is
            // fractional.
            int freq = (int) (minFrequency * Math.pow(maxFrequency / minFrequency, pos / maxIndex));

            switch (freq) {
                case 20:
                    if (!labelUsed[0]) {
                        labelUsed[0] = true;
                        freqLabels[(int) pos] = String.valueOf(freq) + "Hz";
                    } else {
                        freqLabels[(int) pos] = "";
                    }
                    break;
                case 50:
                    if (!labelUsed[1]) {
                        labelUsed[1] = true;
                        freqLabels[(int) pos] = String.valueOf(freq) + "Hz";
                    } else {
                        freqLabels[(int) pos] = "";
                    }
                    break;
                case 100:
                    if (!labelUsed[2]) {
                        labelUsed[2] = true;
                        freqLabels[(int) pos] = String.valueOf(freq) + "Hz";
                    } else {
                        freqLabels[(int) pos] = "";
                    }
                    break;
                case 200:
                    if (!labelUsed[3]) {
                        labelUsed[3] = true;
                        freqLabels[(int) pos] = String.valueOf(freq) + "Hz";
                    } else {
                        freqLabels[(int) pos] = "";
                    }
                    break;
                // The "500Hz" label goes on the first position whose truncated frequency is 501.
                case 501:
                    if (!labelUsed[4]) {
                        labelUsed[4] = true;
                        freqLabels[(int) pos] = "500Hz";
                    } else {
                        freqLabels[(int) pos] = "";
                    }
                    break;
                case 1000:
                    if (!labelUsed[5]) {
                        labelUsed[5] = true;
                        freqLabels[(int) pos] = String.valueOf(freq) + "Hz";
                    } else {
                        freqLabels[(int) pos] = "";
                    }
                    break;
                default:
                    freqLabels[(int) pos] = "";
                    break;
            }
        }

        // Both series share the same label array. The value arrays start as all zeros, so the
        // lines stay flat at 0 dB until redrawCurves fills them.
        LineSet line = new LineSet(freqLabels, smoothedCurve);
        LineSet line2 = new LineSet(freqLabels, smoothedTotal);

        line.setColor(Color.parseColor("#33b5e5"))
                .setThickness(5.0F)
                .setFill(Color.parseColor("#3233b5e5"));

        line2.setColor(Color.parseColor("#A2A2A2"))
                .setThickness(5.0F);


        // The insertion order fixes the series indices that redrawCurves uses: 0 is the selected
        // band and 1 is the total.
        lineChart.addData(line);
        lineChart.addData(line2);
        lineChart.show();


        freqSlider = (ThrottledSlider) findViewById(R.id.freq_seeker);

        freqLabel = (TextView) findViewById(R.id.freq_label);

        freqSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores positions set from code, so switching bands does not write the slider
                // value back into the new band, and every change while no band is loaded.
                if (!fromUser || currentBand == null) return;
                // Progress 0 maps to 20 Hz, so the slider is offset by the chart's lowest
                // frequency.
                currentBand.setFrequency(progress + 20);
                freqLabel.setText(currentBand.getFrequency() + "Hz");
            }


            @Override
            public void onThrottledValue(int value) {
                if (currentBand == null) return;
                currentBand.setFrequency(value + 20);
                freqLabel.setText(currentBand.getFrequency() + "Hz");

                settings.applyEqualizer(currentBand);
            }

            @Override
            public void onThrottledTick(int value) {
                if (currentBand == null) return;
                // Moves the chart's vertical marker to the band's new frequency before the curves
                // are redrawn.
                lineChart.setVertLineFreq(currentBand.getFrequency());
                redrawCurves();
            }
        });


        bandwidthSlider = (ThrottledSlider) findViewById(R.id.bandwidth_seeker);

        bandwidthSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || currentBand == null) return;
                // Each slider step adds 0.225 to quality, so progress 0 gives 0.5 and progress 40
                // gives 0.5 + 40·0.225 = 9.5. This slider updates no label.
                currentBand.setQuality(0.5 + progress * (9.0 / 40.0));
            }

            @Override
            public void onThrottledValue(int value) {
                if (currentBand == null) return;
                currentBand.setQuality(0.5 + value * (9.0 / 40.0));
                settings.applyEqualizer(currentBand);
            }

            @Override
            public void onThrottledTick(int value) {
                if (currentBand == null) return;
                redrawCurves();
            }
        });

        gainSlider = (ThrottledSlider) findViewById(R.id.gain_seeker);
        gainLabel = (TextView) findViewById(R.id.gain_label);

        gainSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || currentBand == null) return;
                // Progress is offset by 10, so progress 0 gives -10 dB and progress 10 gives 0 dB.
                currentBand.setGain(progress - 10);
                gainLabel.setText((int) currentBand.getGain() + "dB");
            }


            @Override
            public void onThrottledValue(int value) {
                if (currentBand == null) return;
                currentBand.setGain(value - 10);
                gainLabel.setText((int) currentBand.getGain() + "dB");
                settings.applyEqualizer(currentBand);

            }

            @Override
            public void onThrottledTick(int value) {
                if (currentBand == null) return;
                redrawCurves();
            }
        });

        peq1Button = (Button) findViewById(R.id.peq1);
        peq1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each band button follows the same steps: clear all highlights, highlight itself,
                // then set selectedMode and currentBand together so they stay paired before the
                // controls are refreshed.
                resetButtonHighlights();
                peq1Button.setBackgroundResource(R.drawable.mode_btn_selected);
                selectedMode = 1;
                currentBand = band1;
                refreshControls();
            }
        });

        peq2Button = (Button) findViewById(R.id.peq2);
        peq2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonHighlights();
                peq2Button.setBackgroundResource(R.drawable.mode_btn_selected);
                selectedMode = 2;
                currentBand = band2;
                refreshControls();
            }
        });


        peq3Button = (Button) findViewById(R.id.peq3);
        peq3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonHighlights();
                peq3Button.setBackgroundResource(R.drawable.mode_btn_selected);
                selectedMode = 3;
                currentBand = band3;
                refreshControls();
            }
        });

        peq4Button = (Button) findViewById(R.id.peq4);
        peq4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonHighlights();
                peq4Button.setBackgroundResource(R.drawable.mode_btn_selected);
                selectedMode = 4;
                currentBand = band4;
                refreshControls();
            }
        });

        peq5Button = (Button) findViewById(R.id.peq5);
        peq5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonHighlights();
                peq5Button.setBackgroundResource(R.drawable.mode_btn_selected);
                selectedMode = 5;
                currentBand = band5;
                refreshControls();
            }
        });

        peq6Button = (Button) findViewById(R.id.peq6);
        peq6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonHighlights();
                peq6Button.setBackgroundResource(R.drawable.mode_btn_selected);
                selectedMode = 6;
                currentBand = band6;
                refreshControls();
            }
        });

        peq7Button = (Button) findViewById(R.id.peq7);
        peq7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonHighlights();
                peq7Button.setBackgroundResource(R.drawable.mode_btn_selected);
                selectedMode = 7;
                currentBand = band7;
                refreshControls();
            }
        });

        peq8Button = (Button) findViewById(R.id.peq8);
        peq8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonHighlights();
                peq8Button.setBackgroundResource(R.drawable.mode_btn_selected);
                selectedMode = 8;
                currentBand = band8;
                refreshControls();
            }
        });

        // Bands are loaded only when the repository already holds an active state; otherwise
        // currentBand stays null and the sliders do nothing.
        if (settings.getActiveState() != null)
            loadBandsFromSettings();
    }

    // Refresh control positions to match selected peq mode
    public void refreshControls() {
        if (currentBand != null) {
            // Reverses the slider mappings. setProgress here is not from the user, so the
            // listeners' onProgressChanged returns early and does not write the value back into
            // the band.
            freqSlider.setProgress(currentBand.getFrequency() - 20);
            freqLabel.setText(currentBand.getFrequency() + "Hz");

            // The factor 4.444… is 40/9, the inverse of the 9/40 step; for example, quality 2.75
            // gives (2.75 − 0.5)·40/9 = 10. The int cast truncates rather than rounds.
            bandwidthSlider.setProgress((int) ((currentBand.getQuality() - 0.5) * 4.444444444444445));
            gainSlider.setProgress((int) currentBand.getGain() + 10);
            gainLabel.setText((int) currentBand.getGain() + "dB");

            // lineChart is checked for null here, although redrawCurves right below calls it
            // without a check.
            if (lineChart != null)
                lineChart.setVertLineFreq(currentBand.getFrequency());

            redrawCurves();
        }
    }

    public void loadBandsFromSettings() {
        // The active state's bands 8 to 15 are copied into fields band1 to band8 in order. A null
        // getter leaves that field as it was.
        if (settings.getActiveState().getBand8() != null)
            this.band1 = settings.getActiveState().getBand8();
        if (settings.getActiveState().getBand9() != null)
            this.band2 = settings.getActiveState().getBand9();
        if (settings.getActiveState().getBand10() != null)
            this.band3 = settings.getActiveState().getBand10();
        if (settings.getActiveState().getBand11() != null)
            this.band4 = settings.getActiveState().getBand11();
        if (settings.getActiveState().getBand12() != null)
            this.band5 = settings.getActiveState().getBand12();
        if (settings.getActiveState().getBand13() != null)
            this.band6 = settings.getActiveState().getBand13();
        if (settings.getActiveState().getBand14() != null)
            this.band7 = settings.getActiveState().getBand14();
        if (settings.getActiveState().getBand15() != null)
            this.band8 = settings.getActiveState().getBand15();

        // Reloading always resets the selection to band 1, so selectedMode and currentBand stay
        // paired.
        resetButtonHighlights();
        peq1Button.setBackgroundResource(R.drawable.mode_btn_selected);
        selectedMode = 1;
        currentBand = band1;

        // Rebuilds every per-band dB curve and their sum from scratch, as the baseline that
        // redrawCurves later updates one band at a time. 20·log10 turns a linear magnitude into
        // dB; for example, a magnitude of 2 gives about +6.02 dB. Only the sum is clamped to
        // minLevel here.
        for (int i = 0; i < responseIndexes; i++) {
            band1Response[i] = (float) (20 * Math.log10(band1.responseAt(i)));
            band2Response[i] = (float) (20 * Math.log10(band2.responseAt(i)));
            band3Response[i] = (float) (20 * Math.log10(band3.responseAt(i)));
            band4Response[i] = (float) (20 * Math.log10(band4.responseAt(i)));
            band5Response[i] = (float) (20 * Math.log10(band5.responseAt(i)));
            band6Response[i] = (float) (20 * Math.log10(band6.responseAt(i)));
            band7Response[i] = (float) (20 * Math.log10(band7.responseAt(i)));
            band8Response[i] = (float) (20 * Math.log10(band8.responseAt(i)));

            float response = band1Response[i] + band2Response[i] + band3Response[i] + band4Response[i] + band5Response[i] + band6Response[i] + band7Response[i] + band8Response[i];
            if (response > minLevel) {
                totalResponse[i] = response;
            } else {
                totalResponse[i] = minLevel;
            }
        }

        // Moves the sliders to band 1 and redraws the curves against the baseline just built.
        refreshControls();
    }

    public void resetButtonHighlights() {
        peq1Button.setBackgroundResource(R.drawable.mode_btn);
        peq2Button.setBackgroundResource(R.drawable.mode_btn);
        peq3Button.setBackgroundResource(R.drawable.mode_btn);
        peq4Button.setBackgroundResource(R.drawable.mode_btn);
        peq5Button.setBackgroundResource(R.drawable.mode_btn);
        peq6Button.setBackgroundResource(R.drawable.mode_btn);
        peq7Button.setBackgroundResource(R.drawable.mode_btn);
        peq8Button.setBackgroundResource(R.drawable.mode_btn);
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    /**
     * Number of x positions on the chart; the loop in onCreate fills one label per position.
     */
    private final int curvePoints = 1000;
    private final int minFrequency = 20;
    private final int maxFrequency = 1000;

    private final int bufferSize = 1000;
    /**
     * Last chart index, 999. It is the divisor that spreads the 20 to 1000 Hz range over indices 0
     * to 999.
     */
    private final int maxIndex = bufferSize - 1;

    /**
     * Resampled dB values actually handed to the chart, one per chart position, for the selected
     * band and for the total.
     */
    private float[] smoothedCurve = new float[bufferSize];
    private float[] smoothedTotal = new float[bufferSize];

    String[] freqLabels = new String[bufferSize];

    /**
     * Response arrays are indexed by whole Hz. Cubic resampling reads up to index currentFrequency
     * + 2 = 1001, so they must be longer than 1001.
     */
    private final int responseIndexes = 1005;

    /**
     * dB response of currentBand at each whole Hz, clamped at minLevel.
     */
    float[] currentResponse = new float[responseIndexes];
    /**
     * Running sum of all eight band responses in dB, kept up to date one band at a time and
     * clamped at minLevel.
     */
    float[] totalResponse = new float[responseIndexes];

    /**
     * The last dB response stored for each band. redrawCurves subtracts it from the total before
     * storing the new one.
     */
    float[] band1Response = new float[responseIndexes];
    float[] band2Response = new float[responseIndexes];
    float[] band3Response = new float[responseIndexes];
    float[] band4Response = new float[responseIndexes];
    float[] band5Response = new float[responseIndexes];
    float[] band6Response = new float[responseIndexes];
    float[] band7Response = new float[responseIndexes];
    float[] band8Response = new float[responseIndexes];


    /**
     * Requires currentBand to be non-null and the totals to have been built by
     * loadBandsFromSettings. Every caller checks currentBand before calling.
     */
    public void redrawCurves() {
        for (int i = 0; i < band1Response.length; i++) {

            // Index i is used as the frequency in Hz passed to responseAt, and the same index is
            // read per Hz in the resampling loop below.
            float response = (float) (20 * Math.log10(currentBand.responseAt(i)));
            if (response > minLevel) {
                currentResponse[i] = response;
            } else {
                currentResponse[i] = minLevel;
            }


            //subtract existing value
            if (selectedMode == 1) {
                totalResponse[i] -= band1Response[i];
                if (response > minLevel) {
                    band1Response[i] = response;
                } else {
                    band1Response[i] = minLevel;
                }
            } else if (selectedMode == 2) {
                totalResponse[i] -= band2Response[i];
                if (response > minLevel) {
                    band2Response[i] = response;
                } else {
                    band2Response[i] = minLevel;
                }
            } else if (selectedMode == 3) {
                totalResponse[i] -= band3Response[i];
                if (response > minLevel) {
                    band3Response[i] = response;
                } else {
                    band3Response[i] = minLevel;
                }
            } else if (selectedMode == 4) {
                totalResponse[i] -= band4Response[i];
                if (response > minLevel) {
                    band4Response[i] = response;
                } else {
                    band4Response[i] = minLevel;
                }
            } else if (selectedMode == 5) {
                totalResponse[i] -= band5Response[i];
                if (response > minLevel) {
                    band5Response[i] = response;
                } else {
                    band5Response[i] = minLevel;
                }
            } else if (selectedMode == 6) {
                totalResponse[i] -= band6Response[i];
                if (response > minLevel) {
                    band6Response[i] = response;
                } else {
                    band6Response[i] = minLevel;
                }
            } else if (selectedMode == 7) {
                totalResponse[i] -= band7Response[i];
                if (response > minLevel) {
                    band7Response[i] = response;
                } else {
                    band7Response[i] = minLevel;
                }
            } else if (selectedMode == 8) {
                totalResponse[i] -= band8Response[i];
                if (response > minLevel) {
                    band8Response[i] = response;
                } else {
                    band8Response[i] = minLevel;
                }
            }

            //add new value
            totalResponse[i] += response;

            if (totalResponse[i] < minLevel) {
                totalResponse[i] = minLevel;
            }
        }

        // Maps the per-Hz data onto the log-spaced chart buffer. Each whole frequency sets its own
        // slot, and the slots up to the next frequency's index are filled by cubic interpolation
        // through the neighbours f−1 to f+2. For example, 20 Hz maps to index 0 and 21 Hz to index
        // 13, so indices 1 to 12 are interpolated. At high frequencies several Hz share one index,
        // the range is 0, and later frequencies overwrite earlier ones.
        for (int currentFrequency = minFrequency; currentFrequency < maxFrequency; currentFrequency++) {
            int bufferStart = indexFromFrequency(currentFrequency);

            smoothedCurve[bufferStart] = currentResponse[currentFrequency];
            smoothedTotal[bufferStart] = totalResponse[currentFrequency];

            int nextFrequency = currentFrequency + 1;
            int bufferEnd = indexFromFrequency(nextFrequency);
            int bufferRange = bufferEnd - bufferStart;

            // The i < bufferSize check keeps writes inside the 1000 chart slots even when the
            // index of the next frequency rounds up to 1000.
            for (int i = bufferStart + 1; i < bufferStart + bufferRange && i < bufferSize; i++) {
                // The fraction (i − bufferStart)/bufferRange runs from just above 0 to just below
                // 1 across the gap, so the result stays between the two whole-Hz samples.
                float value = (float) cubicInterpolate(currentResponse[currentFrequency - 1], currentResponse[currentFrequency], currentResponse[nextFrequency], currentResponse[currentFrequency + 2], (float) (i - bufferStart) / bufferRange);
                float value2 = (float) cubicInterpolate(totalResponse[currentFrequency - 1], totalResponse[currentFrequency], totalResponse[nextFrequency], totalResponse[currentFrequency + 2], (float) (i - bufferStart) / bufferRange);

                if (value > minLevel) {
                    smoothedCurve[i] = value;
                } else {
                    smoothedCurve[i] = minLevel;
                }

                if (value2 > minLevel) {
                    smoothedTotal[i] = value2;
                } else {
                    smoothedTotal[i] = minLevel;
                }

            }
        }

        lineChart.updateValues(0, smoothedCurve);
        lineChart.updateValues(1, smoothedTotal);


        // After the immediate update, the same notification is posted to the view's message queue,
        // so it runs again after work already queued on the UI thread.
        lineChart.notifyDataUpdate();

        lineChart.post(new Runnable() {
            @Override
            public void run() {
                lineChart.notifyDataUpdate();
            }
        });
    }

    // Cubic interpolation between v1 and v2 at position m (0..1)
    private double cubicInterpolate(double v0,
                                    double v1,
                                    double v2,
                                    double v3,
                                    double m) {

        // At m = 0 the polynomial returns v1, and at m = 1 it sums to p + q + r + v1 = v2, so it
        // passes through both inner points. For example, with v0 to v3 = 0, 0, 4, 4 and m = 0.5, p
        // and q are 0 and r is 4, which gives 2.
        double p = ((v3 - v2) - v0) + v1;
        double q = (v0 - v1) - p;
        double r = v2 - v0;

        return p * m * (m * m) + q * (m * m) + r * m + v1;
    }


    // Maps a frequency onto the logarithmic chart index
    private int indexFromFrequency(int freq) {
        // Scales log10(freq/20) by log10(49.95) so that the range maps onto 0 to maxIndex, and
        // ceil rounds up. For example, 20 Hz gives 0, and 100 Hz gives 0.69897/1.69854·999 ≈
        // 411.1, which becomes 412.
        return (int) Math.ceil((Math.log10((double) freq / (double) minFrequency) / Math.log10(49.95)) * maxIndex);
    }

    /**
     * Of the BluetoothListener callbacks, only onPacket does any work in this activity; the others
     * are empty.
     */
    @Override
    public void onScanStarted() {

    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onScanUnavailable() {

    }

    @Override
    public void onConnecting(BluetoothDevice device) {

    }

    @Override
    public void onConnected(DeviceService service) {

    }

    @Override
    public void onPacket(BluetoothDevice device, DeviceMessage packet, int seq) {
        // Only command "0049" is handled. It reloads every band and resets the selection to band
        // 1; any other command is ignored.
        switch (packet.getCommand()) {
            case "0049":
                this.loadBandsFromSettings();
                break;
        }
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
}
