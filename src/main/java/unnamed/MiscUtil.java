package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

public final class MiscUtil {
	private static int[] crcTable;

	/**
	 * Unpacks the data with {@link Downloader#unpack(byte[])} unless it starts
	 * with "&lt;err" or "&lt;?xm", in which case it is returned as is.
	 *
	 * @param data raw (possibly packed) response bytes
	 * @return the unpacked or unchanged data, or null when unpacking failed
	 */
	public static byte[] unpackIfPacked(byte[] data) {
		byte[] result = null;
		if (data != null) {
			boolean packed = true;
			// Data starting with "<err" or "<?xm" is treated as plain text, but only when it is
			// longer than 4 bytes.
			packed &= !((data.length > 4) && ((data[0] & 0xFF) == (byte) 60) && ((data[1] & 0xFF) == (byte) 101)
					&& ((data[2] & 0xFF) == (byte) 114) && ((data[3] & 0xFF) == (byte) 114));
			packed &= !((data.length > 4) && ((data[0] & 0xFF) == (byte) 60) && ((data[1] & 0xFF) == (byte) 63)
					&& ((data[2] & 0xFF) == (byte) 120) && ((data[3] & 0xFF) == (byte) 109));
			if (packed) {
				try {
					result = Downloader.decompress(data);
				} catch (final OutOfMemoryError ooe) {
					// After an out-of-memory error, memory is released once and the unpack is
					// retried once. Any other failure leaves the result null.
					AppConfig.freeMemory();
					try {
						result = Downloader.decompress(data);
					} catch (final Throwable e) {
						// unpacking failed: leave null
					}
				} catch (final Throwable t) {
					// unpacking failed: leave null
				}
			} else {
				result = data;
			}
		}
		return result;
	}

	/**
	 * Same idea as {@link #unpackIfPacked(byte[])} but returns a stream.
	 *
	 * @param data raw (possibly packed) response bytes
	 * @return a stream over the unpacked or unchanged data, or null when
	 *         unpacking failed
	 */
	public static InputStream openStream(byte[] data) {
		InputStream result = null;
		if (data != null) {
			boolean packed = true;
			packed &= !((data.length > 4) && ((data[0] & 0xFF) == (byte) 60) && ((data[1] & 0xFF) == (byte) 101)
					&& ((data[2] & 0xFF) == (byte) 114) && ((data[3] & 0xFF) == (byte) 114));
			packed &= !((data.length > 4) && ((data[0] & 0xFF) == (byte) 60) && ((data[1] & 0xFF) == (byte) 63)
					&& ((data[2] & 0xFF) == (byte) 120) && ((data[3] & 0xFF) == (byte) 109));
			if (packed) {
				try {
					result = Downloader.openInflater(data);
				} catch (final OutOfMemoryError ooe) {
					AppConfig.freeMemory();
					try {
						result = Downloader.openInflater(data);
					} catch (final Throwable t) {
					}
				} catch (final Exception ex) {
				} catch (final Error err) {
				}
			} else {
				result = new ByteArrayInputStream(data);
			}
		} else {
			// For null input the stream's constructor throws NullPointerException, which the caller catches.
			result = new ByteArrayInputStream(data);
		}
		return result;
	}

	private final static char LF = (char) '\n';

