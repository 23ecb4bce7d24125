package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class PingTask implements Runnable {
	private final NetworkWorker owner;
	private OutputStream streamPong; 

	PingTask(NetworkWorker owner) {
		this.owner = owner;
		streamPong = null;
	}

	public final void run() {
		try {
			StringBuffer connBuf = new StringBuffer("socket://");
			// Drops the 7-character scheme and any port from the server URL and connects to port 7777.
			String host = ServerUrls.serverUrl.substring(7);
			connBuf.append(host.indexOf(':') == -1 ? host : host.substring(0, host.indexOf(':'))).append(":7777");
			NetworkWorker.setConnection(owner, (SocketConnection) Connector.open(connBuf.toString()));
			NetworkWorker.setLastConnectedAt(owner, System.currentTimeMillis());
			streamPong = NetworkWorker.getConnection(owner).openOutputStream();
			// A single zero byte is written; all errors are ignored.
			streamPong.write(0);
		} catch (Exception e) {
		} finally {
			// Only the stream is closed; the socket stays open in the owner's connection.
			try {
				if (streamPong != null)
					streamPong.close();
			} catch (Exception e) {}
		}
	}
}
