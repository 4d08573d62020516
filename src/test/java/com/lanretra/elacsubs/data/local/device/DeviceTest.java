/*
 * Checks how Device keeps its ten filter bands and what its equality compares. updateBand copies
 * values into the existing Filter with the same index, updateBands stores the given objects by
 * index, and equals and hashCode look only at uid, name and MAC.
 */
package com.lanretra.elacsubs.data.local.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.lanretra.elacsubs.data.local.filter.Filter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceTest {
    /**
     * The band index stored at each position of getBands(): bands 8 to 15, then 1, then 0. So
     * position 1 holds band 9 and position 9 holds band 0.
     */
    private static final int[] ORDER = {8, 9, 10, 11, 12, 13, 14, 15, 1, 0};

    @Test
    public void updateBandCopiesIntoTheSameObjectsAndIgnoresUnknownIndexes() {
        Device device = new Device("Sub", "00:11:22:33:44:55", "uuid");
        List<Filter> bands = device.getBands();
        // A copy of the original references, so the identity check below can tell an in-place copy
        // from a replacement.
        List<Filter> before = new ArrayList<>(bands);
        // Type 7 is passed here, yet band 9 still reports type 9 below. The update takes
        // frequency, quality and gain, but not type.
        device.updateBand(new Filter(9, 7, 55, 2.5, -4, "x"));
        device.updateBand(new Filter(0, 7, 70, 0.5, 0, "x"));
        // Index 5 has no place in ORDER, so this update must leave every band unchanged.
        device.updateBand(new Filter(5, 7, 999, 3, 3, "x"));
        for (int i = 0; i < before.size(); i++) assertSame(before.get(i), bands.get(i));
        assertSame(bands.get(1), device.getBand9());
        assertSame(bands.get(9), device.getBand0());
        Filter band9 = device.getBand9();
        // The expected values are boxed as the getters return them: ints first, then doubles,
        // hence -4.0.
        assertEquals(Arrays.asList(9, 9, 55, 2.5, -4.0),
                Arrays.asList(band9.getIndex(), band9.getType(), band9.getFrequency(), band9.getQuality(), band9.getGain()));
        assertEquals(70, device.getBand0().getFrequency());
        for (Filter band : bands) assertNotEquals(999, band.getFrequency());
    }

    @Test
    public void updateBandsReplacesTheObjectsInTheFixedOrder() {
        Device device = new Device("Sub", "00:11:22:33:44:55", "uuid");
        List<Filter> bands = device.getBands();
        Filter[] given = new Filter[16];
        for (int index : new int[]{0, 1, 5, 15, 14, 13, 12, 11, 10, 9, 8}) {
            given[index] = new Filter(index, 9, 100 + index, 1, 0, device.getUid());
        }
        // The bands arrive scrambled and include a band 5. Ten entries afterwards means band 5 is
        // dropped and the rest are placed by index, not by arrival.
        device.updateBands(Arrays.asList(given[0], given[1], given[5], given[15], given[14], given[13],
                given[12], given[11], given[10], given[9], given[8]));
        assertEquals(ORDER.length, bands.size());
        for (int i = 0; i < ORDER.length; i++) assertSame(given[ORDER[i]], bands.get(i));
        assertSame(given[8], device.getBand8());
        assertSame(given[0], device.getBand0());
    }

    @Test
    public void equalityUsesUidNameAndMacOnly() {
        Device device = new Device("Sub", "00:11:22:33:44:55", "uuid", "uid-1");
        // Differs in the third argument and, below, in volume, delay and band 8, yet it must still
        // be equal and have the same hash.
        Device same = new Device("Sub", "00:11:22:33:44:55", "other-model", "uid-1");
        same.setMasterVolume(10);
        same.setDelay(7);
        same.updateBand(new Filter(8, 9, 500, 3, 3, null));
        assertEquals(device, same);
        assertEquals(device.hashCode(), same.hashCode());
        assertNotEquals(device, new Device("Sub", "00:11:22:33:44:55", "uuid", "uid-2"));
        assertNotEquals(device, new Device("Den", "00:11:22:33:44:55", "uuid", "uid-1"));
        assertNotEquals(device, new Device("Sub", "00:11:22:33:44:66", "uuid", "uid-1"));
    }
}
