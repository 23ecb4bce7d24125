/*
 * Holds a non-negative integer as an array of 32-bit words, most significant first, built from
 * big-endian bytes or hex text and turned back into bytes. Every constructor and helper passes its
 * words through trim, so no result has a leading zero word and zero is a single zero word. modPow
 * drives the private helpers. Each square-and-multiply step calls multiply and then remainder, and
 * remainder rebuilds the value bit by bit using compare and subtract.
 */
package unnamed;

/**
 * A non-negative integer of any size, for the RSA step of ChunkedCipher: 32-bit words, most
 * significant first.
 */
public final class BigInt {
    private int[] words;

    /**
     * Reads the big-endian unsigned magnitude of the bytes.
     */
    public BigInt(byte[] bytes) {
        // Bytes are rounded up to whole words, so 5 bytes need 2 words.
        int count = (bytes.length + 3) >> 2;
        words = new int[count];
        for (int i = 0; i < bytes.length; ++i) {
            int fromEnd = bytes.length - 1 - i;
            // fromEnd counts bytes from the least significant end. For {1,2,3,4,5}, byte 0 has
            // fromEnd 4, so it lands in words[0] at shift 0, giving words {1, 0x02030405}.
            words[count - 1 - (fromEnd >> 2)] |= (bytes[i] & 255) << ((fromEnd & 3) << 3);
        }
        words = trim(words);
    }

    /**
     * Reads a number written in hexadecimal digits.
     */
    public BigInt(String hex) {
        // Eight hex digits fill one word, so 9 digits need 2 words.
        int count = (hex.length() + 7) >> 3;
        words = new int[count];
        for (int i = 0; i < hex.length(); ++i) {
            int fromEnd = hex.length() - 1 - i;
            // Each digit takes 4 bits at shift (fromEnd & 7) * 4, so "1ABCDEF01" becomes {0x1,
            // 0xABCDEF01}.
            words[count - 1 - (fromEnd >> 3)] |= Character.digit(hex.charAt(i), 16) << ((fromEnd & 7) << 2);
        }
        words = trim(words);
    }

    private BigInt(int[] words) {
        this.words = trim(words);
    }

    /**
     * The big-endian magnitude, without leading zero bytes (one zero byte for zero).
     */
    public byte[] toByteArray() {
        int bits = bitLength();
        // At least one byte is always written, so zero comes out as {0}. A 9-bit value needs 2
        // bytes.
        byte[] out = new byte[bits == 0 ? 1 : (bits + 7) >> 3];
        for (int i = 0; i < out.length; ++i) {
            int fromEnd = out.length - 1 - i;
            // This relies on words being trimmed, so out.length never asks for a word beyond the
            // array.
            out[i] = (byte) (words[words.length - 1 - (fromEnd >> 2)] >>> ((fromEnd & 3) << 3));
        }
        return out;
    }

    /**
     * this ^ exponent mod modulus, by square and multiply.
     */
    public BigInt modPow(BigInt exponent, BigInt modulus) {
        int[] result = {1};
        // The base is reduced first, so each product stays within twice the modulus length.
        int[] base = remainder(words, modulus.words);
        // Bits are read from the most significant down: square, then multiply by base on a set
        // bit. For 3^5 mod 7 with exponent 101: 1 becomes 3, then 9 mod 7 = 2, then 4 becomes 12
        // mod 7 = 5, which matches 243 mod 7.
        for (int bit = exponent.bitLength() - 1; bit >= 0; --bit) {
            result = remainder(multiply(result, result), modulus.words);
            if ((exponent.words[exponent.words.length - 1 - (bit >> 5)] >>> (bit & 31) & 1) != 0) {
                result = remainder(multiply(result, base), modulus.words);
            }
        }
        // With exponent zero the loop never runs and result stays {1}, so this reduction gives 0
        // when the modulus is 1.
        return new BigInt(remainder(result, modulus.words));
    }

    private int bitLength() {
        return bitLength(words);
    }

    private static int bitLength(int[] a) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != 0) {
                int top = a[i];
                int bits = 32;
                // The top word is shifted until its high bit is set, so 0x300 gives 10 bits, plus
                // 32 for each lower word.
                while ((top & 0x80000000) == 0) {
                    top <<= 1;
                    --bits;
                }
                return bits + ((a.length - 1 - i) << 5);
            }
        }
        return 0;
    }

    private static int[] trim(int[] a) {
        int skip = 0;
        // Stops one word short, so an all-zero array keeps a single zero word.
        while (skip < a.length - 1 && a[skip] == 0) {
            ++skip;
        }
        // When nothing needs dropping, the same array is returned rather than a copy.
        if (skip == 0 && a.length > 0) {
            return a;
        }
        if (a.length == 0) {
            return new int[]{0};
        }
        int[] out = new int[a.length - skip];
        System.arraycopy(a, skip, out, 0, out.length);
        return out;
    }

    private static int[] multiply(int[] a, int[] b) {
        // Schoolbook product: a.length + b.length words always hold the result.
        int[] out = new int[a.length + b.length];
        for (int i = a.length - 1; i >= 0; --i) {
            long carry = 0;
            long x = a[i] & 0xFFFFFFFFL;
            for (int j = b.length - 1; j >= 0; --j) {
                int k = i + j + 1;
                // t is at most (2^32-1)^2 + 2(2^32-1) = 2^64-1, read as unsigned through >>>.
                long t = x * (b[j] & 0xFFFFFFFFL) + (out[k] & 0xFFFFFFFFL) + carry;
                out[k] = (int) t;
                carry = t >>> 32;
            }
            out[i] = (int) carry;
        }
        return trim(out);
    }

    /**
     * a mod m by shifting and subtracting, one bit at a time.
     */
    private static int[] remainder(int[] a, int[] m) {
        int mBits = bitLength(m);
        // r is one word longer than m, so doubling a value below m cannot lose its top bit.
        int[] r = new int[m.length + 1];
        for (int bit = bitLength(a) - 1; bit >= 0; --bit) {
            // r = r * 2 + next bit of a
            int carry = a[a.length - 1 - (bit >> 5)] >>> (bit & 31) & 1;
            for (int i = r.length - 1; i >= 0; --i) {
                int next = r[i] >>> 31;
                r[i] = r[i] << 1 | carry;
                carry = next;
            }
            // Comparing bit lengths first skips the full compare whenever r is clearly smaller
            // than m.
            if (bitLength(r) >= mBits && compare(r, m) >= 0) {
                subtract(r, m);
            }
        }
        return trim(r);
    }

    private static int compare(int[] a, int[] b) {
        int n = a.length > b.length ? a.length : b.length;
        for (int i = n - 1; i >= 0; --i) {
            // Words are compared from the most significant, and a missing word counts as zero.
            long x = i < a.length ? a[a.length - 1 - i] & 0xFFFFFFFFL : 0;
            long y = i < b.length ? b[b.length - 1 - i] & 0xFFFFFFFFL : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * a -= b, where a is at least as long as b and not smaller.
     */
    private static void subtract(int[] a, int[] b) {
        long borrow = 0;
        for (int i = 0; i < a.length; ++i) {
            long x = a[a.length - 1 - i] & 0xFFFFFFFFL;
            long y = i < b.length ? b[b.length - 1 - i] & 0xFFFFFFFFL : 0;
            long t = x - y - borrow;
            a[a.length - 1 - i] = (int) t;
            // A negative difference wrapped into the stored word, so one is borrowed from the next
            // word up.
            borrow = t < 0 ? 1 : 0;
        }
    }
}
