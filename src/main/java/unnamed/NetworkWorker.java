/*
 * Queues HttpLoader requests and runs each one on its own thread, with at most two active at once.
 * enqueue adds to the front of the pending list and startNext starts tasks from its back, moving
 * them to the active list. run renews the shared socket, then executeTask performs the request
 * with retries. A finished task leaves the active list and either requeues itself after an I/O
 * failure, or starts the next task and sends its result out through MapCanvas.invokeLater.
 * queueLock guards both lists, connLock the socket and staticLock the handling after a request.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.SocketConnection;

import yandexmaps.YandexMapsMidlet;

/**
 * Background network worker with a request queue. Runs up to two requests at
 * a time and handles connection renewal, retries and offline state.
 */
public final class NetworkWorker implements Runnable {

	private static Object staticLock = new Object();

	private SocketConnection connection; // current TCP connection
	private final Object connLock = new Object();

	private boolean offline = true; // offline mode (no network)
	private long lastConnectedAt; // connection timestamp, renewed after 30 minutes
	private Vector pending = new Vector(); // queued requests waiting to run
	private Vector active = new Vector();  // currently executing requests
	private HttpLoader current; // request handed over to the worker thread

	private final Object queueLock = new Object();
	private Screen offlineDialog; // "allow connecting?" dialog shown while offline

	/**
	 * Codes 1 to 4 have their own text, and any other code, such as 5, gets the generic one.
	 */
	public static String errorText(int code) {
		String msg = "неизвестная ошибка";
		switch (code) {
		case 1:
			msg = "ошибка сервера";
			break;
		case 2:
			msg = "ошибка подключения";
			break;
		case 3:
			msg = "ошибка соединения";
			break;
		case 4:
			msg = "доступ запрещен";
			break;
		}
		return msg;
	}

	public final boolean showOfflineDialog() {
		// Returns false at once while a dialog is already up, so repeated offline hits ask only
		// once.
		if (offlineDialog != null)
			return false;
		offlineDialog = FormManager.createAlert("Внимание",
				"Программа работает в оффлайн-режиме. Разрешить приложению подключиться к Интернет?",
				true);
		String answer = FormManager.instance.showAlertWithChoice(offlineDialog,
				"Да", "Нет");

		// Reference comparison works because showAlertWithChoice returns the same literal that was
		// passed in.
		if (answer == "Да") {
			YandexMapsMidlet.suspendServices();
			startNext();
			offlineDialog = null;
			return true;
		} else {
			cancelAll();
			offlineDialog = null;
			return false;
		}
	}

	private void startNext() {
		synchronized (queueLock) {
			// Nothing starts when two tasks are active, when the queue is empty, or once
			// YandexMapsMidlet.started is set.
			if (active.size() >= 2 || pending.isEmpty())
				return;

			if (YandexMapsMidlet.started) {
				new BackgroundTask(6).awaitCompletion(false);
				return;
			}

			// New tasks go in at index 0, so the last pending task is the oldest and starts first.
			if (active.size() == 0) {
				startTaskAt(pending.size() - 1);
			}

			// A second task starts only if its finished flag differs from that of the first active
			// task, searching from oldest to newest.
			HttpLoader head = (HttpLoader) active.elementAt(0); // front of active queue
			boolean headFinished = head.finished;
			int i = pending.size() - 1;
			while (i >= 0) {
				HttpLoader candidate = (HttpLoader) pending.elementAt(i);
				if (candidate.finished != headFinished) {
					startTaskAt(i);
					break;
				}
				i--;
			}
		}
	}

	private void startTaskAt(int idx) {
		synchronized (queueLock) {
			HttpLoader task = (HttpLoader) pending.elementAt(idx);
			pending.removeElementAt(idx);
			active.addElement(task); // track in active queue
			// queueLock stays held while this spins until run takes current, so run must clear
			// current before it needs queueLock.
			current = task; // allow run() to pick it up
			new BackgroundTask(2).awaitCompletion(false);
			new Thread(this).start();

			System.currentTimeMillis();
			while (current != null) {
				Thread.yield();
			}
		}
	}

