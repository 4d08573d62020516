/*
 * Models one equalizer band as a second-order transfer function H(s) = (s² + ka·s + 1)/(s² + kc·s
 * + 1), with s = j·freq/frequency so that the band's own frequency sits at s = j. Frequency,
 * quality and gain are the editable inputs, and every change to them goes through
 * updateCoefficients, so the six cached coefficients always match them. complexResponseAt
 * evaluates those cached coefficients at a given frequency. evaluateResponse takes its
 * coefficients as arguments instead, which lets lowPassResponseAt reuse the same evaluation. uid,
 * deviceId, index and type never change after construction.
 */
package com.lanretra.elacsubs.data.local.filter;

import com.lanretra.elacsubs.util.Complex;

import java.util.UUID;

public class Filter {
    /**
     * Row identity, stored as given or a random UUID string from the six-argument constructor; the
     * DAO's UPDATE finds the row by it.
     */
    private final String uid;
    private final String deviceId;

    private int index;

    private int type;

    private int frequency;

    private double quality;

    private double gain;

    // Numerator (b) and denominator (a) coefficients of the transfer function
    private Complex a0;
    private Complex a1;
    private Complex a2;
    private Complex b0;
    private Complex b1;
    private Complex b2;

    public Filter(int index, int type, int frequency, double quality, double gain, String deviceId) {
        this(index, type, frequency, quality, gain, deviceId, UUID.randomUUID().toString());
    }

    public Filter(int index, int type, int frequency, double quality, double gain, String deviceId, String uid) {
        this.index = index;
        this.type = type;
        this.frequency = frequency;
        this.quality = quality;
        this.gain = gain;
        this.deviceId = deviceId;
        this.uid = uid;

        // Coefficients are derived here so a newly built or newly loaded filter can be evaluated
        // at once.
        updateCoefficients();
    }

    /**
     * Copies only the three response inputs; this filter keeps its own uid, deviceId, index and
     * type. Returns this so the call can be chained.
     */
    public Filter copyFrom(Filter filter) {
        frequency = filter.getFrequency();
        quality = filter.getQuality();
        gain = filter.getGain();
        updateCoefficients();
        return this;
    }

    public String getUid() {
        return uid;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
        updateCoefficients();
    }

    public double getQuality() {
        return quality;
    }

    public void setQuality(double quality) {
        this.quality = quality;
        updateCoefficients();
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
        updateCoefficients();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public float lowPassResponseAt(int freq) {
        // A second-order low pass: numerator 1 and denominator s² + s/quality + 1, so gain has no
        // effect here. The result is the linear magnitude.
        return evaluateResponse(freq, 0, 0, 1, 1, 1. / quality, 1);
    }

    /**
     * Uses the passed coefficients, not the cached ones, and returns the linear magnitude |H| as a
     * float; a freq equal to frequency puts s at j.
     */
    public float evaluateResponse(int freq, double b0, double b1, double b2, double a0, double a1, double a2) {
        Complex w = new Complex(0, freq / (double) frequency);
        Complex w_sqr = w.multiply(w);

        Complex H = w_sqr.multiply(new Complex(b0, 0))
                .add(w.multiply(new Complex(b1, 0)))
                .add(new Complex(b2, 0));

        Complex den = w_sqr.multiply(new Complex(a0, 0))
                .add(w.multiply(new Complex(a1, 0)))
                .add(new Complex(a2, 0));

        H = H.divide(den);

        return (float) H.abs();
    }

    /**
     * A is the linear centre gain. At freq == frequency, s = j, so the s² and constant terms
     * cancel and |H| = ka/kc = A; at freq 0, H is 1 (0 dB). Example: gain 6 dB gives A ≈ 1.995,
     * and with quality 2 that gives ka ≈ 0.998 and kc = 0.5, so the centre magnitude is about
     * 1.995.
     */
    public void updateCoefficients() {
        double A = Math.pow(10, gain / 20.0);

        // For a cut, scaling the quality by A makes ka = 1/quality and kc = 1/(quality·A), and the
        // centre ratio is still A. Example: gain −6 dB gives A ≈ 0.501, and with quality 2 that
        // gives Q ≈ 1.002, ka = 0.5 and kc ≈ 0.998.
        double Q = gain >= 0 ? quality : quality * A;

        double ka = A / Q;
        double kc = 1. / Q;

        b0 = new Complex(1, 0);
        b1 = new Complex(ka, 0);
        b2 = new Complex(1, 0);

        a0 = new Complex(1, 0);
        a1 = new Complex(kc, 0);
        a2 = new Complex(1, 0);
    }

    /**
     * Widens complexResponseAt's float to double; PEQActivity converts this linear value to dB.
     */
    public double responseAt(int freq) {
        return complexResponseAt(freq);
    }

    /**
     * Same evaluation as evaluateResponse but with the cached coefficients, so it reflects the
     * latest constructor, setter or copyFrom call.
     */
    public float complexResponseAt(int freq) {
        Complex w = new Complex(0, freq / (double) frequency);
        Complex w_sqr = w.multiply(w);

        Complex H = w_sqr.multiply(b0)
                .add(w.multiply(b1))
                .add(b2);

        Complex den = w_sqr.multiply(a0)
                .add(w.multiply(a1))
                .add(a2);

        H = H.divide(den);

        return (float) H.abs();
    }

    @Override
    public String toString() {
        return "Filter{" +
                "uid='" + uid + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", index=" + index +
                ", type=" + type +
                ", fc=" + frequency +
                ", q=" + quality +
                ", g=" + gain +
                '}';
    }
}
