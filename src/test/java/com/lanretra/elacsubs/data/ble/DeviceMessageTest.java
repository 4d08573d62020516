/*
 * Round-trips DeviceMessage values through their byte form: getBytes, then parse, must give the
 * same command and the same bytes. It also pins the static byte helpers to exact layouts.
 */
package com.lanretra.elacsubs.data.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretra.elacsubs.data.local.filter.Filter;

import org.junit.Test;

public class DeviceMessageTest {

    /** Sends the message through its link form and back, which must give the same bytes. */
    private static DeviceMessage roundTrip(DeviceMessage message) {
        DeviceMessage back = DeviceMessage.parse(message.getBytes());
        assertEquals(message.getCommand(), back.getCommand());
        assertArrayEquals(message.getBytes(), back.getBytes());
        return back;
    }

    @Test
    public void valuesRoundTrip() {
        assertEquals(75, roundTrip(new DeviceMessage("0040", 1, 75)).getIntValue());
        assertEquals(-123456, roundTrip(new DeviceMessage("0040", 1, -123456)).getIntValue());
        // The payload {0, (byte) 0xC8} reads back as 200, so a two-byte value is read big-endian
        // and unsigned.
        assertEquals(200, roundTrip(new DeviceMessage("004B", 1, new byte[]{0, DeviceMessage.encodeInt(200)[0]})).getIntValue());
        assertTrue(roundTrip(new DeviceMessage("0172", 1, 1)).getBoolValue());
        assertFalse(roundTrip(new DeviceMessage("0170", 1, 0)).getBoolValue());
    }

    @Test
    public void stringsFiltersAndRawBytesRoundTrip() {
        for (String text : new String[]{"Living Room", "1.4.2", "10.0.0.7"}) {
            assertEquals(text, roundTrip(new DeviceMessage("0024", 1, text)).getStringValue());
        }
        Filter filter = roundTrip(new DeviceMessage("0049", 1, new Filter(12, 9, 1250, 2.35, -7.5, "dev"))).getFilter();
        assertEquals(12, filter.getIndex());
        assertEquals(9, filter.getType());
        assertEquals(1250, filter.getFrequency());
        assertEquals(2.35, filter.getQuality(), 0);
        assertEquals(-7.5, filter.getGain(), 0);
        // Includes 0xFF and 0x80 to show that raw payload bytes with the high bit set pass through
        // unchanged.
        byte[] raw = {0, (byte) 0xFF, 7, (byte) 0x80};
        assertArrayEquals(raw, roundTrip(new DeviceMessage("0048", 1, raw)).getPayload());
        // A message made with no value still round-trips its command.
        assertEquals("01D0", roundTrip(new DeviceMessage("01D0", 0)).getCommand());
    }

    @Test
    public void byteHelpers() {
        // encodeInt writes little-endian, while toBytes(short) writes big-endian.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, DeviceMessage.encodeInt(0x12345678));
        assertArrayEquals(new byte[]{0x12, 0x34}, DeviceMessage.toBytes((short) 0x1234));
        // The frame is the command's two bytes, the constructor's second argument, a 0 byte, then
        // the int value little-endian.
        assertArrayEquals(new byte[]{0x01, (byte) 0xD0, 1, 0, 5, 0, 0, 0}, new DeviceMessage("01D0", 1, 5).getBytes());
        assertArrayEquals(new byte[]{1, 2, 3}, DeviceMessage.concat(new byte[]{1, 2}, new byte[]{3}));
        // slice takes indices from start inclusive to end exclusive.
        assertArrayEquals(new byte[]{2, 3}, DeviceMessage.slice(1, 3, new byte[]{1, 2, 3, 4}));
    }
}
