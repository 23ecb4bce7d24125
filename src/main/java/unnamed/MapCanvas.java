/*
 * Drives the app's full-screen canvas: one worker thread does first-time setup, then repeats ticks
 * under paintLock with a sleep between them. Each tick runs due timers, handles key and pointer
 * input, runs queued Runnables and repaints on request. The platform input callbacks only record
 * events under keyLock and pointerLock; the loop copies and clears them, then routes each event to
 * the soft keys or to FormManager's focused element. Timers are CacheKey entries added through a
 * queue and removed through a list of ids, so they can be changed from any thread and from inside
 * their own callbacks. runTask shows a Screen and blocks the calling loop thread while a second
 * thread runs the same loop, until the task gets a result or is cancelled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

/**
 * Singleton created only by getInstance, which also starts its loop thread. The static width,
 * height and screenClass describe the screen for other code. tickDelay is the current sleep
 * between ticks and also the amount each timer's spare counter grows by per tick.
 */
public final class MapCanvas extends Canvas implements Runnable {
    /**
     * Set by the first pointer press, which also refreshes the SoftKeyController metrics.
     */
    public static boolean firstTouchDone;
    /**
     * True only while paint() calls sizeChanged, and that is what makes sizeChanged relayout; a
     * platform call to sizeChanged leaves it false and only updates the static size.
     */
    private static boolean resizing = false;
    private static MapCanvas instance;
    public static short width = 0;
    public static short height = 0;
    public static byte screenClass;
    public static int tickDelay;
    private boolean running;
    /**
     * Held by paint(), by each tick of run(), and by repaintAndWait and runTask, which release it
     * only inside wait.
     */
    private Object paintLock;
    /**
     * The thread now running the loop; runTask swaps it for a new thread and puts it back
     * afterwards.
     */
    private Thread thread;
    /**
     * Set by anyone wanting a redraw and cleared in paint()'s finally block; repaintAndWait waits
     * for that clearing, and it is written from both the loop thread and the thread that paints.
     */
    private volatile boolean repaintRequested;
    private Image backBuffer;
    /**
     * Time of the last key or pointer event, compared with 5000 ms to slow the loop when idle.
     */
    private long lastInputTime;
    /**
     * Clip area passed to paintElements; only its width and height are set, to FormManager's size.
     */
    private Rect viewport = new Rect();
    /**
     * Set once the first run() has finished setup; paint() draws nothing before that, and threads
     * started by runTask skip setup.
     */
    private boolean ready = false;
    /**
     * TaskRunners for runTask calls still waiting for a result; the extra loop thread checks them
     * every tick.
     */
    private Vector pendingTasks = new Vector();
    private Vector scheduledEvents = new Vector();
    /**
     * Ids waiting to be dropped from scheduledEvents at the start of the next processEvents.
     */
    private Vector removedTaskIds = new Vector();
    /**
     * New timers waiting to move into scheduledEvents at the start of the next processEvents;
     * their ids reach the callers before that.
     */
    private Vector queuedEvents = new Vector();
    private final Object keyLock = new Object();
    /**
     * keyDown is true from an accepted press until the loop handles its release, while
     * keyPressPending and keyUpPending mark events the loop has not handled yet. Only one key is
     * tracked: a second press while one is down is dropped.
     */
    private boolean keyDown;
    private boolean keyPressPending;
    private boolean keyUpPending;
    private int lastKey;
    private Object pointerLock = new Object();
    /**
     * Pointer state follows the same pattern, and each pending flag keeps its own coordinates, so
     * a press, a drag and a release that land in one tick keep their positions.
     */
    private boolean pointerDown;
    private boolean pressPending;
    private int pointerX;
    private int pointerY;
    private boolean dragPending;
    private int dragX;
    private int dragY;
    private boolean releasePending;
    private int releaseX;
    private int releaseY;
    /**
     * Runnables being run this tick by runCallbacks, filled from runnables.
     */
    private Vector callbacks = new Vector();
    /**
     * Runnables handed in by invokeLater from any thread, guarded by their own lock.
     */
    private final Vector runnables = new Vector();

    /**
     * Lazily creates the canvas and starts its loop thread at priority 10, Thread.MAX_PRIORITY.
     * The instance is stored before the thread starts, so the getInstance calls inside run() get
     * this same canvas.
     */
    public static MapCanvas getInstance() {
        if (instance == null) {
            MapCanvas created = new MapCanvas();
            instance = created;
            MapCanvas canvas = created;
            created.thread = new Thread(canvas);
            canvas.thread.setPriority(10);
            canvas.thread.start();
        }
        return instance;
    }

