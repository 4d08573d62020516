/*
 * Holds one command packet. A packet is built from a command, a type and a value (an int, a
 * string, raw bytes or a Filter). getBytes turns it into the bytes sent on the link, and parse
 * rebuilds it from received bytes. Every value reader skips the channel byte at payload[0] and
 * decodes the rest as the kind of value the caller expects. The header is big-endian while int
 * values are little-endian, and encodeInt and getIntValue agree on that order.
 */
package com.lanretra.elacsubs.data.ble;

import com.lanretra.elacsubs.data.local.filter.Filter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One command packet. The command is four hex digits, the type is 0 to ask the device for a value
 * and 1 to set it, and the payload starts with the channel byte 0 followed by the value.
 * On the link a packet is the command as a big-endian 16-bit number, the type byte and the payload.
 */
public class DeviceMessage {
    private final String command;
    private final int type;
    private final byte[] payload;

    public DeviceMessage(String command, int type) {
        // There is no payload at all, not even the channel byte, so the packet on the link is
        // three bytes long.
        this(command, type, new byte[0]);
    }

    public DeviceMessage(String command, int type, int value) {
        // For example, the value 200 gives the five-byte payload 00 C8 00 00 00.
        this(command, type, concat(new byte[]{0}, encodeInt(value)));
    }

    public DeviceMessage(String command, int type, String value) {
        // Each char becomes one ASCII byte, so "Den" gives the payload 00 44 65 6E.
        this(command, type, concat(new byte[]{0}, value.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * The payload is kept as given, channel byte included.
     */
    public DeviceMessage(String command, int type, byte[] payload) {
        this.command = command;
        this.type = type;
        this.payload = payload;
    }

    /**
     * After the channel byte: index and type as bytes, frequency as an int, quality and gain as
     * doubles, all big-endian.
     */
    public DeviceMessage(String command, int type, Filter filter) {
        // The buffer is 23 bytes: 1 channel byte, 1 index byte, 1 type byte, 4 bytes of frequency
        // and 8 bytes for each double. The byte casts keep only the low eight bits of index and
        // type.
        this(command, type, ByteBuffer.allocate(23).put((byte) 0).put((byte) filter.getIndex())
                .put((byte) filter.getType()).putInt(filter.getFrequency())
                .putDouble(filter.getQuality()).putDouble(filter.getGain()).array());
    }

    /**
     * Parses the link form that getBytes writes.
     */
    public static DeviceMessage parse(byte[] bytes) {
        // Bytes 0 and 1 become four upper-case hex digits, so 0x00 0x4A gives "004A". This needs
        // at least three bytes. Byte 2 is the type, read as a signed byte.
        String command = String.format("%04X", ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        // The payload is the rest of the bytes, channel byte included; a three-byte packet gives
        // an empty payload.
        return new DeviceMessage(command, bytes[2], slice(3, bytes.length, bytes));
    }

    public byte[] getBytes() {
        // The command is read back as hex, so "004A" is 74 and the header is 00 4A followed by the
        // type byte. Only the low 16 bits of the code are sent.
        int code = Integer.parseInt(command, 16);
        return concat(new byte[]{(byte) (code >> 8), (byte) code, (byte) type}, payload);
    }

    public String getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getValue() {
        return getIntValue();
    }

    /**
     * The bytes after the channel byte read as an unsigned little-endian number, so a single byte
     * 0xC8 is 200 and four bytes give back the whole int.
     */
    public int getIntValue() {
        int value = 0;
        // The loop runs from the last byte down to index 1, so the last byte ends up highest. For
        // example, payload 00 2C 01 gives 0x012C, which is 300. A payload holding only the channel
        // byte gives 0. With more than four value bytes, the first ones are shifted out.
        for (int i = payload.length - 1; i > 0; i--) {
            value = (value << 8) | (payload[i] & 0xFF);
        }
        return value;
    }

    public boolean getBoolValue() {
        // Any nonzero value byte after the channel byte counts as true.
        return getIntValue() != 0;
    }

    public String getStringValue() {
        // Only the channel byte is skipped; all the bytes after it are read as ASCII.
        return new String(payload, 1, payload.length - 1, StandardCharsets.US_ASCII);
    }

    /**
     * A new filter with no device id; callers copy its fields into their own band.
     */
    public Filter getFilter() {
        // The fields are read in the order the Filter constructor wrote them: byte, byte, int,
        // double, double. The buffer starts at offset 1, past the channel byte. Index and type
        // come back as signed bytes.
        ByteBuffer buffer = ByteBuffer.wrap(payload, 1, payload.length - 1);
        return new Filter(buffer.get(), buffer.get(), buffer.getInt(), buffer.getDouble(), buffer.getDouble(), null);
    }

    /**
     * Four bytes, low byte first.
     */
    public static byte[] encodeInt(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Two bytes, high byte first.
     */
    public static byte[] toBytes(short value) {
        // Each (byte) cast keeps the low eight bits, so 0x0102 gives 01 02.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads the new array with zeros, and the arraycopy then fills that tail with the
        // bytes of second.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * A copy of bytes from index from up to, not including, index to.
     */
    public static byte[] slice(int from, int to, byte[] bytes) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
