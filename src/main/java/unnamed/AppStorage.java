/*
 * Picks a writable storage folder once and exposes it as a file URL. The constructor tries the
 * memory-card, photos and private folder properties in that order, then the file system roots,
 * then "/". For each candidate, toFileUrl builds the URL and ensureDirectory opens it, creating
 * the folder when it is absent. The first candidate that succeeds becomes rootUri.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class AppStorage {
	private static AppStorage instance;
	public final String rootUri;

	/**
	 * Lazy singleton without locking. If the probe fails, the exception reaches the caller and
	 * instance stays null, so the next call probes again.
	 */
	public static AppStorage getInstance() {
		if (instance == null) {
			instance = new AppStorage();
		}

		return instance;
	}

	private AppStorage() {
		try {
			String property;
			// Each step runs only while no earlier one has succeeded: a property that is missing,
			// or whose folder cannot be opened, leaves property null.
			if ((property = System.getProperty("fileconn.dir.memorycard")) != null && !ensureDirectory(property)) {
				property = null;
			}

			if (property == null && (property = System.getProperty("fileconn.dir.photos")) != null && !ensureDirectory(property)) {
				property = null;
			}

			if (property == null && (property = System.getProperty("fileconn.dir.private")) != null && !ensureDirectory(property)) {
				property = null;
			}

			Enumeration enumeration;
			if (property == null && (enumeration = FileSystemRegistry.listRoots()) != null) {
				Vector vector = new Vector();

				while (enumeration.hasMoreElements()) {
					String root;
					if ((root = (String) enumeration.nextElement()) != null && root.length() > 0) {
						vector.addElement(root);
					}
				}

				boolean found = false;

				for (int i = 0; i < vector.size(); i++) {
					String root;
					// Roots whose name contains "card" or "flash" are preferred. For roots "a/",
					// "cardB/", "c/" this picks "cardB/"; with no match the last listed root is
					// taken.
					if ((root = (String) vector.elementAt(i)).indexOf("card") >= 0 || root.indexOf("flash") >= 0) {
						property = root;
						found = true;
						break;
					}
				}

				if (!found && vector.size() > 0) {
					property = (String) vector.lastElement();
				}

				if (property != null && !ensureDirectory(property)) {
					property = null;
				}
			}

			if (property == null) {
				property = "/";
				if (!ensureDirectory("/")) {
					// No folder could be opened anywhere, so construction fails with an
					// IOException.
					throw new IOException();
				}
			}

			rootUri = toFileUrl(property);
		} catch (Throwable thrown) {
			// rethrow passes the original Throwable on unchanged, letting a checked exception
			// leave the constructor without being declared.
			throw rethrow(thrown);
		}
	}

	private static boolean ensureDirectory(String path) {
		String url = toFileUrl(path);
		FileConnection connection = null;

		boolean success;
		try {
			connection = (FileConnection) Connector.open(url);
			success = true;
			if (!connection.exists()) {
				connection.mkdir();
			}
		} catch (SecurityException e) {
			// A denied permission is raised again instead of counting as an ordinary failure, so
			// the whole probe stops rather than trying the next candidate.
			throw new SecurityException();
		} catch (Exception e) {
			success = false;
		} finally {
			try {
				// connection is still null when Connector.open failed; the exception from close is
				// then swallowed here.
				connection.close();
			} catch (Exception ignored) {
			}
		}

		return success;
	}

	private static String toFileUrl(String path) {
		if (path.length() <= 0 || path.charAt(path.length() - 1) != '/') {
			path = new StringBuffer().append(path).append("/").toString();
		}

		if ((path.length() <= 0 || path.charAt(0) != '/') && (DeviceVendor.getVendor() == 2 || path.indexOf(':') < 0)) {
			path = new StringBuffer().append("/").append(path).toString();
		}

		String url;
		if ((url = new StringBuffer().append(path).append("geokompas/").toString()).indexOf("://") == -1) {
			url = new StringBuffer().append("file://").append(url).toString();
		}

		return url;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
	throws T {
		throw (T) thrown;
	}
}
