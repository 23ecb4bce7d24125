/*
 * Refreshes the FileBrowser on any root change, except while it is hidden in mode 1 or 5.
 */
package unnamed;

import javax.microedition.io.file.FileSystemListener;

final class RootChangeListener implements FileSystemListener {
    
    public final void rootChanged(int state, String root) {
        if (FileBrowser.visible || FileBrowser.mode != 1 && FileBrowser.mode != 5) {
            FileBrowser.refresh();
        }
    }
}
