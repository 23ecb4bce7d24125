/*
 * Background thread that flushes one UiActionLog: it compresses the log's XML and sends it, then
 * rebuilds the log's buffers whether or not the send succeeded. Sent entries are dropped. Entries
 * held in the pending list during the flush become the new entries, and the pending size is added
 * to bufferedSize.
 */
package unnamed;

import java.util.Enumeration;

final class DataLoaderThread extends Thread {
    private final UiActionLog owner;

    DataLoaderThread(UiActionLog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            byte[] sent = Downloader.compress(this.owner.toXml());
            UiActionLog.sendLog(this.owner, sent);
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // Out of memory is handled by freeing memory; any other exception is ignored. Both
            // paths continue to the buffer reset.
            AppConfig.freeMemory();
        }
        catch (Exception exception) {
        }
        this.owner.entries.removeAllElements();
        this.owner.flushing = false;
        Enumeration enumeration = this.owner.pendingEntries.elements();
        while (enumeration.hasMoreElements()) {
            this.owner.entries.addElement(enumeration.nextElement());
        }
        this.owner.pendingEntries.removeAllElements();
        this.owner.bufferedSize += this.owner.pendingSize;
        this.owner.pendingSize = 0;
    }
}