    /**
     * lastInputTime starts at creation, so the loop begins in its fast 25 ms mode.
     */
    private MapCanvas() {
        this.paintLock = new Object();
        this.setFullScreenMode(true);
        this.running = true;
        this.lastInputTime = System.currentTimeMillis();
    }

    /**
     * When the platform shows the canvas while another displayable is current, the canvas makes
     * itself current again, then asks for a repaint.
     */
    protected final void showNotify() {
        if (Display.getDisplay(YandexMapsMidlet.midlet).getCurrent() != this) Display.getDisplay(YandexMapsMidlet.midlet).setCurrent(this);
        this.repaint();
    }

    /**
     * Drops all SyncScheduler work and forgets any held key or pointer, so a release that never
     * arrives while hidden does not leave input stuck down. Pending flags stay set, but the loop
     * ignores them while the down flags are false, and the next press resets them.
     */
    protected final void hideNotify() {
        SyncScheduler.removeAll();
        this.keyDown = false;
        this.pointerDown = false;
        // Saved only once the stored settings were opened (read at start, or first written): a
        // hide while the start is still reading them would overwrite them with the defaults.
        if (AppConfig.getInstance() != null && SettingsStore.getInstance().store != null) {
            AppConfig.flushStore();
        }
    }

    /**
     * True when the caller is the thread now stored in thread; during runTask that is the extra
     * thread, not the waiting one.
     */
    public final boolean isGameThread() {
        boolean y = false;
        if (Thread.currentThread() == this.thread) {
            y = true;
        }

        return y;
    }