	/**
	 * Reads a resource file, decodes it as cp1251, and splits it on LF into a
	 * vector.
	 *
	 * @param path resource path
	 * @return Vector of line strings, or null on error
	 */
	public static Vector readResourceLines(String path) {
		try {
			// getResourceAsStream is resolved relative to java.lang.Object, so path should be
			// absolute.
			InputStream is = new Object().getClass().getResourceAsStream(path);
			final char[] chars = new MarkupReader(is, "cp1251").text;
			final Vector result = new Vector();
			int count = chars.length;
			StringBuffer lineSb = new StringBuffer();
			// Text after the last LF is dropped, so a file must end with LF for its final line to
			// be kept.
			for (int i = 0; i < count; i++) {
				if (chars[i] != LF) {
					lineSb.append(chars[i]);
				} else {
					result.addElement(lineSb.toString());
					lineSb.setLength(0);
				}
			}
			return result;
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Wraps text in a <color=NAME>..</color> markup pair.
	 *
	 * @param text    inner text
	 * @param colorId color name for the markup tag
	 * @return wrapped string
	 */
	public static String wrapInColor(String text, String colorId) {
		final StringBuffer sb = new StringBuffer();
		sb.append("<color=").append(colorId).append(">").append(text).append("</color>");
		return sb.toString();
	}

	/**
	 * Formats a byte count with a unit (б/КБ/МБ/ГБ) and, for larger units, a
	 * short fractional part after a comma.
	 *
	 * @param bytes raw byte count
	 * @return formatted size string
	 */
	public static String formatSize(long bytes) {
		final String[] labels = { "б", "КБ", "МБ", "ГБ" };
		final StringBuffer sb = new StringBuffer();
		// Picks the first unit i where bytes < 2^(10(i+1)). The loop runs up to index 4, which is
		// past the labels array, when bytes is 2^40 or more.
		for (int i = -1; ++i < (labels.length + 1);) {
			final long boundary = 1L << (((i + 1) * 10));
			if (bytes >= boundary) {
				continue;
			}
			final long mask = 1L << ((i * 10));
			final long v0 = bytes >> ((i * 10));
			sb.append(v0);
			// Only units from MB upward get a fractional part.
			if (i > 1) {
				final long v1 = (bytes - (v0 * mask)) >> ((i - 1) * 10);
				final long d1 = (v1 * 100L) >> 10;
				if (d1 != 0L) {
					sb.append(",");
					if (v0 >= 100L) {
						sb.append(d1 / 10L);
					} else {
						if (d1 < 10L) {
							sb.append("0");
						}
						sb.append(d1);
					}
				}
			}
			sb.append(labels[i]);
			break;
		}
		return sb.toString();
	}

	/**
	 * Generates a random 32-character id from the letters a-p.
	 *
	 * @return id string
	 */
	public static String randomHexId() {
		final byte[] buf = new byte[16];
		final Random rnd = new Random();
		int n = 0;
		for (int i = 0; i < buf.length; i++) {
			n = rnd.nextInt();
			// Values from n % 128 range from -127 to 127, so the high nibbles do not spread
			// evenly.
			buf[i] = (byte) (n % 128);
		}
		return toHex(buf);
	}

	/**
	 * Renders a double with six decimal places.
	 *
	 * @param x value
	 * @return string representation
	 */
	public static String formatDouble(double x) {
		final double value = x;
		final StringBuffer sb = new StringBuffer(10);
		int iv = Math.abs((int) value);
		if (value < 0) {
			sb.append((char) '-');
		}
		sb.append(iv);
		sb.append((char) '.');
		// The 1e-10 bias stops a value like 0.3 from being truncated to digits of 2999.
		double rem = Math.abs(value) - iv + 1e-10d;
		for (int i = 0; i < 6; i++) {
			rem *= 10d;
			iv = Math.abs((int) rem);
			sb.append(iv);
			// Truncates rather than rounds. Example: 1.5 gives "1.500000".
			rem -= iv + 1e-10d;
		}
		return sb.toString();
	}

	/**
	 * Upper-cases a string, handling both ASCII a-z and Cyrillic а-я.
	 *
	 * @param str input string
	 * @return uppercased copy
	 */
	public static String toUpper(String str) {
		final StringBuffer sb = new StringBuffer(str);
		final int length = sb.length();
		for (int j = 0; j < length; j++) {
			char c = sb.charAt(j);
			if ((c > 96) && (c < 123)) {
				c = (char) (c - 32);
			}
			// Code points 1072 to 1104 cover the Cyrillic lowercase letters а to я plus the one
			// that follows; subtracting 32 moves them to uppercase.
			if ((c > 1071) && (c < 1105)) {
				c = (char) (c - 32);
			}
			sb.setCharAt(j, c);
		}
		return sb.toString();
	}

	/**
	 * XORs data in place with a repeating key.
	 *
	 * @param raw   buffer to XOR in place
	 * @param xorer repeating key
	 * @return data buffer (same instance)
	 */
	public static byte[] xorWithKey(byte[] raw, byte[] xorer) {
		int j = 0;
		int length = raw.length;
		// An empty key throws on the first byte. The key wraps around when raw is longer than it.
		for (int k = 0, i = 0; k < length; i++) {
			raw[i] = (byte) (raw[i] ^ xorer[j]);
			if (j == xorer.length - 1) {
				j = 0;
			} else {
				j++;
			}
			k++;
		}
		return raw;
	}

	/**
	 * Reads exactly len bytes from is into buf, looping until complete.
	 *
	 * @param is  source
	 * @param buf destination buffer
	 * @param len bytes required
	 * @return true on success; false when is is null or on EOF before complete
	 */
	public static boolean readFully(InputStream is, byte[] buf, int len) throws IOException {
		if (is != null) {
			if (len > 0) {
				int amt = 0;
				// A -1 from this first read (EOF) returns false at once, as does EOF seen inside
				// the loop.
				amt += is.read(buf, 0, len);
				if (amt == -1) {
					return false;
				}
				while (amt < len) {
					final int amt_ = is.read(buf, amt, len - amt);
					if (amt_ == -1) {
						return false;
					}
					amt += amt_;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads a little-endian 64-bit value from buf at the given offset.
	 *
	 * @param buf    source buffer
	 * @param offset offset into buf
	 * @return long value
	 */
	public static long readLong(byte[] buf, int offset) {
		long l = 0L;
		int n = 8;
		for (int i = 0; i < n; i++) {
			// Bytes past the end of buf are treated as 0 rather than throwing.
			if ((offset + i) >= buf.length)
				break;
			l |= (((long) (buf[offset + i] & 0xFF)) << (i << 3));
		}
		return l;
	}

	/**
	 * Reads a little-endian 32-bit value from buf at the given offset.
	 *
	 * @param buf    source buffer
	 * @param offset offset into buf
	 * @return int value
	 */
	public static int readInt(byte[] buf, int offset) {
		int i = 0;
		int n = 4;
		for (int j = 0; j < n; j++) {
			if ((offset + j) >= buf.length)
				break;
			i |= ((buf[offset + j] & 0xFF) << (j << 3));
		}
		return i;
	}

	/**
	 * Reads a little-endian 16-bit value from buf at the given offset.
	 *
	 * @param buf    source buffer
	 * @param offset offset into buf
	 * @return short value
	 */
	public static int readShort(byte[] buf, int offset) {
		int i = 0;
		int n = 2;
		for (int j = 0; j < n; j++) {
			if ((offset + j) >= buf.length)
				break;
			// No sign extension takes place, so the result ranges from 0 to 65535.
			i |= ((buf[offset + j] & 0xFF) << (j << 3));
		}
		return i;
	}

	/**
	 * Writes a little-endian 64-bit value into buf at offset 8
	 *
	 * @param l   value
	 * @param buf destination buffer
	 */
	public static void writeLong(long l, byte[] buf) {
		// Always writes at offset 8, so buf must hold 16 bytes for the full value.
		for (int j = 0; j < 8; j++) {
			if ((j + 8) >= buf.length)
				break;
			buf[j + 8] = (byte) (l & 0xFFL);
			l >>= 8;
		}
	}

	/**
	 * Writes a little-endian 32-bit value into buf at offset
	 *
	 * @param i      value
	 * @param buf    destination buffer
	 * @param offset offset into buf
	 */
	public static void writeInt(int i, byte[] buf, int offset) {
		int n = 4;
		for (int j = 0; j < n; j++) {
			if ((offset + j) >= buf.length)
				break;
			buf[offset + j] = (byte) i;
			i >>= 8;
		}
	}

	/**
	 * Writes a little-endian 16-bit value into buf at offset
	 *
	 * @param i      value
	 * @param buf    destination buffer
	 * @param offset offset into buf
	 */
	public static void writeShort(int i, byte[] buf, int offset) {
		int n = 2;
		for (int j = 0; j < n; j++) {
			if ((offset + j) >= buf.length)
				break;
			buf[offset + j] = (byte) i;
			i >>= 8;
		}
	}

	/**
	 * Reads all bytes from is into a new byte[] and closes the stream.
	 *
	 * @param is source
	 * @return byte array or null when is was null
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		if (is != null) {
			try {
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				final byte[] data = new byte[1024];
				int amt = is.read(data);
				while (amt != -1) {
					buffer.write(data, 0, amt);
					amt = is.read(data);
				}
				return buffer.toByteArray();
			} finally {
				is.close();
			}
		}
		return null;
	}

	/**
	 * Heap size estimate: fixed values when Sony Ericsson platform properties
	 * can be read, the runtime total-memory figure when no known platform
	 * property is set.
	 *
	 * @return estimated heap size in bytes
	 */
	public static int estimateMemory() {
		int mem = 0;
		String sysMemory = null;

		try {
			// The memory estimate depends only on the property lookup succeeding, not on its
			// value. A value that is set but empty falls through to the next check.
			sysMemory = System.getProperty("com.sonyericsson.java.platform");
			mem = 2097152;
		} catch (final Exception e) {
		}
		if (sysMemory == null || sysMemory.equals("")) {
			try {
				sysMemory = System.getProperty("com.sonyericsson.imei");
				mem = 1572864;
			} catch (final Exception e) {
			}
		}
		if (sysMemory == null || sysMemory.equals("")) {
			try {
				// When the Nokia property is set, mem keeps the last figure assigned above, not
				// the property's value.
				sysMemory = System.getProperty("com.nokia.memoryramfree");
			} catch (final Exception e) {
			}
		}
		if (sysMemory == null || sysMemory.equals("")) {
			mem = (int) Runtime.getRuntime().totalMemory();
		}
		return mem;
	}

	/**
	 * Encodes each byte as two letters a-p, one per nibble.
	 *
	 * @param bytes source bytes
	 * @return encoded string
	 */
	public static String toHex(byte[] bytes) {
		final char alphabet[] = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p' };
		final char[] chars = new char[bytes.length << 1];
		int count = 0;
		for (int i = 0; i < bytes.length; i++) {
			final int examined = bytes[i] >>> 4 & 0xF;
			chars[count++] = alphabet[examined];
			final int examinedEven = bytes[i] & 0xF;
			chars[count++] = alphabet[examinedEven];
		}
		return new String(chars);
	}

	// Lazily builds the standard reflected table (polynomial 0xedb88320)
	private static synchronized void initCrcTable() {
		crcTable = new int[256];
		for (int i = 0; i <= 255; i++) {
			int V = i;
			for (int j = 8; j > 0; j--) {
				if ((V & 1) == 1) {
					V = (V >>> 1) ^ 0xedb88320;
				} else {
					V >>>= 1;
				}
			}
			crcTable[i] = V;
		}
	}

	/**
	 * Computes the standard CRC-32 of a buffer, building the table on first
	 * use.
	 *
	 * @param buf input
	 * @return 32-bit checksum
	 */
	public static long crc32(byte[] buf) {
		// Initialization is synchronized but this check is not, so two threads may both build the
		// table.
		if (crcTable == null)
			initCrcTable();
		int j = 0;
		int crc = 0xffffffff;
		int n = buf.length;
		while (n-- != 0) {
			crc = (crc >>> 8) ^ crcTable[((crc ^ buf[j++]) & 0xFF)];
		}
		// The mask returns the checksum as an unsigned 32-bit value. Example: the bytes
		// "123456789" give 0xCBF43926.
		return (~crc) & 0xFFFFFFFFL;
	}

	/**
	 * Formats an epoch millis value as "H:MM" in local wall-clock time.
	 *
	 * @param x epoch milliseconds
	 * @return formatted time string
	 */
	public static String formatTime(long x) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(x));
		final StringBuffer sb = new StringBuffer();
		int v0 = calendar.get(Calendar.HOUR_OF_DAY);
		sb.append(v0);
		sb.append((char) ':');
		int v1 = calendar.get(Calendar.MINUTE);
		if (v1 < 10) {
			sb.append('0');
		}
		sb.append(v1);
		return sb.toString();
	}

	/**
	 * Formats an epoch millis value as "DD.MM.YYYY" or "YYYY.MM.DD".
	 *
	 * @param x   epoch milliseconds
	 * @param ddd true for DD.MM.YYYY, false for YYYY.MM.DD
	 * @return formatted date string
	 */
	public static String formatDate(long x, boolean ddd) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(x));
		final StringBuffer sb = new StringBuffer();
		String str0 = "";
		if (ddd) {
			str0 = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			if (str0.length() == 1) {
				sb.append('0');
			}
			sb.append(str0);
			sb.append('.');
			str0 = String.valueOf(calendar.get(Calendar.MONTH) + 1);
			if (str0.length() == 1) {
				sb.append('0');
			}
			sb.append(str0);
			sb.append('.');
			str0 = String.valueOf(calendar.get(Calendar.YEAR));
			// Forces a "20" century: 2005 becomes "20" + "05".
			sb.append("20").append(str0.substring(2));
		} else {
			str0 = String.valueOf(calendar.get(Calendar.YEAR));
			sb.append("20").append(str0.substring(2));
			sb.append('.');
			str0 = String.valueOf(calendar.get(Calendar.MONTH) + 1);
			if (str0.length() == 1) {
				sb.append('0');
			}
			sb.append(str0);
			sb.append('.');
			str0 = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			if (str0.length() == 1) {
				sb.append('0');
			}
			sb.append(str0);
		}

		return sb.toString();
	}

	public static String filterPhoneNumber(String number) {
		// Keeps only '+' and digits, in the input order. The second '0' in the list is never
		// reached.
		final char[] chars = { '+', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
		final StringBuffer sb = new StringBuffer();
		number = number.trim();
		final int length = number.length();
		final int charsLength = chars.length;
		for (int j = 0; j < length; j++) {
			for (int k = 0; k < charsLength; k++) {
				if (number.charAt(j) == chars[k]) {
					sb.append(chars[k]);
					break;
				}
			}
		}
		return sb.toString();
	}

	public static String formatGmtStamp(long x) {
		final Calendar calendar = Calendar.getInstance();
		// The time is set before the zone is changed, so the GMT fields are computed from the same
		// instant.
		calendar.setTime(new Date(x));
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		final StringBuffer sb = new StringBuffer();
		int v0 = calendar.get(Calendar.HOUR_OF_DAY);
		if (v0 < 10) {
			sb.append('0');
		}
		sb.append(v0);
		sb.append((char) ':');
		v0 = calendar.get(Calendar.MINUTE);
		if (v0 < 10) {
			sb.append('0');
		}
		sb.append(v0);
		sb.append((char) ':');
		v0 = calendar.get(Calendar.SECOND);
		if (v0 < 10) {
			sb.append('0');
		}
		sb.append(v0);
		sb.append((char) '/');
		v0 = calendar.get(Calendar.DAY_OF_MONTH);
		if (v0 < 10) {
			sb.append('0');
		}
		sb.append(v0);
		sb.append((char) '.');
		v0 = calendar.get(Calendar.MONTH) + 1;
		if (v0 < 10) {
			sb.append('0');
		}
		sb.append(v0);
		sb.append((char) '.');
		// Years from 2000 to 2099 are printed as two digits.
		v0 = calendar.get(Calendar.YEAR) - 2000;
		if (v0 < 10) {
			sb.append('0');
		}
		sb.append(v0);
		return sb.toString();
	}

	/**
	 * Expects at least 17 characters. Indices 0-8 are read as a time and 9-16 as two-digit day,
	 * month and year, giving DDMM20YY:HHMMSS.
	 */
	public static String reformatDate(String s) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(s.substring(9, 11));
		buffer.append(s.substring(12, 14));
		buffer.append("20");
		buffer.append(s.substring(15, 17));
		buffer.append(":");
		buffer.append(s.substring(0, 2));
		buffer.append(s.substring(3, 5));
		buffer.append(s.substring(6, 8));
		return buffer.toString();
	}
}
