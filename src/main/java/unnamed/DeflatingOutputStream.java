/*
 * Compresses everything written to it into a GZIP stream. write copies input into a buffer and
 * keeps the CRC and size; each full blockSize chunk goes to writeBlock. writeBlock finds LZ77
 * matches through hash chains over the kept history plus the block, and emits fixed-Huffman
 * symbols through writeBits. Afterwards it moves up to maxWindow trailing bytes to the front as
 * history for the next block. close must come last: it writes the final block, pads to a byte
 * boundary and appends the CRC and length trailer.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes what it is given as a GZIP stream: LZ77 matches inside a window of maxWindow bytes,
 * coded with the fixed Huffman tables of DeflateUtil, one block per blockSize bytes of input.
 */
public final class DeflatingOutputStream extends OutputStream {
    /**
     * A hash of three bytes is masked to 12 bits, so it indexes these 4096 chain heads.
     */
    private static final int HASH_SIZE = 4096;
    /**
     * This caps how many earlier positions each match search tries.
     */
    private static final int MAX_CHAIN = 64;

    private final OutputStream out;
    private final int maxWindow;
    private final int blockSize;
    /**
     * History sits in data[0, historyLength), and the pending block follows it.
     */
    private final byte[] data;
    private final int[] head = new int[HASH_SIZE];
    /**
     * For each position, prev holds the previous position with the same hash, or -1.
     */
    private final int[] prev;
    private int historyLength;
    private int length;
    private long bitBuffer;
    private int bitCount;
    private final int[] crcTable = new int[256];
    private int crc;
    private int totalSize;
    private final int[] literalCodes = new int[288];
    private final byte[] literalLengths = new byte[288];
    private final int[] distanceCodes = new int[30];
    private final byte[] distanceLengths = new byte[30];

    public DeflatingOutputStream(OutputStream out, int maxWindow, int blockSize) throws IOException {
        this.out = out;
        this.maxWindow = maxWindow;
        this.blockSize = blockSize;
        // History never exceeds maxWindow and a block never exceeds blockSize, so both always fit.
        this.data = new byte[this.maxWindow + this.blockSize];
        this.prev = new int[this.data.length];
        DeflateUtil.initFixedTables(literalCodes, literalLengths, distanceCodes, distanceLengths);
        // GZIP header: magic, method 8 (deflate), no flags, no time, OS unknown
        out.write(new byte[]{31, (byte) 139, 8, 0, 0, 0, 0, 0, 0, (byte) 255});
    }

    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // The CRC and size cover the raw input before buffering, as the GZIP trailer needs.
        crc = DeflateUtil.updateCrc32(crcTable, crc, b, off, len);
        totalSize += len;
        while (len > 0) {
            // Input is split at block boundaries, so length never passes blockSize.
            int room = blockSize - length;
            int n = len < room ? len : room;
            System.arraycopy(b, off, data, historyLength + length, n);
            length += n;
            off += n;
            len -= n;
            if (length == blockSize) {
                writeBlock(false);
            }
        }
    }

    public void close() throws IOException {
        // The final block is written even when empty, because it sets the last-block bit.
        writeBlock(true);
        if (bitCount > 0) {
            writeBits(0, 8 - bitCount);
        }
        writeInt(crc);
        writeInt(totalSize);
        out.close();
    }

    private void writeBlock(boolean last) throws IOException {
        // The block header is written low bit first: BFINAL, then type 01, which means fixed
        // Huffman codes.
        writeBits(last ? 1 : 0, 1);
        writeBits(1, 2);
        int start = historyLength;
        int end = historyLength + length;
        // Heads are reset for each block. prev entries are only reached through head, so they need
        // no reset.
        for (int i = 0; i < HASH_SIZE; ++i) {
            head[i] = -1;
        }
        // the history before this block takes part in the matches
        for (int i = 0; i + 2 < start; ++i) {
            insert(i);
        }
        int pos = start;
        while (pos < end) {
            int bestLength = 0;
            int bestDistance = 0;
            // A hash needs three bytes, so the last two bytes of a block are always literals.
            if (pos + 2 < end) {
                int candidate = head[hash(pos)];
                for (int chain = 0; candidate >= 0 && chain < MAX_CHAIN; ++chain) {
                    int distance = pos - candidate;
                    // Chains run newest first, so distances only grow and the first one past the
                    // window ends the search.
                    if (distance > maxWindow) {
                        break;
                    }
                    int n = 0;
                    // candidate + n may run into the bytes at pos, which deflate allows as an
                    // overlapping copy.
                    while (n < 258 && pos + n < end && data[candidate + n] == data[pos + n]) {
                        ++n;
                    }
                    if (n > bestLength) {
                        bestLength = n;
                        bestDistance = distance;
                    }
                    candidate = prev[candidate];
                }
            }
            // lengthTable holds pairs of extra-bit count and base for each slot. With the deflate
            // tables, length 14 is slot 9: symbol 266 and one extra bit of value 1.
            if (bestLength >= 3) {
                int slot = DeflateUtil.findSlot(DeflateUtil.lengthTable, bestLength);
                writeCode(literalCodes, literalLengths, 257 + slot);
                writeBits(bestLength - DeflateUtil.lengthTable[(slot << 1) + 1], DeflateUtil.lengthTable[slot << 1]);
                slot = DeflateUtil.findSlot(DeflateUtil.distanceTable, bestDistance);
                writeCode(distanceCodes, distanceLengths, slot);
                writeBits(bestDistance - DeflateUtil.distanceTable[(slot << 1) + 1], DeflateUtil.distanceTable[slot << 1]);
                // Every covered position is hashed, so later matches can start inside this one.
                for (int i = 0; i < bestLength; ++i, ++pos) {
                    if (pos + 2 < end) {
                        insert(pos);
                    }
                }
            } else {
                writeCode(literalCodes, literalLengths, data[pos] & 255);
                if (pos + 2 < end) {
                    insert(pos);
                }
                ++pos;
            }
        }
        // Symbol 256 ends the block.
        writeCode(literalCodes, literalLengths, 256);
        // keep the last window of bytes as the history of the next block
        int keep = end < maxWindow ? end : maxWindow;
        System.arraycopy(data, end - keep, data, 0, keep);
        historyLength = keep;
        length = 0;
    }

    private int hash(int pos) {
        // The three bytes are mixed by shifts and XOR and masked to the table size.
        return ((data[pos] & 255) << 4 ^ (data[pos + 1] & 255) << 2 ^ (data[pos + 2] & 255)) & (HASH_SIZE - 1);
    }

    private void insert(int pos) {
        int h = hash(pos);
        prev[pos] = head[h];
        head[h] = pos;
    }

    private void writeCode(int[] codes, byte[] lengths, int symbol) throws IOException {
        writeBits(codes[symbol], lengths[symbol]);
    }

    private void writeBits(int value, int count) throws IOException {
        // Bits are packed low first above the pending ones. Writing 1 bit then 2 bits as 1 and 1
        // gives the byte value 0b011 once flushed.
        bitBuffer |= (long) (value & ((1 << count) - 1)) << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            out.write((int) bitBuffer & 255);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeInt(int value) throws IOException {
        for (int i = 0; i < 4; ++i) {
            // GZIP stores the CRC and size least significant byte first.
            out.write(value >>> (i << 3) & 255);
        }
    }
}
