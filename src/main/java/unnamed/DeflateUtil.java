/*
 * Static DEFLATE and GZIP helpers that share no object state and work on arrays the caller owns.
 * For decoding, code lengths go through buildCodes, then reverseBits, then buildDecodeTree, and
 * decodeSymbol then walks that tree one bit at a time. initFixedTables yields the fixed-block
 * codes already reversed. computeCodeLengths turns symbol frequencies into code lengths, and
 * findSlot maps a length or distance onto a pair in lengthTable or distanceTable. skipGzipHeader
 * leaves a stream at the compressed data, and updateCrc32 fills the caller's table on first use
 * before updating a running CRC-32.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// DEFLATE / GZIP helpers: length/distance tables, slot lookup, canonical
// Huffman code construction, length-limited code length computation, decode
// tree building and symbol decoding, GZIP header skipping and table-driven
// CRC-32.
public final class DeflateUtil {
    /**
     * Pairs of (extra bits, base length) for the 29 DEFLATE length codes 257 to 285; slot s sits
     * at indices 2s and 2s+1.
     */
    public static final int[] lengthTable = {0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8,
            0, 9, 0, 10, 1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2,
            31, 3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115, 5,
            131, 5, 163, 5, 195, 5, 227, 0, 258};
    /**
     * The same layout for the 30 DEFLATE distance codes: (extra bits, base distance).
     */
    public static final int[] distanceTable = {0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7,
            2, 9, 2, 13, 3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97, 6, 129, 6,
            193, 7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049,
            10, 3073, 11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385,
            13, 24577};

    /**
     * Scans the base entries for the first base above value. Example: value 12 in lengthTable
     * stops at base 13 (pair 9) and returns 8, which is base 11 with 1 extra bit, covering 11 and
     * 12. A value below the first base gives -1, and one at or above the last base gives the final
     * slot, e.g. 28 for 258.
     */
    public static final int findSlot(int[] table, int value) {
        // Returns the last slot whose base value is <= value.
        int i;
        for (i = 0; i < table.length >> 1; i++) {
            if (value < table[(i << 1) + 1]) break;
        }
        return i - 1;
    }

    public static final void buildCodes(int[] codes, byte[] lengths) {
        // Canonical Huffman code assignment from a code-length array.
        int maxLen = 0;
        for (int i = 0; i < lengths.length; i++) {
            maxLen = maxLen > lengths[i] ? maxLen : lengths[i];
        }
        maxLen++;
        short[] countPerLen = new short[maxLen];
        for (int i = 0; i < lengths.length; i++) {
            countPerLen[lengths[i]]++;
        }
        int code = 0;
        int[] nextCode = new int[maxLen];
        // Unused symbols (length 0) must not shift the codes of length 1.
        countPerLen[0] = 0;
        for (int i = 1; i < maxLen; i++) {
            // Each length starts after all shorter codes, doubled for the extra bit. Example:
            // lengths {2,1,3,3} give counts [0,1,1,2] and first codes 0, 2 and 6 for lengths 1, 2
            // and 3.
            code = (code + countPerLen[i - 1]) << 1;
            nextCode[i] = code;
        }
        // Equal lengths get consecutive codes in index order, so the example yields 2, 0, 6, 7
        // (10, 0, 110, 111); lengths must be at least as long as codes.
        for (int i = 0; i < codes.length; i++) {
            byte len;
            if ((len = lengths[i]) != 0) {
                codes[i] = nextCode[len];
                nextCode[len]++;
            }
        }
    }

    public static final void reverseBits(int[] codes, byte[] lengths) {
        // Bit-reverses each code so it can be read least significant bit
        // first.
        for (int i = 0; i < codes.length; i++) {
            // Bit b is added at the bottom and then pushed up, so bit 0 ends highest; the final
            // shift undoes the last extra push. Example: 6 (110) of length 3 becomes 3 (011).
            int reversed = codes[i], out = 0;
            for (int b = 0; b < lengths[i]; b++) {
                out |= (reversed >>> b) & 1;
                out <<= 1;
            }
            codes[i] = out >>> 1;
        }
    }

    public static final void initFixedTables(int[] literalCodes, byte[] literalLengths,
                                      int[] distanceCodes, byte[] distanceLengths) {
        // Fixed Huffman codes and lengths.
        for (int i = 0; i <= 143; i++) {
            literalCodes[i] = 0x30 + i;
            literalLengths[i] = 8;
        }
        for (int i = 144; i <= 255; i++) {
            literalCodes[i] = 0x190 + i - 144;
            literalLengths[i] = 9;
        }
        for (int i = 256; i <= 279; i++) {
            literalCodes[i] = i - 256;
            literalLengths[i] = 7;
        }
        // Only symbols up to 285 are set, so the literal arrays need at least 286 entries.
        for (int i = 280; i < 286; i++) {
            literalCodes[i] = 0xc0 + i - 280;
            literalLengths[i] = 8;
        }
        reverseBits(literalCodes, literalLengths);
        for (int i = 0; i < distanceCodes.length; i++) {
            distanceCodes[i] = i;
            distanceLengths[i] = 5;
        }
        reverseBits(distanceCodes, distanceLengths);
    }

    public static final void computeCodeLengths(int[] frequencies, byte[] codeLengths, int maxLen) {
        // Huffman code lengths from symbol frequencies, followed by a pass
        // that shortens codes longer than maxLen by lengthening shorter ones.
        int[] weights = new int[frequencies.length];
        int[] treeIndex = new int[frequencies.length];
        // Unused symbols weigh MAX_VALUE so they are never merged; treeIndex labels the subtree
        // each symbol belongs to, one per symbol at first.
        for (short i = 0; i < frequencies.length; i++) {
            if (frequencies[i] != 0) {
                weights[i] = frequencies[i];
            } else {
                weights[i] = Integer.MAX_VALUE;
            }
            treeIndex[i] = i;
        }
        int smallest;
        int secondSmallest;
        // Each pass merges the two lightest subtrees and adds one to every code length in both;
        // codeLengths must start at zero. Example: frequencies {5,1,1,2} merge symbols 1 and 2,
        // then that pair with 3, then all with 0, giving lengths {1,3,3,2}.
        while (true) {
            if (weights[0] < weights[1]) {
                smallest = 0;
                secondSmallest = 1;
            } else {
                smallest = 1;
                secondSmallest = 0;
            }
            for (int i = 2; i < frequencies.length; i++) {
                if (weights[i] < weights[smallest]) {
                    secondSmallest = smallest;
                    smallest = i;
                } else {
                    if (weights[i] < weights[secondSmallest]) {
                        secondSmallest = i;
                    }
                }
            }
            // Only one live subtree is left; with a single used symbol this happens on the first
            // pass and that symbol keeps length 0.
            if (weights[secondSmallest] == Integer.MAX_VALUE) {
                break;
            }
            weights[smallest] += weights[secondSmallest];
            // Members of the second subtree are relabelled into the first, which now carries the
            // summed weight.
            int mergeTarget = treeIndex[secondSmallest];
            weights[secondSmallest] = Integer.MAX_VALUE;
            for (int i = 0; i < frequencies.length; i++) {
                if (treeIndex[i] == mergeTarget) {
                    treeIndex[i] = treeIndex[smallest];
                    codeLengths[i]++;
                } else {
                    if (treeIndex[i] == treeIndex[smallest]) {
                        codeLengths[i]++;
                    }
                }
            }
        }
        int overflowCount = 0;
        for (int i = 0; i < codeLengths.length; i++) {
            // count how many leaves ended up longer than maxLen
            if (codeLengths[i] > maxLen) overflowCount++;
        }
        if (overflowCount == 0) return;
        // Indices of the leaves over the limit, in index order; k counts those still to fix.
        short[] idxArray = new short[overflowCount];
        int k = 0;
        for (short i = 0; i < codeLengths.length; i++) {
            if (codeLengths[i] > maxLen) {
                idxArray[k++] = i;
            }
        }
        // start from the shortest non-zero code
        int stealIdx = 0;
        for (int i = 0; i < codeLengths.length; i++) {
            if (codeLengths[i] != 0 && codeLengths[stealIdx] > codeLengths[i]) {
                stealIdx = i;
            }
        }
        while (k != 0) {
            // find the longest code that is still below the limit
            int pivot = stealIdx;
            for (int i = 0; i < codeLengths.length; i++) {
                if (codeLengths[i] < maxLen && codeLengths[pivot] < codeLengths[i]) {
                    pivot = i;
                }
            }
            // pick the longest overflowing leaf and one of equal length
            short maxA = 0;
            short maxB = 0;
            for (int i = 0; i < idxArray.length; i++) {
                if (codeLengths[idxArray[i]] > codeLengths[maxA]) {
                    maxA = idxArray[i];
                } else {
                    if (codeLengths[idxArray[i]] == codeLengths[maxA]) {
                        maxB = idxArray[i];
                    }
                }
            }
            // The pivot is lengthened by one, maxA takes that new length and maxB is shortened by
            // one; k falls by one, and by another once maxB is down to maxLen.
            codeLengths[pivot]++;
            codeLengths[maxA] = codeLengths[pivot];
            codeLengths[maxB]--;
            k--;
            if (codeLengths[maxB] == maxLen) {
                k--;
            }
        }
    }

    public static final void buildDecodeTree(int[] codes, byte[] codeLengths, int[] values, short[] tree) {
        // Builds a flat binary decode tree (2 shorts per node: the two child
        // indices, or -1 and the leaf value) from already-reversed codes.
        for (int i = 0; i < tree.length; i++) {
            // A zero first slot means the node has no children yet, so the array must be cleared;
            // node 0 is the root and is never a child, and codes are walked from bit 0 upward to
            // match reverseBits.
            tree[i] = 0;
        }
        short nextNode = 1;
        for (short i = 0; i < codes.length; i++) {
            if (codeLengths[i] == 0) continue;
            short node = 0;
            for (short b = 0; b < codeLengths[i]; b++) {
                if (tree[node << 1] == 0) {
                    tree[node << 1] = nextNode++;
                    tree[(node << 1) + 1] = nextNode++;
                }
                node = tree[(node << 1) + ((codes[i] >>> b) & 1)];
            }
            tree[node << 1] = -1;
            tree[(node << 1) + 1] = (short) values[i];
        }
    }

    /**
     * bits[0] is a buffer read from its lowest bit and bits[1] its bit count; each step uses one
     * bit and nothing here refills it. Landing on node 0 means no code follows that path, which
     * throws.
     */
    public static final int decodeSymbol(long[] bits, short[] tree) throws IOException {
        short node = 0;
        while (tree[node << 1] != -1) {
            node = tree[(node << 1) + (int) (bits[0] & 1L)];
            bits[0] >>>= 1;
            bits[1]--;
            if (node == 0) {
                throw new IOException("5");
            }
        }
        return tree[(node << 1) + 1];
    }

    public static final void skipGzipHeader(InputStream data) throws IOException {
        // Two magic bytes, then method 8; the six skipped bytes are the time, extra-flags and OS
        // fields.
        if (data.read() != 31 || data.read() != 139) {
            throw new IOException("0");
        }
        int compressionMethod = data.read();
        if (compressionMethod != 8) {
            throw new IOException("0");
        }
        int flags = data.read();
        data.skip(6);
        if ((flags & 4) == 4) {
            // The left read runs first, so this length is little-endian.
            data.skip(data.read() | data.read() << 8);
        }
        if ((flags & 8) == 8) {
            while (data.read() != 0) {
            }
        }
        if ((flags & 16) == 16) {
            while (data.read() != 0) {
            }
        }
        if ((flags & 2) == 2) {
            // skip the header CRC-16
            data.skip(2);
        }
    }

    public static final int updateCrc32(int[] crc32Table, int crc, byte[] data, int offset, int length) {
        // Entry 0 of a built table is always 0, so entry 2 flags whether a zeroed int[256] from
        // the caller still needs filling.
        if (crc32Table[2] == 0) {
            int[] table = crc32Table;
            for (int i = 0; i < 256; i++) {
                int temp = i;
                for (int k = 0; k < 8; k++) {
                    if ((temp & 1) == 1) {
                        temp = 0xedb88320 ^ (temp >>> 1);
                    } else {
                        temp >>>= 1;
                    }
                }
                table[i] = temp;
            }
        }
        // Inverting on entry and exit lets a previous result be passed back as crc to continue
        // over more data; start with 0.
        int c = crc ^ 0xffffffff;
        for (int i = 0; i < length; i++) {
            // Sign extension of the byte only touches high bits, which the 0xff mask drops.
            c = crc32Table[(c ^ data[offset + i]) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }
}
