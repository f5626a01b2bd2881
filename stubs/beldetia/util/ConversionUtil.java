// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.util;

/**
 * Converts between little-endian byte runs and integers. Bytes are read unsigned.
 */
public class ConversionUtil {

    /**
     * Joins all bytes of the array, the first byte being the lowest.
     */
    public static int joinToInt(byte[] values) {
        return joinToInt(values, 0, values.length);
    }

    /**
     * Joins the bytes from index from (inclusive) to to (exclusive), the first byte being the
     * lowest: {0x13, 0x01} gives 275.
     */
    public static int joinToInt(byte[] values, int from, int to) {
        int result = 0;
        for (int i = to - 1; i >= from; i--) {
            result = (result << 8) | (values[i] & 0xFF);
        }
        return result;
    }

    /**
     * Writes the value into dest, lowest byte first, as many bytes as dest holds.
     */
    public static void joinToBytes(byte[] dest, int value) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = (byte) (value >>> (8 * i));
        }
    }
}
