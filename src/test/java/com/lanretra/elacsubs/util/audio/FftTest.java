/*
 * Checks Fft, which transforms the two arrays in place. A sine of k cycles peaks at bin k, sizes
 * other than powers of two throw, and the window is zero at both ends.
 */
package com.lanretra.elacsubs.util.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FftTest {

    @Test
    public void sineOfKCyclesPeaksAtBinK() {
        int n = 256, k = 13;
        double[] real = new double[n], img = new double[n];
        for (int i = 0; i < n; i++) {
            real[i] = Math.sin(2 * Math.PI * k * i / n);
        }
        new Fft(n).transform(real, img);
        int peak = 0;
        for (int bin = 1; bin < n / 2; bin++) {
            if (Math.hypot(real[bin], img[bin]) > Math.hypot(real[peak], img[peak])) peak = bin;
        }
        assertEquals(k, peak);
        // A unit sine splits between bins k and n − k, each with magnitude n/2, here 128.
        assertEquals(n / 2, Math.hypot(real[k], img[k]), 1e-6);
    }

    @Test(expected = RuntimeException.class)
    public void sizeMustBeAPowerOfTwo() {
        new Fft(1000);
    }

    @Test
    public void windowEndsAtZero() {
        double[] window = new Fft(64).getWindow();
        assertEquals(64, window.length);
        assertEquals(0, window[0], 1e-9);
        assertEquals(0, window[63], 1e-9);
    }
}
