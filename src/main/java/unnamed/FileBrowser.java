package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * The state of the phone's folder picker: whether it is shown, what it picks, and the file
 * system roots it offers, listed again by refresh when a root comes or goes.
 */
final class FileBrowser {
    static boolean visible;
    static int mode;
    static final Vector roots = new Vector();

    static void refresh() {
        // Cleared first, so a root that was removed disappears; a null enumeration leaves the list
        // empty.
        roots.removeAllElements();
        Enumeration e = FileSystemRegistry.listRoots();
        while (e != null && e.hasMoreElements()) {
            roots.addElement(e.nextElement());
        }
    }
}
