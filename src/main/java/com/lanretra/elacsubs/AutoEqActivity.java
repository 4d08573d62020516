/*
 * Runs a two-stage subwoofer measurement: microphone audio becomes a 1 Hz-resolution dB spectrum,
 * drawn on a 20 to 200 Hz logarithmic chart, and peak levels at 16 frequencies are sent to the
 * device. Each start press moves stage from -1 to 0 (near field) or 1 (far field) and calls
 * startGenerator with that stage. onAudioBuffer keeps maxSpectrum as a running peak and fills the
 * near- or far-field curve only while "0177" packets report the generator playing. After the
 * far-field stage, a "0048" reply gives offsets that build the correction curve and reset stage to
 * -1.
 */
package com.lanretra.elacsubs;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.lanretra.elacsubs.base.BaseActivity;
import com.lanretra.elacsubs.base.BluetoothListener;
import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.DeviceMessage;
import com.lanretra.elacsubs.data.ble.DeviceService;
import com.lanretra.elacsubs.util.audio.AudioBufferListener;
import com.lanretra.elacsubs.util.audio.Fft;
import com.lanretra.elacsubs.util.audio.MicrophoneInput;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

/**
 * Registered as its own Bluetooth listener through setListener and as the microphone's buffer
 * listener through the MicrophoneInput constructor.
 */
public class AutoEqActivity extends BaseActivity implements BluetoothListener, AudioBufferListener {

    /**
     * Set and cleared only by "0177" status packets; while false, audio buffers update the live
     * curve but leave the near- and far-field curves alone.
     */
    boolean generatorPlaying = false;
    LineChartView chart;
    DeviceRepository settings;
    LayoutInflater inflater;
    private MicrophoneInput recorder;
    /**
     * Each curve has 1000 points matching the chart's x axis, where point i stands for
     * 20·10^(i/999) Hz; the arrays are rewritten in place and then pushed to the chart with
     * updateValues.
     */
    private final float[] measuredCurve = new float[1000];
    private final float[] nearFieldCurve = new float[1000];
    private final float[] farFieldCurve = new float[1000];
    private final float[] correctionCurve = new float[1000];
    private final String[] frequencyLabels = new String[1000];
    /**
     * Sixteen frequencies in Hz, used directly as spectrum bin indices; their count matches the 16
     * values read from a "0048" payload and the 16 shorts sent after each stage.
     */
    private final int[] calibrationFrequencies = {20, 23, 26, 30, 34, 39, 45, 52, 60, 69, 79, 91, 105, 121, 139, 160};
    private int audioSource;
    /**
     * Floor in dB for every curve and the lower bound of the chart axis; any lower value, negative
     * infinity or NaN fails the > minDb tests and is clamped to it.
     */
    private int minDb = -80;
    boolean paused = false;
    boolean permissionGranted;
    /**
     * True during a run; onPause keeps it true after stopping the run, so onResume can tell that a
     * run was cut short.
     */
    boolean measuring;
    Handler dialogHandler;
    /**
     * -1 when idle, 0 during the near-field stage, 1 during the far-field stage; startMeasurement
     * increments it, and stopMeasurement or a handled "0048" packet sets it back to -1.
     */
    int stage = -1;
    /**
     * Peak dB per 1 Hz bin since the last reset, with -1000 meaning no reading yet; only the first
     * fftSize/2 entries are ever written.
     */
    double[] maxSpectrum = new double[4000];
    Button startButton;
    TextView statusText;
    ImageView stateImage;
    int fftSize;
    /**
     * Fetched from fft on the first buffer and reused for every buffer after that.
     */
    double[] window = null;
    Fft fft;
    int sampleRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout placeholder = (RelativeLayout)
                findViewById(R.id.content_view);
        this.inflater = getLayoutInflater();
        this.inflater.inflate(R.layout.activity_auto_eq,
                placeholder, true);
        setListener(this);
        // Bluetooth packet listener

