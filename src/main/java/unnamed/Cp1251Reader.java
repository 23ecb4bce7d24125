/*
 * Turns a byte stream into characters one read() call at a time. It refills a 100-byte buffer from
 * the wrapped stream and raises selected byte values by fixed offsets; every other byte value is
 * returned as is.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Cp1251Reader extends InputStreamReader {

  /**
   * Offset 0 applies to bytes 192..255, offset 1 to 168 and offset 2 to 184; e.g. byte 192 + 848
   * gives 1040.
   */
  private static int[] shiftTable = {
    848,
    857,
    921,
  };

  private InputStream input;
  private byte[] buffer = new byte[100];
  private int bufferLength;
  private int bufferPos;

  public Cp1251Reader(InputStream inputStream) {
    super(inputStream);
    input = inputStream;
  }

  /**
   * Any exception from closing the wrapped stream is ignored so the reader's own close still runs.
   */
  public final void close() throws IOException {
    try {
      input.close();
    } catch (Exception e) {
    }
    super.close();
  }

  public final int read() throws IOException {
    int i;
    // Refill once the buffer is used up: reads that return 0 are retried, and end of stream resets
    // both positions and yields -1.
    if (bufferPos == bufferLength) {
      buffer = new byte[100];
      do {
        bufferLength = input.read(buffer);
      } while (bufferLength == 0);
      if (bufferLength == -1) {
        bufferLength = bufferPos = 0;
        return -1;
      }
      bufferPos = 0;
    }
    if ((i = 0xff & buffer[bufferPos++]) == -1) return -1;
    if (i < 0) i += 256;
    if (i > 191 && i < 256) {
      i += shiftTable[0];
    } else if (i == 168) {
      i += shiftTable[1];
    } else if (i == 184) i += shiftTable[2];
    return i;
  }

  public final int read(char[] cbuf, int off, int len) {
    throw new RuntimeException();
  }

  public final int read(char[] cbuf) {
    throw new RuntimeException();
  }

}