	private void removeActive(long id) {
		synchronized (queueLock) {
			int len = active.size();
			for (int i = 0; i < len; i++) {
				HttpLoader t = (HttpLoader) active.elementAt(i);
				if (t.id == id) {
					active.removeElementAt(i);
					new BackgroundTask(3).awaitCompletion(false);
					return;
				}
			}
		}
	}

	private boolean removePending(long id) {
		synchronized (queueLock) {
			int len = pending.size();
			for (int i = 0; i < len; i++) {
				HttpLoader t = (HttpLoader) pending.elementAt(i);
				if (t.id == id) {
					pending.removeElementAt(i);
					return true;
				}
			}
			return false;
		}
	}

	public final void enqueue(HttpLoader task) {
		// Requests are dropped without notice while offline or once started is set.
		if (offline || YandexMapsMidlet.started)
			return;

		synchronized (queueLock) {
			// A nonzero flags value replaces any pending task with the same flags. Pending [B(1),
			// A(0)] plus C(1) becomes [C, A], and A still starts first.
			byte lvl = task.flags;
			if (lvl != 0) {
				int i = pending.size();
				while (--i >= 0) {
					HttpLoader t = (HttpLoader) pending.elementAt(i);
					if (t.flags == lvl) {
						pending.removeElementAt(i);
					}
				}
			}
			int pos = pending.size();
			boolean inserted = false;
			if (pos > 0) {
				pending.elementAt(0);
				pending.insertElementAt(task, 0);
				inserted = true;
			}
			if (!inserted) {
				pending.addElement(task);
			}
		}
		startNext();
	}

	public final void setOnline() {
		NetStatus.getInstance().setState((byte) 1);
		offline = false;
	}

	public final void goOffline() {
		offline = true;
		synchronized (queueLock) {
			pending.removeAllElements();
			for (int i = 0; i < active.size(); i++) {
				HttpLoader task = (HttpLoader) active.elementAt(i);
				cancelTask(task.id);
			}
		}
		// This thread runs the offline branch of run, which closes the socket.
		new Thread(this).start();
	}

	public final void cancelTask(long id) {
		synchronized (queueLock) {
			int len = active.size();
			for (int i = 0; i < len; i++) {
				HttpLoader task = (HttpLoader) active.elementAt(i);
				// An active task is marked mode 1 and closed, so executeTask drops it without a
				// result. A pending task is simply removed, and the queue moves on.
				if (task.id == id) {
					task.mode = 1;
					task.closeAsync();
					return;
				}
			}
			removePending(id);
			startNext();
		}
	}

