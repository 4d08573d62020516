/*
 * Checks Filter's response. Type 9 acts as a peak, giving its gain in dB at its centre and 0 dB
 * far away; type 4 acts as a low-pass; and setters and copyFrom update the response.
 */
package com.lanretra.elacsubs.data.local.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterTest {

    /**
     * Converts the linear magnitude to decibels: a ratio of 2 gives about 6.02 dB, inside the 0.05
     * tolerance of 6.
     */
    private static double db(Filter filter, int freq) {
        return 20 * Math.log10(filter.responseAt(freq));
    }

    @Test
    public void boostAndCutAtTheCentreFlatFarAway() {
        Filter boost = new Filter(8, 9, 100, 1.0, 6, null);
        Filter cut = new Filter(8, 9, 100, 1.0, -6, null);
        Filter flat = new Filter(8, 9, 100, 1.0, 0, null);
        assertEquals(6, db(boost, 100), 0.05);
        assertEquals(-6, db(cut, 100), 0.05);
        for (int freq : new int[]{1, 10000}) {
            assertEquals(0, db(boost, freq), 0.05);
            assertEquals(0, db(cut, freq), 0.05);
        }
        for (int freq = 10; freq <= 1000; freq += 10) {
            assertEquals(0, db(flat, freq), 1e-6);
        }
    }

    @Test
    public void lowPassIsDownByQAtItsCutoffAndFallsAbove() {
        Filter lowPass = new Filter(0, 4, 80, 0.707, 0, null);
        // The magnitude at the cutoff should equal Q: 20·log10 0.707 is about -3.01 dB.
        assertEquals(20 * Math.log10(0.707), 20 * Math.log10(lowPass.lowPassResponseAt(80)), 1e-4);
        assertTrue(lowPass.lowPassResponseAt(160) < lowPass.lowPassResponseAt(80));
        // 800 Hz is ten times the cutoff, and a value below 0.02 is more than 34 dB down.
        assertTrue(lowPass.lowPassResponseAt(800) < 0.02);
    }

    @Test
    public void settersAndCopyFromRecompute() {
        Filter filter = new Filter(8, 9, 100, 1.0, 0, "a");
        filter.setGain(6);
        assertEquals(6, db(filter, 100), 0.05);

        Filter other = new Filter(3, 7, 120, 2.0, -3, "b");
        String uid = filter.getUid();
        assertSame(filter, filter.copyFrom(other));
        assertEquals(120, filter.getFrequency());
        assertEquals(2.0, filter.getQuality(), 0);
        assertEquals(-3, filter.getGain(), 0);
        assertEquals(-3, db(filter, 120), 0.05);
        // Index, type, device id and uid stay the receiver's; only frequency, quality and gain are
        // copied.
        assertEquals(8, filter.getIndex());
        assertEquals(9, filter.getType());
        assertEquals("a", filter.getDeviceId());
        assertEquals(uid, filter.getUid());
        assertNotEquals(other.getUid(), filter.getUid());
    }
}
