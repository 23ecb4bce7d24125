/*
 * Decompresses a DEFLATE stream that follows a GZIP header. read pulls bits from a 64-bit
 * little-endian bit buffer, opens blocks as needed, and decodes literal/length and distance
 * symbols with trees built through DeflateUtil. Every output byte also goes into a 32 KiB ring
 * window, so a back reference copies from earlier output, even across read calls, through
 * copyLength. openBlock sets the block kind and trees; read then drains stored bytes or symbols
 * until end of block, and opens the next block until the final one ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a GZIP stream and gives its inflated bytes, block by block (stored, fixed and dynamic
 * Huffman blocks), with the tables and decode trees of DeflateUtil.
 */
public final class InflatingInputStream extends InputStream {
    /**
     * A power of two, so positions wrap with a mask; 32768 is the largest distance deflate allows.
     */
    private static final int WINDOW = 32768;
    /**
     * The order in which a dynamic block header lists the code lengths of the code-length
     * alphabet.
     */
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final InputStream in;
    /**
     * bits[0] holds the pending bits, least significant first, and bits[1] counts them.
     */
    private final long[] bits = new long[2];
    private final byte[] window = new byte[WINDOW];
    private int windowPos;
    private boolean lastBlock;
    private boolean blockOpen;
    private boolean storedBlock;
    private int storedLeft;
    private short[] literalTree;
    private short[] distanceTree;
    private int copyLength;
    private int copyDistance;

