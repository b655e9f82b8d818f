/*
 * Static helpers that print bytes as upper-case hex and read big-endian numbers: two bytes as an
 * unsigned value, four as a signed int.
 */
package pax.ecr.protocol.api;

public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The masks drop the sign bits that b >> 4 copies in, so byte 0xA7 gives 'A' then '7'.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** 2-byte big-endian unsigned value at offset, 0 to 65535. */
    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /** 4-byte big-endian value at offset. */
    public static int readInt(byte[] data, int offset) {
        // With the top bit set the result is negative: bytes FF FF FF FE give -2.
        return (readShort(data, offset) << 16) | readShort(data, offset + 2);
    }
}
