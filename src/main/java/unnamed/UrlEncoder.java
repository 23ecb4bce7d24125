/*
 * Percent-encodes a string for URLs. The string is turned into bytes by RmsStorage.encodeToBytes,
 * and each byte is checked against a 256-entry table of characters written unchanged. Letters,
 * digits and - _ . * pass through, a space becomes '+', and every other byte becomes '%' plus two
 * uppercase hex digits.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class UrlEncoder {

    /**
     * Indexed by the unsigned byte value. True means the byte is written as it is, except that a
     * space is then swapped for '+'.
     */
    private static boolean[] safeChars = new boolean[256];

    static {
        for (int i = 'a'; i <= 'z'; i++) {
            safeChars[i] = true;
        }

        for (int i = 'A'; i <= 'Z'; i++) {
            safeChars[i] = true;
        }

        for (int i = '0'; i <= '9'; i++) {
            safeChars[i] = true;
        }

        safeChars['-'] = true;
        safeChars['_'] = true;
        safeChars['.'] = true;

        safeChars['*'] = true;
        safeChars[' '] = true;
    }

    /**
     * URL encoding routines.
     *
     * @return URL-encoded string.
     */
    public static final String encode(String string) {
        if (string == null) {
            // A null string yields the four-letter text "null", not an empty result.
            return "null";
        } else {
            return new String(encodeBytes(RmsStorage.encodeToBytes(string)));
        }
    }

    /**
     * Encode string into bytes.
     */
    private static byte[] encodeBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        boolean[] dontNeedEncoding = safeChars;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < bytes.length; i++) {
            int b;

            // Bytes are signed in Java, so -48 becomes 208 and is written as "%D0": the high
            // nibble 13 gives 'd', uppercased to 'D', and the low nibble 0 gives '0'.
            if ((b = bytes[i]) < 0) {
                b += 256;      // adjust for unsigned byte
            }

            if (dontNeedEncoding[(int) b]) {
                if (b == ' ') {
                    b = '+';
                }

                out.write(b);
            } else {
                out.write('%');

                char cH = toHexDigit((b >> 4) & 0x0F);
                cH = Character.toUpperCase(cH);

                char cL = toHexDigit(b & 0x0F);
                cL = Character.toUpperCase(cL);

                out.write(cH);
                out.write(cL);
            }
        }

        return out.toByteArray();
    }

    /**
     * Convert a 4-bit value to a lowercase hex digit.
     */
    private static char toHexDigit(int i) {
        // Out-of-range input returns char 0. Both callers pass values masked with 0x0F, so they
        // always stay in range.
        if (i >= 16 || i < 0) {
            return 0;
        } else if (i < 10) {
            return (char) ((i) + '0');
        } else {
            return (char) (i - 10 + 'a');
        }
    }
}