    /**
     * The header is skipped here, so the first read starts at the first block.
     */
    public InflatingInputStream(InputStream in) throws IOException {
        this.in = in;
        DeflateUtil.skipGzipHeader(in);
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // Returns 0 to 255, or -1 once no byte can be produced.
        return read(one, 0, 1) <= 0 ? -1 : one[0] & 255;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            if (copyLength > 0) {
                // a back reference still has bytes to give
                int from = (windowPos - copyDistance) & (WINDOW - 1);
                // Copying one byte at a time lets a reference overlap its own output: distance 1
                // with length 5 repeats the last byte five times.
                put(b, off + done++, window[from]);
                --copyLength;
                continue;
            }
            if (!blockOpen) {
                // After the final block, or when too few bits remain for a header, reading stops.
                if (lastBlock || !openBlock()) {
                    break;
                }
                continue;
            }
            if (storedBlock) {
                if (storedLeft == 0) {
                    blockOpen = false;
                    continue;
                }
                // openBlock aligned the buffer to a byte boundary, so each 8-bit read is one
                // stored byte.
                put(b, off + done++, (byte) readBits(8));
                --storedLeft;
                continue;
            }
            // decodeSymbol works on the bit buffer array directly, so the buffer is topped up
            // first.
            fill();
            int symbol = DeflateUtil.decodeSymbol(bits, literalTree);
            if (symbol < 256) {
                put(b, off + done++, (byte) symbol);
            } else if (symbol == 256) {
                blockOpen = false;
            } else {
                // Length symbols start at 257; lengthTable holds the extra bit count at 2 * slot
                // and the base at 2 * slot + 1, and distanceTable has the same layout.
                int slot = symbol - 257;
                copyLength = DeflateUtil.lengthTable[(slot << 1) + 1] + readBits(DeflateUtil.lengthTable[slot << 1]);
                fill();
                slot = DeflateUtil.decodeSymbol(bits, distanceTree);
                copyDistance = DeflateUtil.distanceTable[(slot << 1) + 1] + readBits(DeflateUtil.distanceTable[slot << 1]);
            }
        }
        // -1 only when nothing was produced for a nonzero request; a partial fill returns its
        // count.
        return done == 0 && len > 0 ? -1 : done;
    }

    private void put(byte[] b, int index, byte value) {
        b[index] = value;
        window[windowPos] = value;
        windowPos = (windowPos + 1) & (WINDOW - 1);
    }

    /**
     * Reads the next block header; false at the end of the input.
     */
    private boolean openBlock() throws IOException {
        fill();
        // Fewer than 3 bits cannot hold a block header, so the input is treated as ended.
        if (bits[1] < 3) {
            return false;
        }
        // The final-block flag comes first, then the 2-bit block type, each least significant bit
        // first.
        lastBlock = readBits(1) == 1;
        int type = readBits(2);
        storedBlock = type == 0;
        if (type == 0) {
            // stored: skip to the byte boundary, then LEN and its complement
            readBits((int) (bits[1] & 7));
            storedLeft = readBits(16);
            // The one's complement of LEN is read and not checked.
            readBits(16);
        } else if (type == 1) {
            int[] literalCodes = new int[288];
            byte[] literalLengths = new byte[288];
            int[] distanceCodes = new int[30];
            byte[] distanceLengths = new byte[30];
            // Fixed codes come ready-made, so tree is called without building codes.
            DeflateUtil.initFixedTables(literalCodes, literalLengths, distanceCodes, distanceLengths);
            literalTree = tree(literalCodes, literalLengths, false);
            distanceTree = tree(distanceCodes, distanceLengths, false);
        } else if (type == 2) {
            readDynamicTables();
        } else {
            throw new IOException("3");
        }
        blockOpen = true;
        return true;
    }

    private void readDynamicTables() throws IOException {
        // Literal/length count 257 to 288, distance count 1 to 32, code-length count 4 to 19.
        int literalCount = readBits(5) + 257;
        int distanceCount = readBits(5) + 1;
        int codeLengthCount = readBits(4) + 4;
        byte[] codeLengthLengths = new byte[19];
        for (int i = 0; i < codeLengthCount; ++i) {
            codeLengthLengths[CODE_LENGTH_ORDER[i]] = (byte) readBits(3);
        }
        // The code-length tree is built from its lengths alone; codes come from buildCodes.
        short[] codeLengthTree = tree(new int[19], codeLengthLengths, true);
        byte[] lengths = new byte[literalCount + distanceCount];
        int i = 0;
        while (i < lengths.length) {
            fill();
            int symbol = DeflateUtil.decodeSymbol(bits, codeLengthTree);
            if (symbol < 16) {
                lengths[i++] = (byte) symbol;
                continue;
            }
            int repeat;
            byte value = 0;
            // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes
            // 11 to 138 zeros.
            if (symbol == 16) {
                if (i == 0) {
                    throw new IOException("4");
                }
                value = lengths[i - 1];
                repeat = 3 + readBits(2);
            } else if (symbol == 17) {
                repeat = 3 + readBits(3);
            } else {
                repeat = 11 + readBits(7);
            }
            // One run can cross from literal lengths into distance lengths, but not past the end
            // of both.
            if (i + repeat > lengths.length) {
                throw new IOException("4");
            }
            while (repeat-- > 0) {
                lengths[i++] = value;
            }
        }
        byte[] literalLengths = new byte[literalCount];
        byte[] distanceLengths = new byte[distanceCount];
        // The combined lengths are split into the two alphabets.
        System.arraycopy(lengths, 0, literalLengths, 0, literalCount);
        System.arraycopy(lengths, literalCount, distanceLengths, 0, distanceCount);
        literalTree = tree(new int[literalCount], literalLengths, true);
        distanceTree = tree(new int[distanceCount], distanceLengths, true);
    }

    /**
     * A decode tree for the lengths; codes are built (and bit-reversed) first when asked.
     */
    private static short[] tree(int[] codes, byte[] lengths, boolean build) {
        if (build) {
            DeflateUtil.buildCodes(codes, lengths);
            DeflateUtil.reverseBits(codes, lengths);
        }
        int[] values = new int[codes.length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = i;
        }
        short[] tree = new short[(codes.length + 32) << 2];
        DeflateUtil.buildDecodeTree(codes, lengths, values, tree);
        return tree;
    }

    private void fill() throws IOException {
        // Whole bytes are added while at most 48 bits are held, so the buffer never holds more
        // than 56 bits.
        while (bits[1] <= 48) {
            int next = in.read();
            // At end of input, the bits already held are kept.
            if (next < 0) {
                return;
            }
            bits[0] |= (long) next << bits[1];
            bits[1] += 8;
        }
    }

    private int readBits(int count) throws IOException {
        if (count == 0) {
            return 0;
        }
        fill();
        if (bits[1] < count) {
            throw new IOException("1");
        }
        // The low count bits are the next ones in stream order.
        int value = (int) (bits[0] & ((1L << count) - 1));
        bits[0] >>>= count;
        bits[1] -= count;
        return value;
    }

    public void close() throws IOException {
        // Closing also closes the wrapped stream.
        in.close();
    }
}
