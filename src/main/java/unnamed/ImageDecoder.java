/*
 * Reads a whole JPEG stream into memory and walks its marker segments to collect quantization
 * tables, Huffman tables, the frame header and the restart interval. It then entropy-decodes each
 * scan block by block into one byte plane per component through an integer inverse DCT. After the
 * last marker, toPixels samples those planes, repeating subsampled samples by index scaling, and
 * turns gray or YCbCr into packed ARGB. The parsing methods share pos and the bit buffer as one
 * read cursor, and readFrame must run before readScan because it sizes the planes and
 * per-component arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder of baseline JPEG images (the satellite tiles), for phones whose own decoder fails on
 * them. decode() leaves the image in pixels as 0xRRGGBB values, row by row, width by height.
 * Grayscale and YCbCr images with any sampling factors are read; progressive and arithmetic
 * coded images are refused with an IOException.
 */
public final class ImageDecoder {
    /**
     * Set by toPixels at the end of decode. Entries are stored row by row at row * width + x, and
     * each has 0xFF in its top byte, so the pixels are opaque ARGB.
     */
    public int[] pixels;
    public int width;
    public int height;

    /**
     * ZIGZAG[i] is the row-major index (row * 8 + column) of the i-th value in the order the file
     * stores them; it places both quantization entries and AC coefficients.
     */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    /**
     * Holds the whole input during decode and is released at its end, together with planes.
     */
    private byte[] data;
    /**
     * Read cursor shared by marker parsing, the scan loops and the bit reader.
     */
    private int pos;
    /**
     * bitBuffer holds the current entropy-coded byte; bitCount is how many of its bits are still
     * unread, taken from the top down.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * Indexed by the low two bits of the table id; a later DQT segment replaces a table of the
     * same id.
     */
    private final int[][] quantTables = new int[4][];
    // Huffman tables: index 0..3 for DC, 4..7 for AC.
    private final int[][] maxCode = new int[8][];
    /**
     * For each code length, valPtr is the index in huffValues of the first symbol of that length
     * and minCode is its first code; decodeHuffman combines them with maxCode.
     */
    private final int[][] valPtr = new int[8][];
    private final int[][] minCode = new int[8][];
    private final int[][] huffValues = new int[8][];
    /**
     * Number of MCUs between restart markers; 0 means there are no restarts.
     */
    private int restartInterval;
    private int componentCount;
    /**
     * The per-component arrays are indexed by frame order, not by component id; readScan maps scan
     * ids to this index.
     */
    private int[] compId;
    private int[] compH;
    private int[] compV;
    private int[] compQuant;
    private int[] compDc;
    private int[] compAc;
    /**
     * Running DC value of each component, reset at each scan start and at each restart.
     */
    private int[] compPred;
    /**
     * Width of each component's plane in 8x8 blocks, padded to whole MCUs.
     */
    private int[] compBlocksPerLine;
    /**
     * One byte per sample per component; each row is compBlocksPerLine * 8 samples wide, and the
     * height is padded to whole MCUs.
     */
    private byte[][] planes;
    /**
     * Largest sampling factors; one MCU covers 8 * maxH by 8 * maxV image pixels.
     */
    private int maxH;
    private int maxV;
    private int mcusX;
    private int mcusY;
    /**
     * Scratch arrays reused for every block, so one decoder object runs one decode at a time.
     */
    private final int[] coefficients = new int[64];
    private final int[] workspace = new int[64];