        this.settings = DeviceRepository.getInstance(getApplicationContext());
        this.dialogHandler = new Handler();
        this.permissionGranted = false;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // check run time permission
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.d("AutoEqActivity", "Permission Acquired");
            this.permissionGranted = true;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Log.d("AutoEqActivity", "Permission Description");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Great In Wall needs access to the microphone in order to eq the sub")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(AutoEqActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1337);
                        }
                    });
            builder.create();
            builder.show();
        } else {
            Log.d("AutoEqActivity", "Requesting Permission");
            // Both permissions are requested with code 1337, the only code
            // onRequestPermissionsResult reacts to.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1337);
        }

        // check run time permission
        if (permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
            Log.d("AutoEqActivity", "Permission Acquired");
            this.permissionGranted = true;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d("AutoEqActivity", "Permission Description");
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage("Great In Wall needs access to the microphone in order to eq the sub")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogcreate, int id) {
                            ActivityCompat.requestPermissions(AutoEqActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1337);
                        }
                    });
            builder2.create();
            builder2.show();
        } else {
            Log.d("AutoEqActivity", "Requesting Permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1337);
        }

        this.chart = findViewById(R.id.linechart);
        this.statusText = findViewById(R.id.status_text);
        for (int i = 0; i < 1000; i++) {
            // Logarithmic frequency axis from 20 Hz, only a few points get a label
            double frequency = 20 * Math.pow(10.0d, i / 999.0d);
            // With i/999 as the exponent, i = 0, 400, 700, 875 and 999 give about 20, 50, 100, 150
            // and exactly 200 Hz.
            if (i == 0 || i == 400 || i == 700 || i == 875 || i == 999) {
                this.frequencyLabels[i] = (int) frequency + "Hz";
            } else {
                this.frequencyLabels[i] = "";
            }
        }
        this.chart.setLabelsFormat(new DecimalFormat("0dB"));
        // All curves start at the floor, so the chart shows flat lines before any audio arrives.
        for (int i = 0; i < this.measuredCurve.length; i++) {
            this.measuredCurve[i] = this.minDb;
            this.nearFieldCurve[i] = this.minDb;
            this.farFieldCurve[i] = this.minDb;
            this.correctionCurve[i] = this.minDb;
        }

        // The order of the addData calls below fixes the chart indices used by updateValues: 0
        // live, 1 near field, 2 far field, 3 correction.
        LineSet measuredLine = new LineSet(this.frequencyLabels, this.measuredCurve);
        LineSet nearFieldLine = new LineSet(this.frequencyLabels, this.nearFieldCurve);
        LineSet farFieldLine = new LineSet(this.frequencyLabels, this.farFieldCurve);
        LineSet correctionLine = new LineSet(this.frequencyLabels, this.correctionCurve);

        measuredLine.setColor(Color.parseColor("#33b5e5")).setThickness(1.0f);
        nearFieldLine.setColor(Color.parseColor("#BA68C8")).setThickness(3.0f);
        farFieldLine.setColor(Color.parseColor("#E91E63")).setThickness(3.0f);
        correctionLine.setColor(Color.parseColor("#4CAF50")).setThickness(4.0f);
        // The y axis runs from -80 to 0 dB with a label step of |-80/4| = 20 dB.
        this.chart.setAxisBorderValues(this.minDb, 0, Math.abs(this.minDb / 4)).setLabelsColor(Color.parseColor("#ffffff")).setAxisColor(Color.parseColor("#ffffff"));
        this.chart.addData(measuredLine);
        this.chart.addData(nearFieldLine);
        this.chart.addData(farFieldLine);
        this.chart.addData(correctionLine);

        this.chart.show();
        this.recorder = new MicrophoneInput(this);
        // This rate pairs with the 8000.0 constant in onAudioBuffer; changing one without the
        // other breaks the one-bin-per-Hz mapping.
        this.sampleRate = 8000;
        this.audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        this.recorder.setSampleRate(this.sampleRate);
        this.recorder.setAudioSource(this.audioSource);
        this.stateImage = findViewById(R.id.state_img);
        this.startButton = findViewById(R.id.start_btn);
        this.startButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AutoEqActivity.this.startMeasurement();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // measuring is true here only when onPause stopped a run, so the user is told to restart;
        // the dialog is posted 500 ms later and can be closed only with its button.
        if (this.measuring) {
            this.measuring = false;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setView(this.inflater.inflate(R.layout.dialog_eq_reset, null)).setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.create();
            this.dialogHandler.postDelayed(new Runnable() {
                public void run() {
                    Dialog dialog = builder.show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                }
            }, 500);
        }
        this.stateImage.setImageResource(R.drawable.sub_nf);
        this.statusText.setText("PLACE THE PHONE NEAR THE SUBWOOFER");
        // fftSize is 2^10 = 1024, and a new Fft of that size is built on every resume.
        int fftExponent = 10;
        this.fftSize = (int) Math.pow(2.0d, fftExponent);
        this.fft = new Fft(this.fftSize);
        // Recording runs from here until onPause stops it.
        this.recorder.start();
    }

    public void onPause() {
        this.recorder.stop();
        if (this.measuring) {
            // stopMeasurement clears measuring, so it is set back to true afterwards to flag the
            // interrupted run for onResume.
            stopMeasurement();
            this.measuring = true;
        }
        super.onPause();
    }

    /**
     * Resets all four curves to the floor and redraws the chart with them; startMeasurement calls
     * it at the start of a run and stopMeasurement when a run is aborted.
     */
    public void drawCurves() {
        int i = 0;
        while (i < this.measuredCurve.length) {
            this.measuredCurve[i] = this.minDb;
            this.nearFieldCurve[i] = this.minDb;
            this.farFieldCurve[i] = this.minDb;
            this.correctionCurve[i] = this.minDb;
            i++;
        }
        this.chart.updateValues(0, this.measuredCurve);
        this.chart.updateValues(1, this.nearFieldCurve);
        this.chart.updateValues(2, this.farFieldCurve);
        this.chart.updateValues(3, this.correctionCurve);

        this.chart.notifyDataUpdate();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Advances the run by one stage per button press. The button stays disabled until the device
     * reports the generator finished (stage 0) or the correction is computed (stage 1).
     */
    public void startMeasurement() {
        this.measuring = true;
        // Peaks are cleared on every press, so the far-field stage does not inherit near-field
        // maxima.
        for (int i = 0; i < this.maxSpectrum.length; i++) {
            this.maxSpectrum[i] = -1000.0d;
        }
        this.startButton.setText("Go");
        this.startButton.setClickable(false);
        this.startButton.setAlpha(0.5f);
        // Only the first press of a run sets up: the screen stays on and the orientation is fixed.
        // stopMeasurement and the "0048" handler undo both.
        if (this.stage == -1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            drawCurves();
        }
        this.stage++;
        switch (this.stage) {
            case 0:
                this.settings.startGenerator(0);
                this.statusText.setText("COLLECTING SUB NEAR FIELD MEASUREMENTS");
                return;
            case 1:
                this.statusText.setText("COLLECTING FAR FIELD MEASUREMENTS");
                this.settings.startGenerator(1);
                return;
            default:
                return;
        }
    }

    /**
     * Turns one recorded buffer into a dB spectrum, updates the running peaks, maps 20 to 200 Hz
     * onto the 1000-point curves and posts a chart refresh to the UI thread.
     */
    @Override
    public void onAudioBuffer(float[] buffer) {
        // increment = 8000 / 1024 = 7.8125 input samples per output point. With the recorder at
        // 8000 Hz the 1024 points span one second, so each FFT bin is 1 Hz wide and bin k stands
        // for k Hz, which lets magnitude and maxSpectrum be indexed by frequency below.
        double increment = 8000.0d / this.fftSize;
        double sample = 0.0d;
        double[] timeDomain = new double[this.fftSize];
        // Resample the recorded buffer to fftSize points by linear interpolation
        while (sample < timeDomain.length) {
            double sampleI = sample * increment;
            int sampleIndex = (int) sampleI;
            double f = sampleI - sampleIndex;
            // Dividing by 32768 scales 16-bit sample values to about ±1. The last point reads
            // buffer[7993], so the buffer must hold at least 7994 samples.
            timeDomain[(int) sample] = ((buffer[sampleIndex] / 32768.0d) * (1.0d - f)) + (f * (buffer[sampleIndex + 1] / 32768.0d));
            sample += 1.0d;
        }
        if (this.window == null) {
            this.window = this.fft.getWindow();
        }
        double[] real = applyWindow(timeDomain, this.window);
        double[] imag = new double[this.fftSize];
        int j = 0;
        while (j < this.fftSize) {
            imag[j] = 0.0d;
            j++;
        }
        double[] magnitude = new double[(this.fftSize / 2)];
        this.fft.transform(real, imag);
        for (int bin = 0; bin < this.fftSize / 2; bin++) {
            double amplitude = Math.sqrt(Math.pow(real[bin], 2.0d) + Math.pow(imag[bin], 2.0d));
            // Amplitude is normalised by fftSize/2 before conversion to dB; a zero amplitude gives
            // negative infinity, which fails every > minDb test below and is drawn at the floor.
            magnitude[bin] = Math.log10(amplitude / (this.fftSize / 2)) * 20.0d;
            if (magnitude[bin] > this.maxSpectrum[bin]) {
                this.maxSpectrum[bin] = magnitude[bin];
            }
        }
        // Walks each whole frequency from 20 to 200 Hz. For 20 Hz, index is 0 and 21 Hz maps to
        // 22, so chart points 1 to 21 are filled by interpolation; at 200 Hz index is 999 and the
        // x < 1000 bound stops the fill.
        int prev = 20;
        while (prev <= 200) {
            int nextIndex = prev + 1;
            int index = frequencyToIndex(prev);
            int step = frequencyToIndex(nextIndex) - index;
            if ((float) magnitude[prev] > this.minDb) {
                this.measuredCurve[index] = (float) magnitude[prev];
            } else {
                this.measuredCurve[index] = this.minDb;
            }
            float nearField = (float) this.maxSpectrum[prev];
            // Near- and far-field curves take the running peak rather than the current buffer, and
            // only while the generator plays; stage 0 writes the near-field curve, stage 1 the
            // far-field one.
            if (this.generatorPlaying) {
                int currentStage = this.stage;
                if (currentStage != 0) {
                    if (currentStage == 1) {
                        if (nearField > this.minDb) {
                            this.farFieldCurve[index] = nearField;
                        } else {
                            this.farFieldCurve[index] = this.minDb;
                        }
                    }
                } else if (nearField > this.minDb) {
                    this.nearFieldCurve[index] = nearField;
                } else {
                    this.nearFieldCurve[index] = this.minDb;
                }
            }
            for (int x = index + 1; x < index + step && x < 1000; x++) {
                // Interpolation uses the four bins prev-1 to prev+2 with mu = (x-index)/step in
                // [0, 1); the highest bin read is 202, well inside the 512 bins.
                double y0 = magnitude[prev - 1];
                double y1 = magnitude[prev];
                double y2 = magnitude[nextIndex];
                double y3 = magnitude[prev + 2];
                float mu = x - index;
                float interpolated = (float) cubicInterpolate(y0, y1, y2, y3, mu / step);
                if (interpolated > this.minDb) {
                    this.measuredCurve[x] = interpolated;
                } else {
                    this.measuredCurve[x] = this.minDb;
                }
                float interpolatedMax = (float) cubicInterpolate(this.maxSpectrum[prev - 1], this.maxSpectrum[prev], this.maxSpectrum[nextIndex], this.maxSpectrum[prev + 2], mu / step);
                if (this.generatorPlaying) {
                    int currentStage = this.stage;
                    if (currentStage != 0) {
                        if (currentStage == 1) {
                            if (interpolatedMax > this.minDb) {
                                this.farFieldCurve[x] = interpolatedMax;
                            } else {
                                this.farFieldCurve[x] = this.minDb;
                            }
                        }
                    } else if (interpolatedMax > this.minDb) {
                        this.nearFieldCurve[x] = interpolatedMax;
                    } else {
                        this.nearFieldCurve[x] = this.minDb;
                    }
                }
            }
            prev = nextIndex;
        }
        // Chart changes run on the UI thread through post; curve 0 is always refreshed, and the
        // near- or far-field curve only at stage 0 or 1.
        this.chart.post(new Runnable() {
            public void run() {
                AutoEqActivity.this.chart.updateValues(0, AutoEqActivity.this.measuredCurve);

                int curveIndex = -1;

                switch (AutoEqActivity.this.stage) {
                    case 0:
                        curveIndex = 1;
                        AutoEqActivity.this.chart.updateValues(curveIndex, AutoEqActivity.this.nearFieldCurve);
                        break;
                    case 1:
                        curveIndex = 2;
                        AutoEqActivity.this.chart.updateValues(curveIndex, AutoEqActivity.this.farFieldCurve);
                        break;
                }
                if (!AutoEqActivity.this.paused) {
                    AutoEqActivity.this.chart.show(curveIndex);
                }
            }
        });
    }

    /**
     * Element-wise product. window must be at least as long as samples.
     */
    public double[] applyWindow(double[] samples, double[] window) {
        double[] windowed = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            windowed[i] = samples[i] * window[i];
        }
        return windowed;
    }

    /**
     * Inverse of the label formula, rounded up: index = ceil(log10(f/20)·999). 20 Hz gives 0, 160
     * Hz gives ceil(902.2) = 903, 200 Hz gives 999; frequencies above 200 Hz give indices past the
     * curve arrays.
     */
    public int frequencyToIndex(int frequency) {
        return (int) Math.ceil(Math.log10(frequency / 20.0d) * 999);
    }

    /**
     * Aborts a run and returns the screen to idle: stage -1, button enabled, near-field prompt,
     * screen allowed to sleep, orientation following the sensor again, peaks and curves cleared.
     */
    public void stopMeasurement() {
        this.measuring = false;
        this.paused = false;
        this.stateImage.setImageResource(R.drawable.sub_nf);
        this.statusText.setText("PLACE THE PHONE NEAR THE SUBWOOFER");
        this.stage = -1;
        this.startButton.setClickable(true);
        this.startButton.setAlpha(1.0f);
        this.settings.sendSync();
        this.settings.sendSync();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        this.stage = -1;
        for (int i = 0; i < this.maxSpectrum.length; i++) {
            this.maxSpectrum[i] = -1000.0d;
        }
        drawCurves();
    }

    /**
     * Only the first entry of grantResults is checked; a denial is only logged.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1337) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d("AutoEqActivity", "Permission Denied");
            } else {
                Log.d("AutoEqActivity", "Permission Granted");
                this.permissionGranted = true;
            }
        }
    }

    @Override
    public void onPacket(BluetoothDevice device, DeviceMessage packet, int seq) {
        switch (packet.getCommand()) {
            case "0176":
                Log.d("AutoEqActivity", "RECEIVED GENERATOR_STATUS_UPDATED_ID");
                // Byte 1 of the payload is passed back as the phase of the status request.
                short phase = (short) packet.getPayload()[1];
                this.settings.requestGeneratorStatus(phase);
                return;
            case "0177":
                short status = (short) packet.getPayload()[2];
                switch (status) {
                    case 0:
                        Log.d("AutoEqActivity", "Generator off");
                        this.generatorPlaying = false;
                        return;
                    case 1:
                        Log.d("AutoEqActivity", "Generator playing");
                        this.generatorPlaying = true;
                        return;
                    case 2:
                        Log.d("AutoEqActivity", "Generator done playing");
                        this.generatorPlaying = false;
                        // Each peak is sent in tenths of a dB, truncated toward zero: a -42.37 dB
                        // peak becomes -423. The calibration frequencies work as bin indices
                        // because bins are 1 Hz wide.
                        short[] response = new short[this.calibrationFrequencies.length];
                        for (int i = 0; i < this.calibrationFrequencies.length; i++) {
                            response[i] = (short) ((int) (this.maxSpectrum[this.calibrationFrequencies[i]] * 10.0d));
                        }
                        this.settings.sendSync();
                        // A two-byte header marks the stage, {0,0} for near field and {0,1} for
                        // far field, followed by 32 bytes, two per frequency, in the order
                        // DeviceMessage.toBytes returns them.
                        byte[] header1 = {0, 0};
                        byte[] header2 = {0, 1};
                        switch (this.stage) {
                            case 1:
                                byte[] byteRes = new byte[(response.length * 2)];
                                for (int k = 0; k < response.length; k++) {
                                    byteRes[k * 2] = DeviceMessage.toBytes(response[k])[0];
                                    byteRes[(k * 2) + 1] = DeviceMessage.toBytes(response[k])[1];
                                }
                                this.settings.sendRaw(DeviceMessage.concat(header2, byteRes));
                                return;
                            case 0:
                                byte[] byteRes2 = new byte[(response.length * 2)];
                                for (int k = 0; k < response.length; k++) {
                                    byteRes2[k * 2] = DeviceMessage.toBytes(response[k])[0];
                                    byteRes2[(k * 2) + 1] = DeviceMessage.toBytes(response[k])[1];
                                }
                                this.settings.sendRaw(DeviceMessage.concat(header1, byteRes2));
                                // After the near-field data is sent, the user is asked to move the
                                // phone and the button is enabled for the far-field press; the
                                // far-field case leaves it disabled until "0048" arrives.
                                this.stateImage.setImageResource(R.drawable.farfield);
                                this.statusText.setText("PLACE PHONE AT LISTENING POSITION");
                                this.startButton.setClickable(true);
                                this.startButton.setAlpha(1.0f);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case "0048":
                // Sixteen big-endian shorts are read from payload bytes 2 to 33; the first two
                // bytes are skipped.
                short[] fData = new short[16];
                byte[] data = packet.getPayload();
                for (int i = 0; i < fData.length; i++) {
                    fData[i] = ByteBuffer.wrap(DeviceMessage.slice((i + 1) * 2, ((i + 1) * 2) + 2, data)).order(ByteOrder.BIG_ENDIAN).getShort();
                }
                // The reply is used only during the far-field stage; at any other stage it is
                // ignored.
                if (this.stage == 1) {
                    this.statusText.setText("Calculating Correction Curve");
                    for (int i = 0; i < this.calibrationFrequencies.length; i++) {
                        int lowerFrequencyIndex = frequencyToIndex(this.calibrationFrequencies[i]);
                        // Each value is in tenths of a dB and is added to the far-field level: a
                        // far-field level of -30 dB with a value of 55 gives -24.5 dB.
                        this.correctionCurve[lowerFrequencyIndex] = this.farFieldCurve[lowerFrequencyIndex] + (fData[i] / 10.0f);
                    }
                    // Fills the points between calibration frequencies. Band 0 (20 Hz, index 0)
                    // reaches index(23) = 61, so points 1 to 60 are interpolated; the last band
                    // runs from 160 Hz (index 903) to the end of the chart.
                    for (int band = 0; band < this.calibrationFrequencies.length; band++) {
                        int firstFrequencyIndex = frequencyToIndex(this.calibrationFrequencies[band]);
                        int stepSize = band == this.calibrationFrequencies.length - 1 ? 1000 - firstFrequencyIndex : frequencyToIndex(this.calibrationFrequencies[band + 1]) - firstFrequencyIndex;
                        for (int j = firstFrequencyIndex + 1; j < firstFrequencyIndex + stepSize && j < 1000; j++) {
                            float y0;
                            float interpValue = j - firstFrequencyIndex;
                            // Missing neighbours at the ends are replaced by repeating the nearest
                            // known value: band 0 reuses its own value as y0, band 14 repeats band
                            // 15 as y3, and band 15 repeats its own value as y2 and y3.
                            if (band == 0) {
                                y0 = (float) cubicInterpolate(this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band + 1])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band + 2])], interpValue / stepSize);
                            } else if (band == this.calibrationFrequencies.length - 1) {
                                y0 = (float) cubicInterpolate(this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band - 1])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band])], interpValue / stepSize);
                            } else if (band == this.calibrationFrequencies.length - 2) {
                                y0 = (float) cubicInterpolate(this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band - 1])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band + 1])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band + 1])], interpValue / stepSize);
                            } else {
                                y0 = (float) cubicInterpolate(this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band - 1])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band + 1])], this.correctionCurve[frequencyToIndex(this.calibrationFrequencies[band + 2])], interpValue / stepSize);
                            }
                            if (y0 > this.minDb) {
                                this.correctionCurve[j] = y0;
                            } else {
                                this.correctionCurve[j] = this.minDb;
                            }
                        }
                    }
                    // The curves stay on screen after this update until the next run's first press
                    // clears them through drawCurves.
                    this.chart.post(new Runnable() {
                        public void run() {
                            AutoEqActivity.this.chart.updateValues(3, AutoEqActivity.this.correctionCurve);
                            AutoEqActivity.this.chart.notifyDataUpdate();
                        }
                    });
                    this.startButton.setClickable(true);
                    this.stateImage.setImageResource(R.drawable.sub_nf);
                    this.startButton.setText("Go Again");
                    this.startButton.setAlpha(1.0f);
                    this.statusText.setText("Finished!");
                    // Ends the run like stopMeasurement, but without clearing curves or peaks and
                    // without sending sync messages.
                    this.stage = -1;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    this.measuring = false;
                    return;
                }
                return;
        }
    }

    @Override
    public boolean canGoBack() {
        if (!this.measuring) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_eq_exit, null)).setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AutoEqActivity.this.finishActivity();
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create();
        Dialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return false;
    }

    /**
     * Cubic through four equally spaced samples, returning y1 at mu 0 and y2 at mu 1, with y0 and
     * y3 shaping the curve between. For 0, 10, 20, 30 at mu 0.5: a0 = 20, a1 = -30, a2 = 20, a3 =
     * 10, giving 2.5 - 7.5 + 10 + 10 = 15, the midpoint.
     */
    public double cubicInterpolate(double y0, double y1, double y2, double y3, double mu) {
        double a0 = y3 - y2 - y0 + y1;
        double a1 = y0 - y1 - a0;
        double a2 = y2 - y0;
        double a3 = y1;
        double mu2 = mu * mu;
        return (a0 * mu * mu2) + (a1 * mu2) + (a2 * mu) + a3;
    }

    /**
     * Connection and scan callbacks need nothing on this screen; all device traffic is handled in
     * onPacket.
     */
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
    public void onScanStarted() {

    }

    @Override
    public void onScanUnavailable() {

    }
}
