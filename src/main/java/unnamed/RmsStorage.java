/*
 * Saves and loads one Persistable's state as a single record in a device record store. It also
 * offers static text helpers: a byte-to-char conversion with a fixed table, the string
 * counterparts fixEncoding and unfixEncoding, Base64 encoding and decoding, and a UTF-8 expansion.
 * loadRecords and saveRecords report failure by returning the caught exception, or null on
 * success, and they close any store they opened. The serializer given to the constructor reads and
 * writes the record's bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsStorage {

    private String storeName;
    private Persistable serializer;

    public RmsStorage(String name, Persistable serializer) {
        storeName = null;
        this.serializer = null;
        // Every store name gets the same fixed prefix before the given name, so each name selects
        // its own store.
        storeName = new StringBuffer("YaMap300")
                .append(name)
                .toString();
        this.serializer = serializer;
    }

    /**
     * Returns null on success. An empty store leaves the serializer untouched; otherwise record 1
     * is read in full and handed to readFrom.
     */
    public final Exception loadRecords() {
        Exception error = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (0 != store.getNumRecords()) {
                byte[] data = store.getRecord(1);
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(data));
                serializer.readFrom(in);
                in.close();
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return error;
    }

    public final Exception saveRecords() {

        // reset
        try {
            // The old store is dropped first so that saving starts from scratch; failures here,
            // such as a store that does not exist yet, are ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }

        // store records
        Exception error = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream out1 = new DataOutputStream(out);
            serializer.writeTo(out1);
            out1.close();
            byte[] data = out.toByteArray();
            // Overwrites record 1 if the store still has records, as when the delete above failed;
            // otherwise it adds the data as the first record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return error;
    }

    public RmsStorage() {
    }

    /**
     * Null gives null. Ten listed byte values map to fixed letters. Any other negative byte b
     * becomes 1024 | ((b & 127) - 48), with the subtraction done first, so -64 gives 64 - 48 = 16
     * and then char 1040. Non-negative bytes keep their value.
     */
    public static String decodeBytes(byte[] data) {
        if (data == null) return null;
        char[] chars = new char[data.length];
        for (int i = 0; i < chars.length; i++) {
            char c;
            byte b = data[i];
            if (b == -77) {
                c = 'і';
            } else if (b == -65) {
                c = 'ї';
            } else if (b == -70) {
                c = 'є';
            } else if (b == -76) {
                c = 'ґ';
            } else if (b == -78) {
                c = 'І';
            } else if (b == -81) {
                c = 'Ї';
            } else if (b == -91) {
                c = 'Ґ';
            } else if (b == -86) {
                c = 'Є';
            } else if (b == -88) {
                c = 'Ё';
            } else if (b == -72) {
                c = 'ё';
            } else {
                if (b < 0) {
                    c = (char)(1024 | (b & 127) - 48);
                } else {
                    c = (char)b;
                }
            }
            chars[i] = c;
        }
        return new String(chars);
    }
    
    /**
     * Ten listed characters are swapped for fixed letters. Any char above '¿' and below 'А' other
     * than 'Ё' is raised by 848, so 192 becomes 1040. Everything else is copied unchanged.
     */
    public static String fixEncoding(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '³') {
                c = 'і';
            } else if (c == '¿') {
                c = 'ї';
            } else if (c == 'º') {
                c = 'є';
            } else if (c == '´') {
                c = 'ґ';
            } else if (c == '²') {
                c = 'І';
            } else if (c == '¯') {
                c = 'Ї';
            } else if (c == '¥') {
                c = 'Ґ';
            } else if (c == 'ª') {
                c = 'Є';
            } else if (c > '¿' && c < 'А' && c != 'Ё') {
                c += 848;
            } else if (c == '¨') {
                c = 'Ё';
            } else if (c == '¸') {
                c = 'ё';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String unfixEncoding(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 'і') {
                c = '³';
            } else if (c == 'ї') {
                c = '¿';
            } else if (c == 'є') {
                c = 'º';
            } else if (c == 'ґ') {
                c = '´';
            } else if (c == 'І') {
                c = '²';
            } else if (c == 'Ї') {
                c = '¯';
            } else if (c == 'Ґ') {
                c = '¥';
            } else if (c == 'Є') {
                c = 'ª';
            } else if (c == 'Ё') {
                c = '¨';
            } else if (c == 'ё') {
                c = '¸';
            } else if (c > '\u0409') {
                c -= 848;
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * After unfixEncoding, each char keeps only its low 8 bits when cast to byte.
     */
    public static byte[] encodeToBytes(String s) {
        s = unfixEncoding(s);
        char[] chars = s.toCharArray();
        byte[] data = new byte[chars.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)chars[i];
        }
        return data;
    }

    /**
     * Uses only the low 8 bits of each char. The output has 4 characters per started group of 3:
     * length 2 gives ((2 + 2) / 3) << 2 = 4 characters.
     */
    public static String base64Encode(String s) {

        char[] chars = new char[((s.length() + 2) / 3) << 2];
        String seq = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
        boolean c1;
        boolean c2;
        int w;
        int b;
        int cpos = 0;
        int i = 0;
        while (i < s.length()) {
            // 1 - read 24 bits
            b = (s.charAt(i) & 0xFF) << 8;
            if (i + 1 < s.length()) {
                c1 = true;
                b |= (s.charAt(i + 1) & 0xFF);
            } else {
                c1 = false;
            }
            b <<= 8;
            if (i + 2 < s.length()) {
                c2 = true;
                b |= (s.charAt(i + 2) & 0xFF);
            } else {
                c2 = false;
            }
            i += 3;
            // 2 - write four 6-bit words (as indices in sequence), last one first
            // 4th
            w = (c2) ? (b & 63) : 64;
            // Index 64 in seq is '=', written for each byte missing from the last group: one
            // leftover input char ends with two '=', and two end with one.
            chars[cpos + 3] = seq.charAt(w);
            // 3rd
            w = (c1) ? ((b >> 6) & 63) : 64;
            chars[cpos + 2] = seq.charAt(w);
            // 2nd
            w = (b >> 12) & 63;
            chars[cpos + 1] = seq.charAt(w);
            // 1st
            w = (b >> 18) & 63;
            chars[cpos] = seq.charAt(w);
            cpos += 4;
        }
        return new String(chars);
    }

    /**
     * A negative length means the whole array; otherwise only the first length bytes are encoded,
     * with the same grouping and padding as base64Encode.
     */
    public static String base64EncodeBytes(byte[] data, int length) {
        if (length < 0) {
            length = data.length;
        }
        char[] chars = new char[((length + 2) / 3) << 2];
        String seq = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
        boolean c1;
        boolean c2;
        int w;
        int b;
        int cpos = 0;
        int i = 0;
        while (i < length) {
            // 1 - read 24 bits
            b = (data[i] & 0xFF) << 8;
            if (i + 1 < length) {
                c1 = true;
                b |= (data[i + 1] & 0xFF);
            } else {
                c1 = false;
            }
            b <<= 8;
            if (i + 2 < length) {
                c2 = true;
                b |= (data[i + 2] & 0xFF);
            } else {
                c2 = false;
            }
            i += 3;
            // 2 - write four 6-bit words (as indices in sequence), last one first
            // 4th
            w = (c2) ? (b & 63) : 64;
            chars[cpos + 3] = seq.charAt(w);
            // 3rd
            w = (c1) ? ((b >> 6) & 63) : 64;
            chars[cpos + 2] = seq.charAt(w);
            // 2nd
            w = (b >> 12) & 63;
            chars[cpos + 1] = seq.charAt(w);
            // 1st
            w = (b >> 18) & 63;
            chars[cpos] = seq.charAt(w);
            cpos += 4;
        }
        return new String(chars);
    }

    /**
     * Each output char holds one UTF-8 byte value rather than a real character. Chars are encoded
     * one at a time, so a surrogate pair becomes two three-byte sequences, and 0 takes the
     * two-byte form 0xC0 0x80. Example: 0xE9 gives 0xC0 | 3 = 0xC3, then 0x80 | 0x29 = 0xA9.
     */
    private static StringBuffer toUtf8(StringBuffer sb) {
        int len = sb.length();
        StringBuffer utf8 = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = sb.charAt(i);
            if (c > 0x0000 && c <= 0x007f) {
                utf8.append((char)c);
            }
            if (c >= 0x0080 && c <= 0x07ff || c == 0x0000) {
                utf8.append((char)(0x00c0 | 0x001f & (c >> 6)));
                utf8.append((char)(0x0080 | 0x003f & c));
            }
            if (c >= 0x0800 && c <= 0xffff) {
                utf8.append((char)(0x00e0 | 0x000f & (c >> 12)));
                utf8.append((char)(0x0080 | 0x003f & (c >> 6)));
                utf8.append((char)(0x0080 | 0x003f & c));
            }
        }
        return utf8;
    }

    /**
     * w starts at 1 as a marker bit. After four 6-bit values it reaches at least 0x1000000, and
     * its low 24 bits are written as up to three bytes. Characters outside the alphabet are
     * skipped, and '<' stops decoding.
     */
    public static ByteArrayOutputStream base64Decode(String data) {
        int w = 1;
        int b = 0;
        int slen = data.length();
        ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
        for (int i = 0; i < slen; i++) {
            char c = data.charAt(i);
            int s = -1;
            if (c > 64 && c < 91) {
                s = c - 65;
            } else if (c > 96 && c < 123) {
                s = (26 + c) - 97;
            } else if (c > 47 && c < 58) {
                s = (52 + c) - 48;
            } else if (c == 43) {
                s = 62;
            } else if (c == 47) {
                s = 63;
            } else if (c == 61) {
                // '=' adds a zero value and increases b, which limits the bytes written: one '='
                // writes two bytes, and two write one.
                s = 0;
                b++;
            } else if (c == 60) {
                break;
            }
            if (s >= 0) {
                w = (w << 6) + s;
            }
            // Example: 'TWE=' gives 19, 22, 4 and 0, so w's low 24 bits are 0x4D6100 and b is 1,
            // writing 0x4D and 0x61.
            if (w >= 0x1000000) {
                out.write((w >> 16) & 255);
                if (b < 2) out.write((w >> 8) & 255);
                if (b == 0) out.write(w & 255);
                w = 1;
            }
        }
        // Closing a ByteArrayOutputStream has no effect; the stream is returned for the caller to
        // read.
        try {
            out.close();
        } catch (Exception ex) {
        }
        return out;
    }

    public static String toUtf8String(String value) {
        return toUtf8(new StringBuffer(value)).toString();
    }
}
