/*
 * ContentConnection that sends one HTTP/1.0 POST over a raw socket. The constructor splits the URL
 * into host, port (80 by default) and path, stores the body and sets a multipart Content-Type
 * header. connect runs from getLength or openInputStream and writes the request, then reads the
 * status line and headers, leaving input at the start of the body. Only the input stream is
 * exposed; the methods that would open output streams throw IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.SocketConnection;

public final class ProxyConnection implements ContentConnection {

	private InputStream input;
	private OutputStream output;
	private SocketConnection socket;
	private Hashtable headers;
	private int state;			// 0 - idle, 1 - connected, 2 - opening
	private String host, path;
	private int contentLength, port;
	private final String url;
	public int responseCode;
	private byte[] body;

	public final String getEncoding() {
		return null;
	}
	
	public final long getLength() {
		try {
			connect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stays 0 when connect fails or the response has no Content-Length header; connect errors
		// are printed here, not thrown.
		return contentLength;
	}

	public final String getType() {
		return "http";
	}
	
	public final DataInputStream openDataInputStream() throws IOException {
		throw new IOException();
	}

	public final DataOutputStream openDataOutputStream() throws IOException {
		throw new IOException();
	}

	public final OutputStream openOutputStream() throws IOException {
		throw new IOException();
	}
	
	public final InputStream openInputStream() throws IOException {
		connect();
		return input;
	}
	
	public final void close() {
		// Each stream is closed in its own try, so one failure does not skip the rest.
		try { input.close(); } catch(Exception e) { }
		try { output.close(); } catch(Exception e) { }
		try { socket.close(); } catch(Exception e) { }
		input = null; output = null; socket = null;
	}
	
	public final void connect() throws IOException {
		// Runs at most once: a failed attempt leaves state at 2, so later calls return without
		// connecting.
		if (state != 0) return;
		state = 2;
		try {
			socket = (SocketConnection) Connector.open(new StringBuffer().append("socket://").append(host).append(':').append(port).toString());
			StringBuffer request = new StringBuffer();
			String type = "POST";
			String contLength = "\r\nContent-Length: ";
			String contLengthBody = "\r\n\r\n";
			// Request head: request line, Content-Length, Host, each extra header, then a blank
			// line before the body.
			request.append(type).append(' ').append(path).append(" HTTP/1.0")
			.append(contLength).append(body.length).append("\r\nHost: ").append(host);
			Enumeration enm = headers.keys();
			while (enm.hasMoreElements()) {
				String key = (String)enm.nextElement();
				String v = (String)headers.get(key);
				request.append("\r\n").append(key).append(": ").append(v);
			}
			request.append(contLengthBody);
			output = socket.openOutputStream();
			// Header text is encoded as UTF-8; the body bytes follow unchanged.
			output.write(request.toString().getBytes("UTF-8"));
			output.write(body);
			output.flush();
			input = socket.openInputStream();
			readResponse();
			state = 1;
		} finally {
			// Once the answer's head is read the output stays open until close(): on some hosts
			// closing a socket's output stream closes the socket, and the body is still to be read.
			if (state != 1) try {output.close();} catch (Exception e) {}
		}
	}
	
	public ProxyConnection(String url_, byte[] msg) {
		responseCode = -1;
		headers = new Hashtable();
		state = 0;
	
		try {
			this.url = url_;
			// skip the scheme prefix
			String hostName;
			String pth = url.substring(7);
			int slashPos = pth.indexOf('/');
			int colonPos = pth.indexOf(':');
			if (colonPos != -1 && (slashPos == -1 || colonPos < slashPos)) {
				slashPos = colonPos;
			}
			
			if (slashPos == -1) {
				hostName = pth;
				pth = "";
			} else {
				hostName = pth.substring(0, slashPos);
				pth = pth.substring(slashPos);
			}
		
			int portPos = pth.indexOf(':');
			if (portPos == -1) {
				port = 80;
			} else {
				int lim = pth.indexOf('/', portPos);
				if (lim == -1) lim = pth.length();
				String stPort = pth.substring(portPos + 1, lim);
				port = Integer.parseInt(stPort);
				pth = pth.substring(lim);
			}
			this.host = hostName;
			int limit = pth.indexOf('?');
			if (limit == -1) {
				path = pth;
			} else {
				path = pth.substring(0, limit);
			}
			// A URL with no path is sent as "/".
			if (path.length() == 0) path = "/";
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}
		this.body = msg;
		// The body must use this fixed boundary.
		headers.put("Content-Type", "multipart/form-data; boundary=1BEF0A57BE110FD467A");
	}
	
	private void readResponse () throws IOException {
		String response = readLine();
		String contLength = "CONTENT-LENGTH";
		try {
			int spPos = response.indexOf(' ');
			// The code lies between the first and second spaces: "HTTP/1.0 200 OK" gives 200, and
			// a line without a second space gives -1.
			responseCode = Integer.parseInt(response.substring(spPos + 1, response.indexOf(' ', spPos + 1)));
		} catch (Exception e) {
			responseCode = -1;
		}
		String temp;
		// Reads header lines up to the empty one that ends the head; end of stream also returns an
		// empty line.
		while ((temp = readLine()).length() > 0) {
			// Case-insensitive prefix match; the value after the first space is used, so
			// "Content-Length: 512" gives 512.
			if (temp.toUpperCase().indexOf(contLength) == 0) {
				try {
					int collSymb = temp.indexOf(' ');
					String conTLength = temp.substring(collSymb + 1);
					contentLength = Integer.parseInt(conTLength);
				} catch (Exception e) {}
			}
		}
	}
	
	private String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = input.read()) != -1) {
			// A CR must be followed by LF or IOException is thrown; a bare LF stays in the line.
			if (c == '\r') {
				if (input.read() == '\n')
					return sb.toString();
				else
					throw new IOException();
			} else {
				sb.append((char)c);
			}
		}
		return sb.toString();
	}
}
