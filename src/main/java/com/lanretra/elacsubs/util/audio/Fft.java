package com.lanretra.elacsubs.util.audio;

/**
 * Radix-2 fast fourier transform with a Blackman windowing function
 */
public class Fft {

    double[] cosTable;
    double[] sinTable;
    double[] window;
    int levels;
    int size;

    public Fft(int n){
        this.size = n;
        // For n=1024 levels is 10. Any n that is not a power of two fails the check below.
        this.levels = (int)(Math.log(n) / Math.log(2));
        if(n != 1 << levels) throw new RuntimeException("FFT length must be power of 2");

        // precompute coefficients so they can be reused multiple times
        cosTable = new double[n / 2];
        sinTable = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            // The tables hold the twiddle factors e^(-2πik/n) for k below n/2.
            cosTable[i] = Math.cos(-2 * Math.PI * i / n);
            sinTable[i] = Math.sin(-2 * Math.PI * i / n);
        }

        computeWindow();
    }

    protected void computeWindow() {
        window = new double[size];
        for (int i = 0; i < window.length; i++) {
            // Dividing by size-1 makes both endpoints 0.42 - 0.5 + 0.08 = 0.
            window[i] = 0.42
                    - 0.5 * Math.cos(2 * Math.PI * i / (size - 1))
                    + 0.08 * Math.cos(4 * Math.PI * i / (size - 1));
        }
    }

    public double[] getWindow() {
        return window;
    }

    /**
     * Works in place on arrays of at least size elements, and the output is unscaled. The window
     * is not applied here, so to window the data callers multiply by getWindow first.
     */
    public void transform(double[] real, double[] img)
    {
        int n = size, n1, k, m, j, i, level;
        int n2, halfN;
        double real1, img1, real2, img2, img_1, real_1;

        // maximum number to be complimented in the count sequence //
        halfN = n / 2;

        // index of the array location //
        j = 0;

        // bit reversal algorithm //
        for (i = 1; i < n - 1; i++) {
            // Compliment the number //
            n2 = halfN;
            // j is i with its bits reversed, advanced as a counter that carries from the top bit
            // down. Swapping only when i<j exchanges each pair once.
            while (j >= n2) {
                j -= n2;
                n2 /= 2;
            }
            j += n2;

            // swap the current array values //
            if (i < j) {
                real2 = real[i];
                img2 = img[i];
                real[i] = real[j];
                img[i] = img[j];
                real[j] = real2;
                img[j] = img2;
            }
        }

        n2 = 1; level = 0;

        // loop over the passes through the list //
        while (level < levels) {
            n1 = n2;
            n2 *= 2;

            // perform the fft on each of the element pairs //
            for (i = 0, k = 0; k < n1; k++) {
                real1 = cosTable[i];
                img1 = sinTable[i];
                // The twiddle index step halves on each pass: for n=8 the steps are 4, 2 and 1.
                i += 1 << levels - level - 1;

                /* perform the calculation on the given element pairs */
                for (m = k; m < n; m += n2) {
                    j = m + n1;
                    real_1 = real[j] * real1 - img[j] * img1;
                    img_1 = real[j] * img1 + img[j] * real1;
                    real[j] = real[m] - real_1;
                    img[j] = img[m] - img_1;
                    real[m] += real_1;
                    img[m] += img_1;
                }
            }
            level++;
        }
    }

}
