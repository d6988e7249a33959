package org.ralrorio.oncrpc;

/**
 * String helpers for debugging output.
 */
public class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
        // Prevent instantiation.
    }

    /**
     * Returns the bytes as a string of lower-case hexadecimal digits, two a
     * byte.
     *
     * @param bytes the bytes to show; <code>null</code> gives "null".
     * @return the hexadecimal string.
     */
    public static String encodeHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        // An empty array gives an empty string.
        final char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The byte is widened with its sign, so the mask is needed: for -1 (0xff), 0xffffffff
            // >>> 4 & 0x0f = 15, which gives 'f'.
            result[2 * i] = HEX_DIGITS[(bytes[i] >>> 4) & 0x0f];
            result[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(result);
    }
}