    /**
     * Draws nothing until setup is done, and runs under paintLock so it never overlaps a tick.
     * Without a FormManager it paints the screen white and returns; the finally block still clears
     * repaintRequested, but the size check below is skipped.
     */
    protected final void paint(Graphics gr) {
        if (this.ready) {
            synchronized (this.paintLock) {
                try {
                    FormManager manager;
                    if ((manager = FormManager.instance) == null) {
                        gr.setColor(0xffffff);
                        gr.fillRect(0, 0, this.getWidth(), this.getHeight());
                        return;
                    }

                    this.viewport.width = FormManager.instance.size.width;
                    this.viewport.height = FormManager.instance.size.height;
                    // A back buffer exists only when run() made one for vendor 5; elements are
                    // drawn into it and then copied in one drawImage.
                    if (this.backBuffer != null) {
                        manager.paintElements(this.backBuffer.getGraphics(), this.viewport);
                        gr.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else {
                        manager.paintElements(gr, this.viewport);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // Cleared even after a failed paint, so repaintAndWait and the loop do not
                    // keep asking for the same frame.
                    this.repaintRequested = false;
                }

                // After each paint the canvas size is compared with the form's size, and on a
                // mismatch sizeChanged runs with resizing set. Example: a 240x320 form on a canvas
                // now 320x240 gets one relayout to 320x240.
                if (this.getWidth() != FormManager.instance.size.width || this.getHeight() != FormManager.instance.size.height) {
                    resizing = true;
                    this.sizeChanged(this.getWidth(), this.getHeight());
                    resizing = false;
                }
            }
        }
    }

    /**
     * Runs on the platform thread and only records the press. A press while pointerDown is still
     * true is dropped, so a new gesture cannot start before the loop has handled the last release.
     */
    protected final void pointerPressed(int x, int y) {
        this.lastInputTime = System.currentTimeMillis();
        if (!firstTouchDone) {
            firstTouchDone = true;
            SoftKeyController.getInstance().refreshMetrics();
        }

        synchronized (this.pointerLock) {
            if (!this.pointerDown) {
                this.pointerDown = true;
                this.pressPending = true;
                // A new press clears any drag or release left from before, so the loop sees only
                // the new gesture.
                this.releasePending = false;
                this.dragPending = false;
                this.pointerX = x;
                this.pointerY = y;
            }
        }
    }

    /**
     * Records a drag only after the loop has taken the press and before a release is recorded.
     * Drags between ticks overwrite each other, so onDrag gets the most recent point.
     */
    protected final void pointerDragged(int x, int y) {
        this.lastInputTime = System.currentTimeMillis();
        synchronized (this.pointerLock) {
            if (this.pointerDown && !this.pressPending && !this.releasePending) {
                this.dragPending = true;
                this.dragX = x;
                this.dragY = y;
            }
        }
    }

    /**
     * Keeps the first release of a gesture; any later release before the loop takes it is ignored.
     */
    protected final void pointerReleased(int x, int y) {
        this.lastInputTime = System.currentTimeMillis();
        synchronized (this.pointerLock) {
            if (this.pointerDown && !this.releasePending) {
                this.releasePending = true;
                this.releaseX = x;
                this.releaseY = y;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // For vendor 2, key codes -43 and -44 are dropped before any state changes.
        if (DeviceVendor.getVendor() == 2 && (keyCode == -43 || keyCode == -44)) {
            return;
        }

        this.lastInputTime = System.currentTimeMillis();
        synchronized (this.keyLock) {
            // Only the first press while no key is down is kept; it is logged with type 0 when
            // UiActionLog exists.
            if (!this.keyDown) {
                if (UiActionLog.isCreated()) {
                    UiActionLog.logKeyCode((byte) 0, keyCode);
                }

                this.keyDown = true;
                this.keyPressPending = true;
                this.keyUpPending = false;
                this.lastKey = keyCode;
            }
        }
    }

    /**
     * Marks the release of the held key and logs it with type 1. The code is not compared with
     * lastKey, so releasing any key ends the held one.
     */
    public final void keyReleased(int keyCode) {
        this.lastInputTime = System.currentTimeMillis();
        synchronized (this.keyLock) {
            if (this.keyDown) {
                if (UiActionLog.isCreated()) {
                    UiActionLog.logKeyCode((byte) 1, keyCode);
                }

                this.keyUpPending = true;
            }
        }
    }

    /**
     * Stores the size and picks screenClass by width, then by area. Examples: width 128 gives 1,
     * width 176 gives 2, 240x320 has area 76800 and gives 3, and 360x640 has area 230400, above
     * 128320, so it gives 4.
     */
    private static void setScreenSize(int v, int h) {
        MapCanvas.width = (short) v;
        MapCanvas.height = (short) h;
        if (MapCanvas.width < 176) {
            MapCanvas.screenClass = 1;
        } else if (MapCanvas.width >= 176 && MapCanvas.width < 240) {
            MapCanvas.screenClass = 2;
        } else if (MapCanvas.width * MapCanvas.height > 128320) {
            MapCanvas.screenClass = 4;
        } else {
            MapCanvas.screenClass = 3;
        }
    }

    /**
     * Always updates the static size. The form, map, screen, images and soft keys are laid out
     * again only when paint() has set resizing.
     */
    protected final void sizeChanged(int v, int h) {
        setScreenSize(v, h);
        if (resizing) {
            FormManager fm = FormManager.instance;
            fm.setSize(v, h);
            fm.clearElements();
            MapControl.instance.resize();
            MapScreen.getInstance().layoutScreen();
            Images.getInstance().setViewSize(v, h, true);
            SoftKeyController.getInstance().refreshMetrics();
        }

    }

    /**
     * Serves both as the first loop thread and as each extra thread started by runTask; setup runs
     * only while ready is false, so only the first thread does it.
     */
    public final void run() {
        if (!this.ready) {
            // Calls setScreenSize directly, so setup does no relayout.
            setScreenSize(getInstance().getWidth(), getInstance().getHeight());
            // The budget is set before cacheStrings, which takes it as its last argument.
            ImageCache3.budget = 2097152L;
            // Prepares two strings, one with colour 0 and one with 0xffffff, before any screen is
            // drawn.
            ImageCache.cacheStrings(new String[]{"версия3.0Содн1,км:7Патыхб2КЗгуз458л69", "МенюПоиск"}, new int[]{0, 0xffffff}, new byte[]{0, 0}, ImageCache3.budget);
            new FormManager();
            int w = this.getWidth();
            int h = this.getHeight();
            FormManager.instance.setSize(w, h);
            if (DeviceVendor.getVendor() == 5) {
                this.backBuffer = Image.createImage(w, h);
            }

            // ready is set before the splash is added, so a paint caused by the splash already
            // draws.
            this.ready = true;
            SplashScreen splash = new SplashScreen();
            FormManager.instance.addElement(splash);
            splash.startLoading();
        }

        // Each pass is one tick that handles tasks, timers, keys, pointer, callbacks and repaint
        // under paintLock, then sleeps outside it so paint() can run in between.
        while (this.running) {
            try {
                synchronized (this.paintLock) {
                    // once a nested task has a result, this extra thread ends and wakes the waiting one
                    for (int i = 0; i < this.pendingTasks.size(); ++i) {
                        try {
                            TaskRunner task = (TaskRunner) this.pendingTasks.elementAt(i);
                            if (task.callback != null || task.finished) {
                                this.pendingTasks.removeElement(task);
                                // thread is set to null before notifying, and runTask then puts
                                // the waiting thread back into it.
                                this.thread = null;
                                this.paintLock.notifyAll();
                                return;
                            }
                        } catch (Throwable u) {
                            System.out.println("\nups: " + u);
                            // An exception while scanning stops the scan only for this tick.
                            break;
                        }
                    }

                    try {
                        // Timer failures are printed and do not stop the input handling in the
                        // same tick.
                        this.processEvents();
                    } catch (Throwable w) {
                        System.out.println("\ntick: " + w);
                    }

                    boolean keyd;
                    boolean keyp;
                    boolean keyu;
                    int code;
                    // Key state is copied and cleared under keyLock, then handled outside it, so
                    // keyPressed and keyReleased never wait on a handler. Handling a release
                    // clears keyDown here, which lets the next press be recorded.
                    synchronized (this.keyLock) {
                        boolean keyd2 = this.keyDown;
                        keyd = keyd2;
                        boolean keyp2 = this.keyPressPending;
                        keyp = keyp2;
                        boolean keyu2 = this.keyUpPending;
                        keyu = keyu2;
                        int code2 = this.lastKey;
                        code = code2;
                        if (keyp2) {
                            this.keyPressPending = false;
                        }
                        if (keyu2) {
                            this.keyUpPending = false;
                            this.keyDown = false;
                        }
                    }

                    FormManager fm = FormManager.instance;
                    if (keyd) {
                        byte event = DeviceVendor.mapKeyToAction(code);
                        if (keyp) {
                            try {
                                fm.flagB = false;
                                fm.pendingProgress = event;
                                // On press flagB is reset and a repeating timer is started with
                                // FormManager as owner and slot 250; its id goes into pendingId so
                                // the release can stop it.
                                fm.pendingId = getInstance().scheduleRepeating(fm, 250);
                                boolean handled = false;
                                SoftKeyController sk = SoftKeyController.getInstance();
                                // The left soft key takes action 10, or action 5 when leftRepeat
                                // is true, and the right one takes action 11. If that key has no
                                // command, the event goes to the focused element's onMove.
                                if (event != 10 && (event != 5 || !sk.leftRepeat)) {
                                    if (event == 11 && sk.rightCommand != null) {
                                        sk.onPress();
                                        handled = true;
                                    }
                                } else {
                                    if (sk.leftCommand != null) {
                                        sk.leftPressed = true;
                                        // The left key does not fire on press; it is only marked
                                        // pressed, and it fires on release.
                                        getInstance().repaintRequested = true;
                                        handled = true;
                                    }
                                }

                                if (!handled && fm.focused != null) {
                                    fm.focused.onMove(event, code);
                                }
                            } catch (Throwable d) {
                                d.printStackTrace();
                            }
                        }

                        // A press and a release in one tick both run, in that order, so the timer
                        // is started and removed in the same tick.
                        if (keyu) {
                            try {
                                // If flagB is true at release, this whole branch is skipped, the
                                // timer removal included.
                                if (!fm.flagB) {
                                    getInstance().removeTask(fm.pendingId);
                                    fm.pendingId = -1;
                                    boolean handled = false;
                                    SoftKeyController sk = SoftKeyController.getInstance();
                                    if (event != 10 && (event != 5 || !sk.leftRepeat)) {
                                        if (event == 11 && sk.rightCommand != null) {
                                            sk.onRelease();
                                            handled = true;
                                        }
                                    } else {
                                        if (sk.leftCommand != null) {
                                            sk.leftPressed = false;
                                            sk.leftCommand.fire();
                                            getInstance().repaintRequested = true;
                                            handled = true;
                                        }
                                    }

                                    if (!handled && fm.focused != null) {
                                        fm.focused.onClick(event, code);
                                    }
                                }
                            } catch (Throwable d) {
                                d.printStackTrace();
                            }
                        }
                    }

                    boolean isPointerDown = false;
                    boolean isPressPending = false;
                    int pressX = 0;
                    int pressY = 0;
                    boolean isDragPending = false;
                    int dragX = 0;
                    int dragY = 0;
                    boolean isReleasePending = false;
                    int releaseX = 0;
                    int releaseY = 0;

                    // Copied and cleared under pointerLock as for keys; handling a release also
                    // ends pointerDown, so the next press is accepted.
                    synchronized (this.pointerLock) {
                        if (this.pointerDown) {
                            isPointerDown = true;
                            isPressPending = this.pressPending;
                            pressX = this.pointerX;
                            pressY = this.pointerY;
                            isDragPending = this.dragPending;
                            dragX = this.dragX;
                            dragY = this.dragY;
                            isReleasePending = this.releasePending;
                            releaseX = this.releaseX;
                            releaseY = this.releaseY;
                            if (isPointerDown) {
                                if (isPressPending) {
                                    this.pressPending = false;
                                }
                                if (isReleasePending) {
                                    this.releasePending = false;
                                    this.pointerDown = false;
                                }
                            }
                        }
                    }

                    if (isPointerDown) {
                        FormManager fmInst = FormManager.instance;
                        if (isPressPending) {
                            try {
                                fmInst.flagA = false;
                                boolean handled = false;
                                // A press in the bottom strip that is barHeight high goes
                                // first to a soft key. The left key spans x from 0 up to
                                // leftHint.bubbleWidth, and the right key spans up to listPosition. Any
                                // other press in that strip reaches the focused element through
                                // both this branch and the next one.
                                if (pressY >= fmInst.size.height - SoftKeyController.barHeight) {
                                    SoftKeyController sk;
                                    if ((sk = SoftKeyController.getInstance()).leftCommand != null && pressX >= 0 && pressX < sk.leftHint.bubbleWidth) {
                                        sk.leftPressed = true;
                                        getInstance().repaintRequested = true;
                                        handled = true;
                                    } else {
                                        // The right key spans x from listPosition minus
                                        // rightHint.bubbleWidth up to, but not including,
                                        // listPosition; for example listPosition 240 and
                                        // bubbleWidth 60 give 180 to 239.
                                        if (sk.rightCommand != null && pressX >= sk.listPosition - sk.rightHint.bubbleWidth && pressX < sk.listPosition) {
                                            sk.onPress();
                                            handled = true;
                                        }
                                    }

                                    if (!handled && fmInst.focused != null) {
                                        fmInst.focused.onPress(pressX, pressY);
                                        handled = true;
                                    }
                                }

                                if (!handled && fmInst.focused != null) {
                                    fmInst.focused.onPress(pressX, pressY);
                                }
                            } catch (Throwable d) {
                                d.printStackTrace();
                            }
                        }

                        // When a press and a release land in one tick, both run in that order, and
                        // the else below drops any drag.
                        if (isReleasePending) {
                            try {
                                // When flagA is true at release, all release handling is skipped.
                                if (!fmInst.flagA) {
                                    boolean handled = false;
                                    SoftKeyController sk;
                                    // A soft key pressed earlier fires only if the release is
                                    // still inside its area; a release elsewhere cancels it, and
                                    // the focused element never sees that release.
                                    if ((sk = SoftKeyController.getInstance()).leftPressed) {
                                        sk.leftPressed = false;
                                        FormManager fm2 = FormManager.instance;
                                        if (releaseY >= fm2.size.height - SoftKeyController.barHeight && releaseX >= 0 && releaseX < sk.leftHint.bubbleWidth) {
                                            sk.leftCommand.fire();
                                        }

                                        getInstance().repaintRequested = true;
                                        handled = true;
                                    } else {
                                        if (sk.pressed) {
                                            sk.pressed = false;
                                            FormManager fm3 = FormManager.instance;
                                            if (releaseY >= fm3.size.height - SoftKeyController.barHeight && releaseX >= sk.listPosition - sk.rightHint.bubbleWidth && releaseX < sk.listPosition) {
                                                sk.onRelease();
                                            }

                                            getInstance().repaintRequested = true;
                                            handled = true;
                                        }
                                    }

                                    if (!handled && fmInst.focused != null) {
                                        fmInst.focused.onRelease(releaseX, releaseY);
                                    }
                                }
                            } catch (Throwable d) {
                                d.printStackTrace();
                            }
                        } else if (isDragPending) {
                            try {
                                if (!fmInst.flagA && fmInst.focused != null) {
                                    fmInst.focused.onDrag(dragX, dragY);
                                }
                            } catch (Throwable d) {
                                d.printStackTrace();
                            }
                        }
                    }

                    try {
                        // Callback and repaint failures are ignored so the loop keeps running.
                        this.runCallbacks();
                    } catch (Throwable throwable) {
                    }

                    try {
                        if (this.repaintRequested) {
                            this.repaint();
                        }
                    } catch (Throwable throwable) {
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            try {
                // Ticks slow from 25 to 250 ms once nothing is held and no input has come for more
                // than 5000 ms; new input speeds them up again after the current sleep.
                MapCanvas.tickDelay = (!this.pointerDown && !this.keyDown && System.currentTimeMillis() - this.lastInputTime > 5000) ? 250 : 25;
                Thread.sleep(MapCanvas.tickDelay);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only sets the flag; the loop calls repaint at the end of its next tick, so several requests
     * in one tick lead to a single repaint call.
     */
    public final void requestRepaint() {
        this.repaintRequested = true;
    }

    /**
     * Holds paintLock, and wait releases it, which lets paint() take the lock and clear the flag.
     */
    public final void repaintAndWait() {
        synchronized (this.paintLock) {
            this.repaintRequested = true;
            this.repaint();
            // This waits until paint() clears the flag, asking again on each 30 ms poll: a host
            // may drop a request. While the canvas is hidden the loop polls without end.
            while (this.repaintRequested) {
                try {
                    this.paintLock.wait(30);
                    this.repaint();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Must be called while holding paintLock, since wait needs that monitor and releases it so the
     * new thread can tick. The screen's soft-key commands get the task as listener, the screen is
     * added to the form, and a fresh thread runs run() while the caller waits. Returns the task's
     * callback, or null when cancelTask marked it finished; in that case the screen stays in the
     * form.
     */
    final MenuItem runTask(Screen state) {
        TaskRunner task = new TaskRunner();
        task.state = state;
        task.thread = this.thread;
        if (state.leftCommand != null) {
            state.leftCommand.listener = task;
        }

        if (state.rightCommand != null) {
            state.rightCommand.listener = task;
        }

        FormManager.instance.addElement(state);
        this.pendingTasks.addElement(task);
        this.thread = new Thread(this);
        this.thread.start();
        // Ends once the extra thread sees the result and notifies; an interrupted wake only checks
        // again.
        while (task.callback == null && !task.finished) {
            try {
                this.paintLock.wait();
            } catch (InterruptedException interruptedException) {
            }
        }

        // Puts the waiting thread back into thread, so isGameThread is true for it again.
        this.thread = task.thread;
        if (!task.finished) {
            FormManager.instance.removeElement(state);
        }

        return task.finished ? null : task.callback;
    }

    /**
     * Marks only the first pending task showing s; the extra thread ends on its next tick and
     * runTask returns null. If no task shows s, nothing happens.
     */
    final void cancelTask(Screen s) {
        for (int i = 0; i < this.pendingTasks.size(); ++i) {
            TaskRunner task = (TaskRunner) this.pendingTasks.elementAt(i);
            if (task.state == s) {
                task.finished = true;
                return;
            }
        }
    }

    /**
     * Returns the new id at once, and the timer starts counting from the next tick; it calls
     * onTimer once and is then dropped.
     */
    public final int scheduleOnce(ChangeListener owner, int slot) {
        CacheKey evt = new CacheKey(owner, slot, true);
        return this.enqueue(evt);
    }

    /**
     * The returned id is what removeTask needs to stop the timer and updateTask needs to change
     * its period.
     */
    public final int scheduleRepeating(ChangeListener owner, int slot) {
        CacheKey evt = new CacheKey(owner, slot, false);
        return this.enqueue(evt);

    }

    /**
     * Removal waits until the start of the next processEvents, and one queued id removes at most
     * one event.
     */
    public final void removeTask(int id) {
        synchronized (this.removedTaskIds) {
            this.removedTaskIds.addElement(new Integer(id));
        }
    }

    /**
     * Sets a new period for the event with this id, whether it is already scheduled or still
     * queued. spare is kept, so a shorter period may fire on the next tick. Unknown ids are
     * ignored.
     */
    public final void updateTask(int id, int slot) {
        synchronized (this.scheduledEvents) {
            for (int i = 0; i < this.scheduledEvents.size(); ++i) {
                CacheKey entry = (CacheKey) this.scheduledEvents.elementAt(i);
                if (entry.id == id) {
                    entry.slot = slot;
                    return;
                }
            }

            for (int i = 0; i < this.queuedEvents.size(); ++i) {
                CacheKey entry = (CacheKey) this.queuedEvents.elementAt(i);
                if (entry.id == id) {
                    entry.slot = slot;
                    return;
                }
            }
            return;
        }
    }

    private int enqueue(CacheKey e) {
        int n = 0;
        synchronized (this.queuedEvents) {
            this.queuedEvents.addElement(e);
            n = e.id;
        }
        return n;
    }

    private void processEvents() {
        // Events are queued separately so that scheduleRepeating and scheduleOnce can be called
        // from any thread, and from inside onChange, without changing scheduledEvents while it is
        // being iterated.
        synchronized (this.queuedEvents) {
            for (int i = 0; i < this.queuedEvents.size(); ++i) {
                this.scheduledEvents.addElement(this.queuedEvents.elementAt(i));
            }
            this.queuedEvents.removeAllElements();
        }

        // Queued ids are applied before the due check, so a timer removed during one tick does not
        // fire in the next.
        synchronized (this.removedTaskIds) {
            for (int i = 0; i < this.removedTaskIds.size(); ++i) {
                int removeId = (Integer) this.removedTaskIds.elementAt(i);
                for (int j = 0; j < this.scheduledEvents.size(); ++j) {
                    if (((CacheKey) this.scheduledEvents.elementAt(j)).id == removeId) {
                        this.scheduledEvents.removeElementAt(j);
                        break;
                    }
                }
            }
            this.removedTaskIds.removeAllElements();
        }

        for (int i = 0; i < this.scheduledEvents.size(); ++i) {
            CacheKey e = (CacheKey) this.scheduledEvents.elementAt(i);
            boolean removed;
            synchronized (this.removedTaskIds) {
                removed = this.removedTaskIds.contains(e);
            }

            // spare is the elapsed time in ms since the last fire, and slot is the period. With
            // slot 250 at 25 ms ticks, the event fires on about the eleventh tick, because spare
            // is added after the check.
            if (!removed && e.spare >= e.slot) {
                try {
                    // Events created by scheduleRepeating have pinned false and stay scheduled until
                    // someone calls removeTask with their id. Events with pinned true queue their
                    // own removal before firing, which takes effect on the next tick.
                    if (e.pinned) {
                        this.removeTask(e.id);
                    }

                    e.owner.onTimer(e.id, e.slot);
                } catch (Exception ex) {
                    System.out.println("" + e.id + " " + e.slot + " " + e.owner);
                    ex.printStackTrace();
                } catch (OutOfMemoryError ignored) {
                }

                // Reset after the call even when it failed; with the add below, spare equals
                // tickDelay right after firing, so at 250 ms idle ticks a timer with slot 250
                // fires every tick.
                e.spare = 0;
            }

            e.spare += MapCanvas.tickDelay;
        }
    }

    /**
     * Queues o to run on the loop thread near the end of the next tick, after input handling.
     */
    public final void invokeLater(Runnable o) {
        synchronized (this.runnables) {
            this.runnables.addElement(o);
        }
    }

    /**
     * Moves queued Runnables into callbacks, skipping any already waiting there, then runs them in
     * order outside the runnables lock, so a callback can call invokeLater and those new ones run
     * next tick. A throw is printed and the rest still run.
     */
    private void runCallbacks() {
        synchronized (this.runnables) {
            for (int i = 0; i < this.runnables.size(); ++i) {
                Object o = this.runnables.elementAt(i);
                if (!this.callbacks.contains(o)) {
                    this.callbacks.addElement(o);
                }
            }

            this.runnables.removeAllElements();
        }


        while (!this.callbacks.isEmpty()) {
            Runnable t = (Runnable) this.callbacks.elementAt(0);
            this.callbacks.removeElementAt(0);
            try {
                t.run();
            } catch (Throwable th) {
                System.out.println("\ncallback " + th + " " + t);
            }
        }
    }
}
