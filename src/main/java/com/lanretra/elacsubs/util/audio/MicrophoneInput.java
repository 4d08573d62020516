/*
 * Records mono 16-bit microphone audio on its own thread, low-pass filters each sample and hands
 * the listener a sliding 8000-sample window of filtered audio. start spawns the thread that
 * executes run, which reads chunks from AudioRecord, filters them, shifts the window left and
 * appends them. stop clears the running flag and waits for the thread, which releases the recorder
 * as it exits.
 */
package com.lanretra.elacsubs.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class MicrophoneInput implements Runnable {

    private final AudioBufferListener listener;

    private volatile boolean running;
    private Thread thread;

    int bufferSize;
    AudioRecord recorder;

    /**
     * Every array below is sized from this initial value: 8000 samples, one second at this rate.
     */
    int sampleRate = 8000; // Hz
    int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    int samplesRead;
    int writtenCount = 0;
    boolean ready = false;
    short[] pcmBuffer = new short[sampleRate];
    float[] sampleBuffer = new float[sampleRate];
    short[] shortBuffer = new short[sampleRate];
    float[] floatHistory = new float[sampleRate];
    /**
     * Each read asks for at most 400 samples, 50 ms of audio at 8000 Hz.
     */
    short[] readBuffer = new short[sampleRate / 20];
    float[] chunkBuffer = new float[readBuffer.length];
    short[] shortRing = new short[pcmBuffer.length];
    float[] floatRing = new float[pcmBuffer.length];
    int readCount;

    // Low-pass Butterworth 2nd order filter coefficients
    final double cutoffHz = 500;
    final double sampleRateHz = 8000;
    final double omega = 2 * Math.PI * cutoffHz / sampleRateHz;
    final double invSqrt2 = 1 / Math.sqrt(2);
    /**
     * ω = 2π·500/8000 ≈ 0.393; a Q of 1/√2 gives the Butterworth response, so alpha = sin(ω)/(2Q)
     * ≈ 0.271.
     */
    final double alpha = Math.sin(omega) / (2 * invSqrt2);

    final double rawB0 = (1 - Math.cos(omega)) / 2;
    final double rawB1 = 1 - Math.cos(omega);
    final double rawB2 = (1 - Math.cos(omega)) / 2;
    final double rawA0 = 1 + alpha;
    final double rawA1 = -2 * Math.cos(omega);
    final double rawA2 = 1 - alpha;

    final float[] outputBuffer = new float[sampleRate];

    final float b0 = (float) (rawB0 / rawA0);
    final float b1 = (float) (rawB1 / rawA0);
    final float b2 = (float) (rawB2 / rawA0);
    final float a1 = (float) (rawA1 / rawA0);
    final float a2 = (float) (rawA2 / rawA0);

    /**
     * Filter history, kept across reads so chunk edges cause no jump; it is not reset between stop
     * and start.
     */
    short prevInput1 = 0;
    short prevInput2 = 0;
    float prevOutput1 = 0;
    float prevOutput2 = 0;

    public MicrophoneInput(AudioBufferListener callback){
        this.bufferSize = computeBufferSize(sampleRate, channelConfig, audioFormat);
        listener = callback;
    }

    public void setSampleRate(int sampleRate){
        this.sampleRate = sampleRate;
    }

    public void setAudioSource(int audioSource){
        this.audioSource = audioSource;
    }

    public void start() {
        if (!running){
            // Set before the thread starts, so a repeated start while recording does nothing.
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        try {
            if (running) {
                running = false;
                thread.join();
            }
        } catch (InterruptedException e){
            Log.v("MicrophoneInput", "InterruptedException.", e);
        }
    }

    @Override
    public void run(){
        try {
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
            recorder.startRecording();

            while(running){
                readCount = recorder.read(readBuffer, 0, readBuffer.length);
                // A negative count is an error code: nothing more will be read
                if(readCount < 0) break;
                // Run read data through the filter
                for(int i = 0; i < readCount; i++){
                    chunkBuffer[i] = applyFilter(readBuffer[i]);
                }
                // Shift the entire buffer left, then append the filtered mic data to the end
                System.arraycopy(sampleBuffer, readCount, floatRing, 0, sampleBuffer.length - readCount);
                System.arraycopy(chunkBuffer, 0, floatRing, floatRing.length - readCount, readCount);
                // From the second read on, the copies above work within this one array;
                // System.arraycopy handles the overlapping shift as if through a temporary copy.
                sampleBuffer = floatRing;       // the ring buffer becomes the sample buffer
                samplesRead += readCount;

                // Fires only once the window holds real samples: with 400-sample reads, from the
                // 21st read on.
                if(samplesRead > pcmBuffer.length) {
                    // The same array is refilled in place on the recording thread each time, so a
                    // listener must copy whatever it keeps.
                    listener.onAudioBuffer(sampleBuffer);
                }
            }
            recorder.stop();

        }catch (Throwable e){
            Log.v("MicrophoneInput", "Error reading audio", e);
        } finally {
            // The microphone is freed for the next start, which the cleared flag allows.
            if (recorder != null) recorder.release();
            running = false;
        }
    }

    public float applyFilter(short sample){
        // Biquad difference equation over the stored history, which then shifts by one sample.
        float output = b0 * sample + b1 * prevInput1 + b2 * prevInput2 - a1 * prevOutput1 - a2 * prevOutput2;
        prevInput2 = prevInput1;
        prevOutput2 = prevOutput1;
        prevInput1 = sample;
        prevOutput1 = output;
        return output;
    }

    /**
     * Takes the larger of the platform minimum and sampleRate; a minimum of 640 gives 8000.
     */
    private int computeBufferSize(int sampleRate,int channelConfig, int audioFormat){
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        return minBufferSize >= sampleRate ? minBufferSize : sampleRate;
    }
}
