package unnamed;

public final class SoftKeyController implements ChangeListener {

    private static SoftKeyController instance;

    /** Left soft key hint display. */
    final InfoBubble leftHint = new InfoBubble();
    /** Right soft key hint display. */
    public final InfoBubble rightHint = new InfoBubble();
    /** Left soft key action (displayed when active). */
    MenuItem leftCommand;
    /** Right soft key action (displayed when active). */
    MenuItem rightCommand;
    boolean leftRepeat;
    public int listPosition;
    boolean leftPressed;
    /** True while the right soft key is held down. */
    boolean pressed;
    /** True when right command fires on press and repeats while held. */
    public boolean rightPending;

    /** Bar height, kept equal to InfoBubble.bubbleHeight. */
    public static int barHeight;
    private int timerId;

    public static SoftKeyController getInstance() {
        if (instance == null) {
            instance = new SoftKeyController();
        }
        return instance;
    }

    private SoftKeyController() {
        barHeight = InfoBubble.bubbleHeight;
    }

    /**
     * Recalculates soft key bar dimensions.
     */
    public final void refreshMetrics() {
        FormManager formManager = FormManager.instance;
        this.listPosition = formManager.size.width;
        int formHeight = formManager.size.height;
        // With touch the height is a fraction of the form, e.g. 440 / 11 = 40; otherwise it is the
        // font height plus 6.
        InfoBubble.bubbleHeight = SoftKeyController.barHeight =
                MapCanvas.firstTouchDone ? formHeight / 11 : ImageCache.lineHeight() + 6;
    }

    /**
     * Sets the left soft key action; the hint and flag are updated
     * only for a non-null command.
     */
    public final void setLeftCommand(
            MenuItem command, String hint, int color, boolean markHorizontal) {
        // A null command clears the action but keeps the old hint and repeat flag.
        this.leftCommand = command;
        if (command != null) {
            this.leftHint.setText(hint, color);
            this.leftRepeat = markHorizontal;
        }
    }

    /**
     * Sets the right soft key action and turns off its auto-repeat.
     */
    public final void setRightCommand(MenuItem command, String hint, int color) {
        this.rightPending = false;
        this.rightCommand = command;
        if (command != null) {
            this.rightHint.setText(hint, color);
        }
    }

    /**
     * Repeat timer callback for the right soft key: shortens the
     * repeat interval and fires the right command.
     */
    public final void onTimer(int triggerId, int currentValue) {
        if (triggerId == this.timerId) {
            MapCanvas mapCanvas = MapCanvas.getInstance();
            // The repeat starts at 250 ms, drops to 100, then 10 ms less each tick down to 40,
            // then stays there.
            if (currentValue > 100) {
                mapCanvas.updateTask(this.timerId, 100);
            } else if (currentValue >= 50) {
                mapCanvas.updateTask(this.timerId,
                        currentValue - 10);
            }
            this.rightCommand.fire();
        }
    }

    /**
     * Handles a press of the right soft key.
     */
    final void onPress() {
        this.pressed = true;
        if (this.rightPending) {
            this.rightCommand.fire();
            // With auto-repeat on, fires on press and starts the repeat timer.
            this.timerId =
                    MapCanvas.getInstance()
                            .scheduleRepeating(this, 250);
        }
        MapCanvas.getInstance().requestRepaint();
    }

    final void onRelease() {
        this.pressed = false;
        // Without auto-repeat, the command fires on release; a null rightCommand throws here.
        if (!this.rightPending) {
            this.rightCommand.fire();
        } else {
            MapCanvas.getInstance().removeTask(
                    this.timerId);
        }
        MapCanvas.getInstance().requestRepaint();
    }
}
