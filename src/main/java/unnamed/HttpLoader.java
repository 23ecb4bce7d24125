/*
 * Performs one HTTP request and gathers its answer for a listener. With registered form fields the
 * direct request is a multipart POST, and without them it is a GET; when useProxy is set, a
 * ProxyConnection carries the built body instead. The answer is read into a byte array that grows
 * by doubling, unless the listener takes the stream itself. Progress and completion are reported
 * through CommandListener2, and the static counters track traffic for every loader. closeAsync
 * runs run(), which calls closeStreams, on a fresh thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public final class HttpLoader implements Runnable {

    /** Global traffic counters. */
    public static volatile int bytesDownloaded;
    /**
     * Counts request bodies for POSTs and a fixed estimate for GETs. Neither figure includes real
     * header bytes.
     */
    public static volatile int bytesSent;

    /** Unique loader ID. */
    public final long id;
    /**
     * Shared by every loader. Each constructor takes the current value and advances it, so ids
     * start at 0 and rise by one.
     */
    private static long nextId;

    public byte priority = 3;

    public boolean finished = false;
    byte state;
    private String url;
    public boolean useProxy;
    public Hashtable headers = new Hashtable();
    CommandListener2 listener;

    private Vector fieldNames = new Vector();
    private Vector fieldContentTypes = new Vector();
    private Vector fieldData = new Vector();

    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    ContentConnection connection;

    public long contentLength;
    public long bytesRead;

    public byte flags;

    int responseCode;
    boolean cancelled;
    byte mode = 0;
    private byte[] data;
    int retryCount;

    /** Multipart form boundary string. */
    private static final String BOUNDARY = "1BEF0A57BE110FD467A";

    /**
     * Ends each part's raw data in the multipart body.
     */
    private static final byte[] CRLF = new byte[] { 13, 10 };

    public HttpLoader(String url, CommandListener2 listener, byte flags) {
        super();
        this.id = nextId++;
        this.url = url;
        this.listener = listener;
        this.flags = flags;
    }

    /**
     * Thread body used by closeAsync. It does no network work, only closing.
     */
    public final void run() {
        this.closeStreams();
    }

    public final void setListener(CommandListener2 listener) {
        this.listener = listener;
    }

    /**
     * Closes the streams and the connection on a separate thread.
     */
    public final void closeAsync() {
        // Starts a new thread on every call, so the caller returns at once while the close runs
        // elsewhere.
        Thread t = new Thread(this);
        t.start();
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    /**
     * The three vectors are parallel: index i in each describes the same part, and call order sets
     * part order. Any field turns the direct request into a POST, and a null or empty contentType
     * leaves out that part's Content-Type line.
     */
    public final void addField(String name, String contentType, byte[] value) {
        this.fieldNames.addElement(name);
        this.fieldContentTypes.addElement(contentType);
        this.fieldData.addElement(value);
    }

    public final byte[] getData() {
        return this.data;
    }

    final void closeStreams() {
        // Each close has its own try, so a null member (NullPointerException) or a failing close
        // does not stop the remaining ones. The finally blocks null the members, so a second call
        // does nothing.
        try {
            this.inputStream.close();
        } catch (Exception ex) {

        } finally {
            this.inputStream = null;
        }
        try {
            this.outputStream.close();
        } catch (Exception ex1) {

        } finally {
            this.outputStream = null;
        }
        try {
            this.connection.close();
        } catch (Exception ex2) {

        } finally {
            this.connection = null;
        }
    }

    /**
     * Resets the result fields first, so a reused loader never reports values from an earlier run.
     * Any failure is rethrown unchanged to the caller.
     */
    final void execute() throws IOException {
        try {
            this.bytesRead = 0L;
            this.contentLength = 0L;
            this.responseCode = 0;
            this.data = null;
            if (this.useProxy) {
                // The body is built even with no fields; it is then just the closing boundary
                // line.
                ProxyConnection proxyConnection = new ProxyConnection(
                        this.url, this.buildMultipartBody());
                this.connection = proxyConnection;
                proxyConnection.connect();
                this.responseCode = proxyConnection.responseCode;
            } else {
                HttpConnection httpConnection = (HttpConnection) Connector
                        .open(this.url);
                this.connection = httpConnection;
                if (this.fieldNames.size() > 0) {
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + BOUNDARY);
                    byte[] multipartBytes = this.buildMultipartBody();
                    // Set before the output stream is opened: request properties set later are
                    // ignored or refused.
                    httpConnection.setRequestProperty("Content-Length",
                            Integer.toString(multipartBytes.length));
                    this.outputStream = httpConnection.openOutputStream();
                    this.outputStream.write(multipartBytes);
                    this.outputStream.close();
                    this.outputStream = null;
                    // Added only after the whole body is written, so a failed write leaves the
                    // counter unchanged.
                    bytesSent += multipartBytes.length;
                } else {
                    httpConnection.setRequestMethod("GET");
                    // A rough fixed estimate plus twice the URL length, not a measured size.
                    bytesSent += 72 + 2 * this.url.length();
                }
                this.responseCode = httpConnection.getResponseCode();
                if (this.responseCode != 200) {
                    httpConnection.getResponseMessage();
                }
            }
            try {
                this.inputStream = this.connection.openInputStream();
            } catch (IOException e) {
                // Some hosts refuse the body of an error answer (codes of 400 and up); its code
                // still reaches the listener, with an empty body.
                if (this.responseCode == 200) {
                    throw e;
                }
                // For a non-200 answer whose body cannot be opened, the empty stream lets the read
                // loop end at once with data of length 0.
                this.inputStream = new ByteArrayInputStream(new byte[0]);
            }

            // ContentConnection.getLength gives -1 when the length is unknown, which the buffer
            // sizing below handles.
            this.contentLength = this.connection.getLength();

            // If the listener handles the stream directly, skip data accumulation
            if (this.listener == null ||
                    !this.listener.handleStream(this, (int) this.contentLength,
                            this.inputStream)) {
                // When handleStream returns true this block is skipped, data stays null, bytesRead
                // stays 0, and onComplete is still called.
                this.bytesRead = 0L;

                // Allocate buffer for content data
                int bufSize;
                // Unknown length starts at 4096 bytes, lengths above 65536 start at 65536, and
                // other lengths get an exact buffer.
                if (this.contentLength < 0L) {
                    bufSize = 4096;
                } else if (this.contentLength > 65536L) {
                    // Start with a moderate buffer; it grows as data arrives
                    bufSize = 65536;
                } else {
                    bufSize = (int) this.contentLength;
                }
                this.data = new byte[bufSize];

                int bytesRead2;
                // Each read asks for the remaining room in the buffer, capped at 1,000,000 bytes.
                // A return of -1 (end of stream) ends the loop.
                while ((bytesRead2 = this.inputStream.read(this.data,
                        (int) this.bytesRead,
                        1000000 > bufSize - (int) this.bytesRead
                                ? bufSize - (int) this.bytesRead : 1000000)) != -1) {
                    this.bytesRead += bytesRead2;

                    if (this.listener != null) {
                        // The global download counter only grows when a listener is set.
                        // onProgress then sees bytesRead already updated.
                        bytesDownloaded += bytesRead2;
                        this.listener.onProgress(this);
                    }

                    // If content-length is known and reached, stop
                    if (this.bytesRead == this.contentLength) {
                        break;
                    }
                    // If buffer full but more data expected, grow
                    if (this.bytesRead == bufSize) {
                        // Example: content length 100000 starts at 65536. Once 65536 bytes are in,
                        // the buffer grows to 131072, and the loop stops at 100000.
                        byte[] newData = new byte[bufSize << 1];
                        System.arraycopy(this.data, 0, newData, 0,
                                bufSize);
                        this.data = newData;
                        bufSize <<= 1;
                    }
                }
                // Trim buffer to actual size
                if (this.bytesRead < bufSize) {
                    // Continuing that example, 100000 bytes are copied into an exact array. A
                    // buffer that was filled exactly is kept as it is.
                    byte[] trimmed = new byte[(int) this.bytesRead];
                    System.arraycopy(this.data, 0, trimmed, 0,
                            (int) this.bytesRead);
                    this.data = trimmed;
                }
            }
            // Notify listener of completion
            if (listener != null) {
                // Not reached when an exception occurs. In that case the throwable goes to the
                // caller instead.
                listener.onComplete(this);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Builds multipart/form-data body from registered fields.
     */
    private byte[] buildMultipartBody()
            throws IOException {
        // Each part is written as --boundary, a Content-Disposition line with the name, an
        // optional Content-Type line, a blank line, the raw bytes, then CRLF. The body ends with
        // --boundary--.
        ByteArrayOutputStream byteStream =
                new ByteArrayOutputStream();
        try {
            StringBuffer headerBuf = new StringBuffer();
            for (int i = 0; i < this.fieldNames.size(); i++) {
                String name =
                        (String) this.fieldNames.elementAt(i);
                String contentType =
                        (String) this.fieldContentTypes.elementAt(i);
                byte[] fieldData =
                        (byte[]) HttpLoader.this.fieldData.elementAt(i);
                headerBuf.setLength(0);
                // This literal must stay equal to BOUNDARY, which the direct POST sends in its
                // Content-Type header.
                headerBuf.append("--").append("1BEF0A57BE110FD467A")
                        .append("\r\nContent-Disposition: form-data; name=\"");

                headerBuf.append(name).append("\"");

                if (contentType != null && !contentType.equals("")) {
                    headerBuf.append("\r\n");
                    headerBuf.append("Content-Type:");
                    headerBuf.append(contentType);
                }
                headerBuf.append("\r\n\r\n");
                // Header text is UTF-8 encoded, so names may hold non-ASCII text. Field bytes are
                // written unchanged.
                byteStream.write(TextUtil.encodeUtf8(headerBuf.toString()));
                byteStream.write(fieldData);
                byteStream.write(CRLF);
            }
            byteStream.write(
                    TextUtil.encodeUtf8(
                            "--" + "1BEF0A57BE110FD467A" + "--\r\n"));
            return byteStream.toByteArray();
        } finally {
            try {
                byteStream.close();
            } catch (Exception ex) {

            }
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // After erasure the cast does nothing, and T is inferred as an unchecked type at the call
        // site, so the original throwable, checked or not, reaches the caller unwrapped.
        throw (T) thrown;
    }
}
