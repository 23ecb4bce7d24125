/*
 * Turns held direction flags into timed movement of the map or of the selection cursor, and
 * applies one-shot zoom actions. addFlag sets a direction bit and restarts the timer. removeFlag
 * moves the bit into completedFlags and stamps the stop time. Each applyPending call snapshots
 * both masks under lock, clears the completed bits and applies a step from takeElapsed. Bits 1 and
 * 2 lower and raise X, and bits 4 and 8 lower and raise Y.
 */
package unnamed;

public final class SyncScheduler {
    /**
     * Top speed in units per tick, e.g. 12 for a 240-pixel-wide canvas; fixed once when the class
     * loads.
     */
    private static final int tickInterval = MapCanvas.width / 20;
    private static int pendingFlags;
    private static int completedFlags;
    private static int prevPendingFlags;
    private static int prevCompletedFlags;
    private static long stopTime;
    private static long startTime = 0;
    private static long prevStopTime;
    private static long prevStartTime = 0;
    /**
     * Distance already handed out since the last addFlag, subtracted so each call yields only the
     * new part.
     */
    private static int elapsedUnits;
    private static final Object lock = new Object();
    private static int pendingAction;

    SyncScheduler() {
    }

    public static void addFlag(int flag) {
        synchronized (lock) {
            // Codes 1 and 2 select the Y bits and 3 and 4 the X bits; any other code returns
            // before touching the timer.
            switch (flag) {
                case 1:
                    pendingFlags |= 4;
                    break;
                case 2:
                    pendingFlags |= 8;
                    break;
                case 3:
                    pendingFlags |= 1;
                    break;
                case 4:
                    pendingFlags |= 2;
                    break;
                default:
                    return;
            }

            // Resetting the count and startTime makes each new direction start again at the slow
            // end of the speed ramp.
            elapsedUnits = 0;
            GpsTracker.getInstance().resetOffsets();
            if (pendingFlags != 0) {
                if (MapCanvas.firstTouchDone) {
                    MapControls.getInstance().showButtons();
                }

                startTime = System.currentTimeMillis();
                if (Images.animating) {
                    Images.getInstance().cancelAnimation();
                }
            }

        }
    }

    public static void removeFlag(int flag) {
        synchronized (lock) {
            // A release with nothing held is ignored, so repeated removeAll calls change nothing.
            if (pendingFlags == 0) {
                return;
            }
            switch (flag) {
                case 1:
                    completedFlags |= 4;
                    pendingFlags &= ~4;
                    break;
                case 2:
                    completedFlags |= 8;
                    pendingFlags &= ~8;
                    break;
                case 3:
                    completedFlags |= 1;
                    pendingFlags &= ~1;
                    break;
                case 4:
                    completedFlags |= 2;
                    pendingFlags &= ~2;
                    break;
                default:
                    return;
            }

            // The stop time freezes the span in takeElapsed, so the final step covers movement up
            // to the release and not up to the next tick.
            if (completedFlags != 0) {
                stopTime = System.currentTimeMillis();
            }

        }
    }

    public static void removeAll() {
        removeFlag(1);
        removeFlag(2);
        removeFlag(3);
        removeFlag(4);
    }

    // Returns the movement step accumulated since the last call; -1 derives the speed from the elapsed time.
    private static int takeElapsed(int units) {
        // Span runs from press to release for a completed flag, or to now while a flag is held;
        // with neither it is negative and is clamped to 0 below.
        long span =
                (prevCompletedFlags != 0 ?
                        prevStopTime
                        : prevPendingFlags != 0 ? System.currentTimeMillis() : 0) - prevStartTime;
        // Speed ramps linearly over the first second: with tickInterval 12 and 500 ms held, units
        // = 500*12/1000 = 6, never below 1; from 1000 ms on it is 12.
        if (units == -1) {
            if (span < 1000L) {
                units = (int) span * tickInterval / 1000;
                if (units == 0) {
                    units = 1;
                }
            } else {
                units = tickInterval;
            }
        }

        // Cumulative distance is span*units/64, floored: 500 ms at 6 gives 3000>>>6 = 46, and if
        // 30 was already returned the result is 16. The count only grows while some flag is still
        // set.
        int result = (int) ((span < 0L ? 0L : span) * units >>> 6) - elapsedUnits;
        synchronized (lock) {
            if (pendingFlags != 0 || completedFlags != 0) {
                elapsedUnits += result;
            }

            return result;
        }
    }

    public static boolean isActive() {
        synchronized (lock) {
            // takeSearchRequest is consulted only after the first touch; otherwise a held or
            // just-released direction or an unapplied zoom keeps the scheduler active.
            if (MapCanvas.firstTouchDone && MapControls.takeSearchRequest()) {
                return true;
            } else {
                return pendingFlags != 0 || completedFlags != 0 || pendingAction != 0;
            }
        }
    }

