/*
 * Runs one background thread that, every MapCanvas.tickDelay milliseconds, flushes the map cache
 * when there is one and runs the tile loader's worker loop. Any Throwable is printed and the loop
 * goes on, and start does nothing while a worker exists.
 */
package unnamed;

public final class UpdateThread implements Runnable {

	private Thread worker;

	public final synchronized void start() {
		if (this.worker != null) {
			return;
		}
		this.worker = new Thread(this);

		this.worker.start();
	}

	public final void run() {
		while (this.worker != null) {
			try {
				MapCache mc = MapCache.instance;
				if ((mc != null) && (MapCache.cache != null))
					mc.flush();
				TileLoader tl = TileLoader.getInstance();
				if (tl != null)
					tl.workerLoop();
			} catch (Throwable e) {
				System.out.println("\nMapThread: " + e);
			}
			try {
				Thread.sleep(MapCanvas.tickDelay);
			} catch (Exception e) {
			}
		}
		this.worker = null;
	}
}
