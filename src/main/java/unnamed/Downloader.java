/*
 * Holds a rectangle with a priority that orders instances through compareTo. It also offers static
 * helpers that turn byte arrays into compressed and uncompressed form through the
 * InflatingInputStream and DeflatingOutputStream classes. decompress pulls inflated data in
 * 1024-byte blocks into a growing buffer. compress picks a window and output size capped at 32768
 * and passes the whole array to deflate, which closes the stream before it takes the buffered
 * bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Downloader implements IndexResolver {
	public int x;
	public int y;
	public int width;
	public int height;
	public int priority;
	
	Downloader(int x, int y, int w, int h) {
		this.x=x;
		this.y=y;
		this.width=w;
		this.height=h;
	}
	
	/**
	 * Orders by priority alone, lower values first; a non-Downloader argument makes the cast throw
	 * ClassCastException.
	 */
	public final int compareTo(Object what) {
		Downloader name = (Downloader) what;
		if (priority > name.priority) return 1;
		if (priority < name.priority) return -1;
		if (priority == name.priority) return 0;
		return -1;
	}

	public Downloader() {}

	public static byte[] decompress(byte[] encoded) throws IOException {
		InflatingInputStream uncompressedStream;
		uncompressedStream = new InflatingInputStream(new ByteArrayInputStream(encoded));
		ByteArrayOutputStream os = new ByteArrayOutputStream(encoded.length);

		int blockSize;
		byte[] block = new byte[1024];
		blockSize = uncompressedStream.read(block, 0, 1024);
		// A read result of 0 or -1 both end the loop.
		while (blockSize > 0) {
			os.write(block, 0, blockSize);
			blockSize = uncompressedStream.read(block, 0, 1024);
		}
		return os.toByteArray();
	}

	public static InputStream openInflater(byte[] compressed) throws IOException {
		return new InflatingInputStream(new ByteArrayInputStream(compressed));
	}
	
	public static byte[] compress(byte[] raw) throws IOException {
		// Example: a 100-byte array gives deflate(raw, 100, 100), while a 50000-byte array is
		// capped at deflate(raw, 32768, 32768).
		if (raw.length > 32768) {
			return deflate(raw, 32768, 32768);
		} else {
			return deflate(raw, raw.length, raw.length);
		}
	}

	private static byte[] deflate(byte[] data, int maxWnd, int outSize)
			throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		DeflatingOutputStream newStream =
			new DeflatingOutputStream(os, maxWnd, outSize);
		newStream.write(data);
		newStream.close();
		return os.toByteArray();
	}
}