    public static void applyPending() {
        boolean handledAction = false;
        Images images = Images.getInstance();
        // Codes 9 and 15 zoom out and 8 and 13 zoom in, each with a repaint; 11 zooms out without
        // one; any other code is just cleared.
        if (pendingAction != 0) {
            switch (pendingAction) {
                case 9:
                case 15:
                    handledAction = true;
                    images.zoomOut();
                    MapCanvas.getInstance().requestRepaint();
                    break;
                case 11:
                    handledAction = true;
                    images.zoomOut();
                    break;
                case 13:
                case 8:
                    handledAction = true;
                    images.zoomIn();
                    MapCanvas.getInstance().requestRepaint();
                    break;
            }

            pendingAction = 0;
        }

        synchronized (lock) {
            // With no direction flags the method ends here, even after a zoom, so the marker
            // update at the end is skipped.
            if (pendingFlags == 0 && completedFlags == 0) {
                return;
            }

            prevPendingFlags = pendingFlags;
            prevCompletedFlags = completedFlags;
            prevStartTime = startTime;
            prevStopTime = stopTime;
            // Only the completed bits are cleared; held bits stay and keep producing steps on
            // later calls.
            completedFlags = 0;
        }

        int step;
        // A zoom handled in this call replaces movement for the snapshot just taken.
        if (!handledAction) {
            if (images.selecting) {
                // The cursor uses a fixed rate of 3, so 640 ms held gives 640*3>>>6 = 30 units in
                // total.
                step = takeElapsed(3);
                boolean moved = false;
                synchronized (Images.getInstance()) {
                    // Bit 1 wins over bit 2, and bit 4 over bit 8, when both are set.
                    if ((prevPendingFlags & 1) != 0 || (prevCompletedFlags & 1) != 0) {
                        images.cursorX -= step;
                        MapCanvas.getInstance().requestRepaint();
                        moved = true;
                    } else if ((prevPendingFlags & 2) != 0 || (prevCompletedFlags & 2) != 0) {
                        images.cursorX += step;
                        MapCanvas.getInstance().requestRepaint();
                        moved = true;
                    }
                    if ((prevPendingFlags & 4) != 0 || (prevCompletedFlags & 4) != 0) {
                        images.cursorY -= step;
                        MapCanvas.getInstance().requestRepaint();
                        moved = true;
                    } else if ((prevPendingFlags & 8) != 0 || (prevCompletedFlags & 8) != 0) {
                        images.cursorY += step;
                        MapCanvas.getInstance().requestRepaint();
                        moved = true;
                    }

                    // If selection has ended, clamping, the scroll timer and the marker update are
                    // all skipped.
                    if (!images.selecting) {
                        return;
                    }
                    Images.getInstance().clampCursor();
                }

                if (moved) {
                    Images.getInstance().startScrollTimer();
                }
                return;
            }

            step = takeElapsed(-1);
            synchronized (Images.getInstance()) {
                if ((prevPendingFlags & 1) != 0 || (prevCompletedFlags & 1) != 0) {
                    images.offsetX -= step;
                    MapCanvas.getInstance().requestRepaint();
                } else if ((prevPendingFlags & 2) != 0 || (prevCompletedFlags & 2) != 0) {
                    images.offsetX += step;
                    MapCanvas.getInstance().requestRepaint();
                }

                if ((prevPendingFlags & 4) != 0 || (prevCompletedFlags & 4) != 0) {
                    images.offsetY -= step;
                    // From zoom level 4 up, vertical moves refresh the renderer at once, before
                    // the general refresh below.
                    if (images.zoomLevel >= 4) {
                        images.updateRenderer();
                    }

                    MapCanvas.getInstance().requestRepaint();
                } else if ((prevPendingFlags & 8) != 0 || (prevCompletedFlags & 8) != 0) {
                    images.offsetY += step;
                    if (images.zoomLevel >= 4) {
                        images.updateRenderer();
                    }
                    MapCanvas.getInstance().requestRepaint();
                }

                // After any map step, the offsets are clamped, data is marked for reload and the
                // visible tiles are recomputed.
                images.clampCamera();
                Images.shutdownSubsystems();
                AppConfig.needsReload = true;
                images.computeTileBounds();
                images.updateVisibleTiles();
                images.updateRenderer();
            }
        } else {
            Images.shutdownSubsystems();
        }

        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().pendingItem = null;
            MapMarkers.getInstance().updateVisibility();
        }

    }

    public static void setPendingAction(int type) {
        pendingAction = type;
    }
}
