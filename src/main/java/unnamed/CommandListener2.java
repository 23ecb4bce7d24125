package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Listener of one HttpLoader. canHandle, onProgress, handleStream and onComplete run on the
 * NetworkWorker's thread, onRequestComplete and onRequestError on the MapCanvas thread (through
 * RequestDispatcher).
 */
public interface CommandListener2 {
	/** Before the request; true means the listener dealt with it and no network call is made. */
	boolean canHandle(HttpLoader request);

	/** After each chunk of the body is read. */
	void onProgress(HttpLoader request);

	/**
	 * The request failed: 1 answer other than 200, 2 no connection, 3 I/O error, 4 not allowed,
	 * 5 other error, 7 cancelled.
	 */
	void onRequestError(int code, HttpLoader request);

	/** The answer came with code 200; its body is request.getData(). */
	void onRequestComplete(HttpLoader request);

	/** True means the listener read the body from the stream itself. */
	boolean handleStream(HttpLoader request, int contentLength, InputStream is) throws IOException;

	/** The body has been read. */
	void onComplete(HttpLoader request);
}
