/*
 * Encrypts a string in pieces of up to 64 characters with a modulus and key parsed from
 * hexadecimal text, so setKey must run first. From the second piece on, a piece's bytes are XORed
 * with the previous encrypted block before being encrypted, which chains the pieces in order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ChunkedCipher {

    public BigInt key;
    public BigInt modulus;

    /**
     * Takes the server's key as "modulus#exponent", both in hexadecimal.
     */
    public final void setKey(String text) {
        // With no '#', sep is -1 and substring throws.
        int sep = text.indexOf('#');
        modulus = new BigInt(text.substring(0, sep));
        key = new BigInt(text.substring(sep + 1));
    }

    private byte[] encryptBlock(byte[] data) {
        BigInt number = new BigInt(data);
        number = number.modPow(key, modulus);
        byte[] result = number.toByteArray();
        // Zero bytes are added at the front up to a multiple of four: a 130-byte result gets
        // padding 2 and becomes 132 bytes.
        if (result.length % 4 != 0) {
            int padding = 4 - (result.length % 4);
            byte[] prefixedResult = new byte[result.length + padding];
            for (int i = 0; i < prefixedResult.length; i++) {
                prefixedResult[i] = (i < padding) ? 0 : result[i - padding];
            }
            result = prefixedResult;
        }
        return result;
    }

    public final byte[] encrypt(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] pb = null;
        while (true) {
            int blockSize = 64;
            // A 150-character string yields pieces of 64, 64 and 22 characters.
            blockSize = (blockSize < s.length()) ? blockSize : s.length();
            String block = s.substring(0, blockSize);
            byte[] b = block.getBytes();
            if (pb != null) {
                b = xorBlocks(b, pb, b.length);
            }
            pb = encryptBlock(b);
            int length = pb.length;
            // Each record is the piece's byte count, then the encrypted length, both as two bytes
            // with the low byte first, then the encrypted block itself.
            out.write(b.length & 255);
            out.write((b.length >> 8) & 255);
            out.write(length & 255);
            out.write((length >> 8) & 255);
            out.write(pb);
            if (blockSize < s.length()) {
                s = s.substring(blockSize);
                continue;
            }
            break;
        }
        return out.toByteArray();
    }

    private static byte[] xorBlocks(byte[] a, byte[] b, int size) {
        byte[] r = new byte[size];
        for (int i = 0; i < size; i++) {
            r[i] = (byte)(a[i] ^ b[i]);
        }
        return r;
    }
}
