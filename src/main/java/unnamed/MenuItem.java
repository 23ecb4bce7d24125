package unnamed;

/**
 * Command item that notifies its listener when fired.
 */
public final class MenuItem {

    /** Label text for this item. */
    public String label;

    /** Listener to notify on activation. */
    public Listener listener;

    /**
     * Constructs item with given listener.
     */
    public MenuItem(Listener listener) {
        // The label starts null.
        super();
        this.listener = listener;
    }

    /**
     * Fires this item: notifies listener with this as source.
     */
    public final void fire() {
        // A null listener makes fire do nothing.
        if (listener != null) {
            listener.onCommand(this);
        }
    }
}