	public final void run() {
		synchronized (connLock) {
			// Offline, run only closes the socket and clears current, so a waiting startTaskAt can
			// return.
			if (offline) {
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception e) {
					}
				}
				connection = null;
				current = null; // release the spin in startTaskAt
				return;
			} else if ((connection == null)
					|| (System.currentTimeMillis() > lastConnectedAt + 1800000L)) {
				SocketConnection s = connection;
				new Thread(new PingTask(this)).start();
				if (s != null) {
					try {
						s.close();
					} catch (Exception e) {
					}
				}
			}
		}
		try {
			HttpLoader task = current;
			current = null; // signal startTaskAt that we picked it up
			executeTask(task);
		} catch (Exception e) {
		}
	}

	/**
	 * Every queued and running task gets retryCount 7 and is dispatched to its listener. Running
	 * tasks are first closed with mode 1.
	 */
	public final void cancelAll() {
		synchronized (queueLock) {
			NetStatus.getInstance().setState((byte) 2);
			for (int i = 0; i < pending.size(); i++) {
				HttpLoader task = (HttpLoader) pending.elementAt(i);
				task.retryCount = 7;
				MapCanvas.getInstance().invokeLater(new RequestDispatcher(task));
			}
			pending.removeAllElements();
			for (int i = 0; i < active.size(); i++) {
				HttpLoader task = (HttpLoader) active.elementAt(i);
				task.mode = 1;
				task.closeAsync();
				task.retryCount = 7;
				MapCanvas.getInstance().invokeLater(new RequestDispatcher(task));
			}
			active.removeAllElements();
		}
	}

	private void executeTask(HttpLoader task) {
		// Waits in 50 ms steps until the task's connection field is null.
		while (task.connection != null) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			boolean allowed = true;
			// If the listener can handle the task, the request is skipped. The finally block still
			// removes it from the active list, but no result is dispatched and no next task
			// starts.
			if (!task.cancelled) {
				if ((task.listener != null)
						&& (task.listener.canHandle(task))) {
					return;
				}
				task.cancelled = true;
			}
			// retryCount ends as -1 on success, 4 on a security error, 2 when no connection is
			// found, 3 on an I/O error and 5 on anything else. I/O errors retry while ++state
			// stays below priority, so priority 3 from state 0 gives three attempts.
			do {
				allowed = false;
				task.retryCount = -1;
				try {
					task.execute();
				} catch (SecurityException e) {
					String msg = e.toString() + " : " + e.getMessage();
					task.retryCount = 4;
				} catch (ConnectionNotFoundException e) {
					String msg = e.toString() + " : " + e.getMessage();
					task.retryCount = 2;
					NetStatus.getInstance().setState((byte) 3);
				} catch (IOException e) {

					task.closeStreams();

					String msg = e.toString() + " : " + e.getMessage();
					task.retryCount = 3;
					if (++task.state < task.priority)
						allowed = true;
					NetStatus.getInstance().setState((byte) 3);
				}
			} while (allowed);

		} catch (Throwable e) {
			String msg = e.toString() + " : " + e.getMessage();
			task.retryCount = 5;
			e.printStackTrace();
		} finally {
			task.closeStreams();
			removeActive(task.id);
		}
		synchronized (staticLock) {
			// Tasks with mode 1 reset their state and end without a result.
			if (task.mode == 1) {
				task.state = 0;
				return;
			} else if (YandexMapsMidlet.started) {
				return;
			} else if (task.retryCount == 3) {
				// Не удалось открыть соединение
				if (task.mode == 2) {
					task.mode = 0;
					enqueue(task);
					return;
				} else {
					// If started is set after BackgroundTask(4), this task and all others end with
					// retryCount 7. Otherwise every active task is marked mode 2 and this one is
					// requeued with state 0.
					new BackgroundTask(4).awaitCompletion(true);
					if (YandexMapsMidlet.started) {
						// Программа в оффлайн-режиме, останавливаем все
						// запросы
						task.retryCount = 7;
						MapCanvas.getInstance().invokeLater(
								new RequestDispatcher(task));

						cancelAll();
					} else {
						synchronized (queueLock) {
							for (int j = 0; j < active.size(); j++) {
								HttpLoader t = (HttpLoader) active
										.elementAt(j);
								t.mode = 2;
								t.state = 0;
							}
						}
						// Задание, вызвавшее ошибку, добавляем в очередь
						// запросов снова.
						task.state = 0;
						enqueue(task);
					}
				}
			} else {
				// Запускаем следующее задание из очереди
				startNext();

				// In this branch, after startNext, the result reaches the listener through
				// MapCanvas.invokeLater.
				MapCanvas.getInstance().invokeLater(new RequestDispatcher(task));
			}
		}
	}

	/**
	 * Static accessors let other code read and replace the worker's socket and its timestamp.
	 */
	static SocketConnection setConnection(NetworkWorker worker,
			SocketConnection connection) {
		worker.connection = connection;
		return connection;
	}

	static long setLastConnectedAt(NetworkWorker worker, long time) {
		worker.lastConnectedAt = time;
		return time;
	}

	static SocketConnection getConnection(NetworkWorker worker) {
		return worker.connection;
	}
}
