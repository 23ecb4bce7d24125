package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface CommandListener2 {
	boolean onBeforeRequest(HttpLoader request);

	void onRequestStart(HttpLoader request);

	void onRequestProgress(int bytesLoaded, HttpLoader request);

	void onRequestFinished(HttpLoader request);

	boolean onResponseData(HttpLoader request, int contentLength, InputStream is) throws IOException;

	void onRequestFailed(HttpLoader request);
}