    public final void decode(InputStream in) throws IOException {
        // The stream is read to its end first because scan-end and restart handling look ahead in
        // the byte array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // The loop stops at the first read that returns 0 or -1.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        this.data = out.toByteArray();
        this.pos = 0;
        // Reset so a second decode on the same object does not keep an earlier image's restart
        // interval.
        this.restartInterval = 0;
        // The two reads run in order: the first byte must be 0xFF and the second 0xD8, the
        // start-of-image marker.
        if (this.readByte() != 0xFF || this.readByte() != 0xD8) {
            throw new IOException("not a JPEG");
        }
        boolean frameRead = false;
        while (this.pos < this.data.length) {
            int marker = this.readByte();
            // Bytes between segments that are not 0xFF are passed over one at a time.
            if (marker != 0xFF) {
                continue;
            }
            marker = this.readByte();
            // Fill bytes of 0xFF before a marker code are allowed and skipped.
            while (marker == 0xFF) {
                marker = this.readByte();
            }
            // The end-of-image marker stops parsing, even if bytes follow.
            if (marker == 0xD9) {
                break;
            }
            // Start of image, TEM and RST0 to RST7 stand alone and have no length field.
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                continue;
            }
            // The length counts its own two bytes; for example, length 67 read with pos then at
            // 100 gives end 165.
            int length = this.readShort();
            int end = this.pos + length - 2;
            switch (marker) {
                case 0xDB:
                    this.readQuantTables(end);
                    break;
                case 0xC4:
                    this.readHuffmanTables(end);
                    break;
                // SOF0 and SOF1 are sequential Huffman-coded frames, the only kind this decoder
                // reads.
                case 0xC0:
                case 0xC1:
                    this.readFrame();
                    frameRead = true;
                    break;
                // The remaining SOF codes are progressive, lossless, hierarchical or
                // arithmetic-coded frames.
                case 0xC2:
                case 0xC3:
                case 0xC5:
                case 0xC6:
                case 0xC7:
                case 0xC9:
                case 0xCA:
                case 0xCB:
                case 0xCD:
                case 0xCE:
                case 0xCF:
                    throw new IOException("unsupported JPEG");
                case 0xDD:
                    this.restartInterval = this.readShort();
                    break;
                case 0xDA:
                    // A scan needs the component arrays and planes that readFrame creates.
                    if (!frameRead) {
                        throw new IOException("scan before frame");
                    }
                    this.readScan();
                    // readScan leaves pos at the marker after the entropy-coded data.
                    continue;
                // APPn, COM and any other segment are skipped by jumping to end.
                default:
                    break;
            }
            // Jumping to end keeps parsing aligned even if a handler read less or more than the
            // segment holds.
            this.pos = end;
        }
        if (!frameRead) {
            throw new IOException("no frame");
        }
        // Conversion runs once, after all scans; with several scans, each one writes only its own
        // components' planes.
        this.toPixels();
        this.data = null;
        this.planes = null;
    }

    private int readByte() throws IOException {
        // Parsing fails with an IOException rather than reading past the data; only the bit reader
        // tolerates running out.
        if (this.pos >= this.data.length) {
            throw new IOException("unexpected end");
        }
        return this.data[this.pos++] & 0xFF;
    }

    private int readShort() throws IOException {
        // Big-endian: Java evaluates the left operand first, so the first byte becomes the high
        // byte.
        return (this.readByte() << 8) | this.readByte();
    }

    private void readQuantTables(int end) throws IOException {
        while (this.pos < end) {
            int info = this.readByte();
            // Precision 0 means 8-bit entries; any other value reads 16-bit entries.
            int precision = info >> 4;
            int[] table = new int[64];
            for (int i = 0; i < 64; i++) {
                // Entries are stored in natural order so inverseDct can multiply coef[i] by q[i]
                // at the same index.
                table[ZIGZAG[i]] = precision == 0 ? this.readByte() : this.readShort();
            }
            this.quantTables[info & 3] = table;
        }
    }

    private void readHuffmanTables(int end) throws IOException {
        while (this.pos < end) {
            int info = this.readByte();
            // Class 0 (DC) selects tables 0 to 3 and class 1 (AC) selects 4 to 7; for example,
            // info 0x11 gives index 5.
            int index = ((info >> 4) == 0 ? 0 : 4) + (info & 3);
            // counts[len] is the number of codes of bit length len; index 0 is unused.
            int[] counts = new int[17];
            int total = 0;
            for (int i = 1; i <= 16; i++) {
                counts[i] = this.readByte();
                total += counts[i];
            }
            int[] values = new int[total];
            for (int i = 0; i < total; i++) {
                values[i] = this.readByte();
            }
            // Canonical codes: codes of one length are consecutive, and each length starts at
            // twice the code after the last one of the previous length.
            int[] max = new int[18];
            int[] ptr = new int[17];
            int[] min = new int[17];
            int code = 0;
            int k = 0;
            // Example with counts 0, 2, 1 for lengths 1 to 3: length 1 gets max -1; length 2 gets
            // min 0, max 1, ptr 0 (codes 00 and 01); code becomes 4; length 3 gets min 4, max 4,
            // ptr 2 (code 100).
            for (int len = 1; len <= 16; len++) {
                ptr[len] = k;
                min[len] = code;
                code += counts[len];
                k += counts[len];
                // -1 marks a length with no codes; the codes built in decodeHuffman are never
                // negative, so nothing matches there.
                max[len] = counts[len] == 0 ? -1 : code - 1;
                code <<= 1;
            }
            max[17] = Integer.MAX_VALUE;
            this.maxCode[index] = max;
            this.valPtr[index] = ptr;
            this.minCode[index] = min;
            this.huffValues[index] = values;
        }
    }

    private void readFrame() throws IOException {
        // Only 8-bit sample precision is read.
        if (this.readByte() != 8) {
            throw new IOException("unsupported precision");
        }
        // The frame header stores height before width.
        this.height = this.readShort();
        this.width = this.readShort();
        this.componentCount = this.readByte();
        if (this.componentCount != 1 && this.componentCount != 3) {
            throw new IOException("unsupported components");
        }
        int count = this.componentCount;
        this.compId = new int[count];
        this.compH = new int[count];
        this.compV = new int[count];
        this.compQuant = new int[count];
        this.compDc = new int[count];
        this.compAc = new int[count];
        this.compPred = new int[count];
        this.compBlocksPerLine = new int[count];
        this.planes = new byte[count][];
        this.maxH = 1;
        this.maxV = 1;
        for (int i = 0; i < count; i++) {
            this.compId[i] = this.readByte();
            int sampling = this.readByte();
            // A zero sampling factor is raised to 1 so MCU counts and plane sizes stay positive.
            this.compH[i] = Math.max(1, sampling >> 4);
            this.compV[i] = Math.max(1, sampling & 15);
            this.compQuant[i] = this.readByte() & 3;
            this.maxH = Math.max(this.maxH, this.compH[i]);
            this.maxV = Math.max(this.maxV, this.compV[i]);
        }
        // Rounds up to whole MCUs; for example, width 100 with maxH 2 gives MCUs 16 pixels wide
        // and (100 + 15) / 16 = 7 of them.
        this.mcusX = (this.width + 8 * this.maxH - 1) / (8 * this.maxH);
        this.mcusY = (this.height + 8 * this.maxV - 1) / (8 * this.maxV);
        for (int i = 0; i < count; i++) {
            // A component with factor h has h blocks across each MCU; for example, 7 MCUs with h 2
            // give 14 blocks, or 112 samples per row.
            this.compBlocksPerLine[i] = this.mcusX * this.compH[i];
            // Planes cover whole MCUs in both directions, so edge blocks always fit inside them.
            this.planes[i] = new byte[this.compBlocksPerLine[i] * 8 * this.mcusY * this.compV[i] * 8];
        }
    }

    private void readScan() throws IOException {
        int count = this.readByte();
        int[] scanComps = new int[count];
        for (int i = 0; i < count; i++) {
            int id = this.readByte();
            int tables = this.readByte();
            int c = 0;
            // Linear search from frame component id to frame index.
            while (c < this.componentCount && this.compId[c] != id) {
                c++;
            }
            if (c == this.componentCount) {
                throw new IOException("bad scan component");
            }
            scanComps[i] = c;
            // DC tables map to 0 to 3 and AC tables to 4 to 7, matching readHuffmanTables.
            this.compDc[c] = tables >> 4 & 3;
            this.compAc[c] = 4 + (tables & 3);
        }
        // Spectral selection and approximation are fixed in baseline images.
        this.pos += 3;
        // Each scan starts with an empty bit buffer and zero DC predictions.
        this.bitBuffer = 0;
        this.bitCount = 0;
        for (int i = 0; i < this.componentCount; i++) {
            this.compPred[i] = 0;
        }
        int mcuCount = 0;
        // A one-component scan is not interleaved: it covers only that component's own image area,
        // not whole MCUs, and each block counts as one unit for restarts.
        if (count == 1) {
            int c = scanComps[0];
            // Example: width 100, h 1 and maxH 2 give (100 + 1) / 2 = 50 samples and (50 + 7) / 8
            // = 7 blocks.
            int blocksX = ((this.width * this.compH[c] + this.maxH - 1) / this.maxH + 7) / 8;
            int blocksY = ((this.height * this.compV[c] + this.maxV - 1) / this.maxV + 7) / 8;
            for (int by = 0; by < blocksY; by++) {
                for (int bx = 0; bx < blocksX; bx++) {
                    this.restartIfDue(mcuCount++);
                    this.decodeBlock(c, bx, by);
                }
            }
        } else {
            // In an interleaved scan, each MCU holds compH by compV blocks of each scan component,
            // in scan order.
            for (int my = 0; my < this.mcusY; my++) {
                for (int mx = 0; mx < this.mcusX; mx++) {
                    this.restartIfDue(mcuCount++);
                    for (int i = 0; i < count; i++) {
                        int c = scanComps[i];
                        for (int v = 0; v < this.compV[c]; v++) {
                            for (int h = 0; h < this.compH[c]; h++) {
                                // Block coordinates are in the component's own block grid.
                                this.decodeBlock(c, mx * this.compH[c] + h, my * this.compV[c] + v);
                            }
                        }
                    }
                }
            }
        }
        // Skips to the next marker that is not a restart marker.
        while (this.pos < this.data.length - 1) {
            if ((this.data[this.pos] & 0xFF) == 0xFF) {
                int next = this.data[this.pos + 1] & 0xFF;
                // 0xFF 0x00 is stuffed data, and RST markers may follow the last MCU, so both are
                // passed; pos stops on the 0xFF of the next real marker, which the main loop then
                // reads.
                if (next != 0 && (next < 0xD0 || next > 0xD7)) {
                    break;
                }
            }
            this.pos++;
        }
    }

    private void restartIfDue(int mcu) throws IOException {
        // Restarts happen only before MCUs whose number is a multiple of the interval, never
        // before the first; interval 4 restarts before MCUs 4, 8 and so on.
        if (this.restartInterval == 0 || mcu == 0 || mcu % this.restartInterval != 0) {
            return;
        }
        // Dropping the partly used byte discards the padding bits before the marker.
        this.bitBuffer = 0;
        this.bitCount = 0;
        // Finds the RSTn marker and steps over it.
        while (this.pos < this.data.length - 1) {
            if ((this.data[this.pos] & 0xFF) == 0xFF) {
                int next = this.data[this.pos + 1] & 0xFF;
                // readBit stops at a marker without moving pos, so the search normally finds the
                // RST marker at once.
                if (next >= 0xD0 && next <= 0xD7) {
                    this.pos += 2;
                    break;
                }
            }
            this.pos++;
        }
        // DC predictions restart from zero after each restart marker.
        for (int i = 0; i < this.componentCount; i++) {
            this.compPred[i] = 0;
        }
    }

    private int readBit() {
        if (this.bitCount == 0) {
            int b = 0;
            // Past the end of the data, zero bits are fed instead of failing.
            if (this.pos < this.data.length) {
                b = this.data[this.pos] & 0xFF;
                if (b == 0xFF) {
                    // A lone 0xFF at the very end is treated as a marker.
                    int next = this.pos + 1 < this.data.length ? this.data[this.pos + 1] & 0xFF : 0xD9;
                    // 0xFF followed by 0x00 is a stuffed data byte of value 0xFF; both bytes are
                    // consumed.
                    if (next == 0) {
                        this.pos += 2;
                    } else {
                        // A marker ends the data; zero bits are fed from here on.
                        b = 0;
                    }
                } else {
                    this.pos++;
                }
            }
            this.bitBuffer = b;
            this.bitCount = 8;
        }
        this.bitCount--;
        // Bits are returned from the most significant down.
        return this.bitBuffer >> this.bitCount & 1;
    }

    private int receive(int bits) {
        int value = 0;
        for (int i = 0; i < bits; i++) {
            // Bits are gathered most significant first; with bits 0, the result is 0.
            value = value << 1 | this.readBit();
        }
        return value;
    }

    private static int extend(int value, int bits) {
        // Maps an unsigned value of the given bit size to a signed one: values below half the
        // range are negative. With bits 3, 2 gives 2 - 8 + 1 = -5 and 5 stays 5. Callers never
        // pass 0 bits.
        return value < 1 << bits - 1 ? value - (1 << bits) + 1 : value;
    }

    private int decodeHuffman(int table) throws IOException {
        int[] max = this.maxCode[table];
        int code = 0;
        for (int len = 1; len <= 16; len++) {
            // The code grows one bit at a time; the first length at which it is at most maxCode is
            // its length, and its symbol is at valPtr + (code - minCode).
            code = code << 1 | this.readBit();
            if (code <= max[len]) {
                return this.huffValues[table][this.valPtr[table][len] + code - this.minCode[table][len]];
            }
        }
        // No code of 16 bits or fewer matched.
        throw new IOException("bad Huffman code");
    }

    private void decodeBlock(int c, int bx, int by) throws IOException {
        int[] coef = this.coefficients;
        // The block is cleared because only nonzero coefficients are written below.
        for (int i = 0; i < 64; i++) {
            coef[i] = 0;
        }
        // The DC symbol is the bit size of the difference from this component's previous DC value.
        int t = this.decodeHuffman(this.compDc[c]);
        int diff = t == 0 ? 0 : extend(this.receive(t), t);
        this.compPred[c] += diff;
        coef[0] = this.compPred[c];
        int k = 1;
        while (k < 64) {
            int rs = this.decodeHuffman(this.compAc[c]);
            // The high nibble is the run of zeros before the next coefficient, and the low nibble
            // is its bit size.
            int r = rs >> 4;
            int s = rs & 15;
            // Size 0 with run 15 stands for sixteen zeros; any other run with size 0 ends the
            // block and leaves the rest at zero.
            if (s == 0) {
                if (r != 15) {
                    break;
                }
                k += 16;
                continue;
            }
            k += r;
            // A run past the last coefficient ends the block.
            if (k > 63) {
                break;
            }
            coef[ZIGZAG[k]] = extend(this.receive(s), s);
            k++;
        }
        int[] q = this.quantTables[this.compQuant[c]];
        // The stride is in samples, so block (bx, by) starts at row by * 8 and column bx * 8 of
        // the plane.
        int stride = this.compBlocksPerLine[c] * 8;
        this.inverseDct(coef, q, this.planes[c], by * 8 * stride + bx * 8, stride);
    }

    /**
     * Integer inverse DCT in two passes (columns, then rows), with 13 fraction bits for the
     * constants and 2 extra bits kept between the passes.
     */
    private void inverseDct(int[] coef, int[] q, byte[] out, int offset, int stride) {
        int[] ws = this.workspace;
        for (int i = 0; i < 64; i++) {
            // Dequantizes in natural order, since both arrays use the same layout.
            ws[i] = coef[i] * q[i];
        }
        for (int col = 0; col < 8; col++) {
            // The column pass shifts by 11 of its 13 constant bits, so 2 fraction bits remain for
            // the row pass.
            idct1d(ws, col, 8, 11);
        }
        for (int row = 0; row < 8; row++) {
            // Shift 18 = 13 + 2 + 3 removes the constant scaling, the 2 kept bits and a further
            // factor of 8 for the 2-D normalization.
            idct1d(ws, row * 8, 1, 18);
            int o = offset + row * stride;
            for (int i = 0; i < 8; i++) {
                // clamp adds the level shift of 128, so each sample lands in 0 to 255.
                out[o + i] = clamp(ws[row * 8 + i]);
            }
        }
    }

    /**
     * One 1-D inverse DCT of the 8 values at start, start + step, ..., in place; each result is
     * rounded and shifted right by shift bits.
     */
    private static void idct1d(int[] v, int start, int step, int shift) {
        // Even part: inputs 2 and 6 pass through a rotation, and inputs 0 and 4 are added and
        // subtracted, shifted left by 13 to match the constants' scale.
        int z2 = v[start + 2 * step];
        int z3 = v[start + 6 * step];
        int z1 = (z2 + z3) * 4433;
        int tmp2 = z1 - z3 * 15137;
        int tmp3 = z1 + z2 * 6270;
        int tmp0 = (v[start] + v[start + 4 * step]) << 13;
        int tmp1 = (v[start] - v[start + 4 * step]) << 13;
        int tmp10 = tmp0 + tmp3;
        int tmp13 = tmp0 - tmp3;
        int tmp11 = tmp1 + tmp2;
        int tmp12 = tmp1 - tmp2;
        // Odd part: inputs 1, 3, 5 and 7 are combined through shared products.
        tmp0 = v[start + 7 * step];
        tmp1 = v[start + 5 * step];
        tmp2 = v[start + 3 * step];
        tmp3 = v[start + step];
        z1 = tmp0 + tmp3;
        z2 = tmp1 + tmp2;
        z3 = tmp0 + tmp2;
        int z4 = tmp1 + tmp3;
        int z5 = (z3 + z4) * 9633;
        tmp0 *= 2446;
        tmp1 *= 16819;
        tmp2 *= 25172;
        tmp3 *= 12299;
        z1 *= -7373;
        z2 *= -20995;
        z3 = z3 * -16069 + z5;
        z4 = z4 * -3196 + z5;
        tmp0 += z1 + z3;
        tmp1 += z2 + z4;
        tmp2 += z2 + z3;
        tmp3 += z1 + z4;
        // Half the divisor, so the shift rounds to nearest instead of flooring; shift 11 adds
        // 1024. Addition binds tighter than >>, so the sum is shifted.
        int round = 1 << shift - 1;
        // Each output pair is an even term plus or minus an odd term, mirrored around the middle
        // of the 8 values.
        v[start] = tmp10 + tmp3 + round >> shift;
        v[start + 7 * step] = tmp10 - tmp3 + round >> shift;
        v[start + step] = tmp11 + tmp2 + round >> shift;
        v[start + 6 * step] = tmp11 - tmp2 + round >> shift;
        v[start + 2 * step] = tmp12 + tmp1 + round >> shift;
        v[start + 5 * step] = tmp12 - tmp1 + round >> shift;
        v[start + 3 * step] = tmp13 + tmp0 + round >> shift;
        v[start + 4 * step] = tmp13 - tmp0 + round >> shift;
    }

    /**
     * Adds the level shift of 128 to a descaled second-pass value and clamps it to a byte.
     */
    private static byte clamp(int value) {
        int v = value + 128;
        if (v < 0) {
            v = 0;
        } else if (v > 255) {
            v = 255;
        }
        return (byte) v;
    }

    private void toPixels() {
        int w = this.width;
        int h = this.height;
        // width * height with no padding; the planes are larger, and only their top-left area is
        // read.
        this.pixels = new int[w * h];
        int stride0 = this.compBlocksPerLine[0] * 8;
        if (this.componentCount == 1) {
            byte[] y = this.planes[0];
            for (int row = 0; row < h; row++) {
                // Nearest-sample scaling: image row maps to row * v / maxV of the plane. Chroma
                // with v 1 and maxV 2 uses plane row 5 for image rows 10 and 11.
                int src = (row * this.compV[0] / this.maxV) * stride0;
                for (int x = 0; x < w; x++) {
                    int g = y[src + x * this.compH[0] / this.maxH] & 0xFF;
                    // The gray value is copied to R, G and B.
                    this.pixels[row * w + x] = 0xFF000000 | g << 16 | g << 8 | g;
                }
            }
            return;
        }
        // Any frame with more than one component has exactly three here, since readFrame accepts
        // only 1 or 3.
        int stride1 = this.compBlocksPerLine[1] * 8;
        int stride2 = this.compBlocksPerLine[2] * 8;
        byte[] yp = this.planes[0];
        byte[] cbp = this.planes[1];
        byte[] crp = this.planes[2];
        for (int row = 0; row < h; row++) {
            int y0 = (row * this.compV[0] / this.maxV) * stride0;
            int y1 = (row * this.compV[1] / this.maxV) * stride1;
            int y2 = (row * this.compV[2] / this.maxV) * stride2;
            for (int x = 0; x < w; x++) {
                int lum = yp[y0 + x * this.compH[0] / this.maxH] & 0xFF;
                // Chroma is centred on zero before conversion.
                int cb = (cbp[y1 + x * this.compH[1] / this.maxH] & 0xFF) - 128;
                int cr = (crp[y2 + x * this.compH[2] / this.maxH] & 0xFF) - 128;
                // ITU-R BT.601 conversion with 16 fraction bits.
                int r = lum + (91881 * cr >> 16);
                // The products are added before the shift, and >> floors negative values.
                int g = lum - (22554 * cb + 46802 * cr >> 16);
                int b = lum + (116130 * cb >> 16);
                // Each channel is clamped to 0 to 255 before packing.
                r = r < 0 ? 0 : (r > 255 ? 255 : r);
                g = g < 0 ? 0 : (g > 255 ? 255 : g);
                b = b < 0 ? 0 : (b > 255 ? 255 : b);
                this.pixels[row * w + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
    }
}
