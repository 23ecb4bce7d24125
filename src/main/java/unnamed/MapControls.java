/*
 * Handles touch input over the map and draws the overlay buttons, which appear on touch and hide
 * again after five seconds. onPress classifies the point with hitTest as the map (3), a button (9
 * to 16) or the traffic panel (17), and keeps that result in state. onDrag pans the map while a
 * press that began on the map stays on it. onRelease runs the button action or a long-press
 * centering and then repaints. Pressed and visibility flags are static and shared with paint and
 * onTimer through the single instance from getInstance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

public final class MapControls implements ChangeListener {
    /**
     * Created on the first getInstance call, which is also when the images load.
     */
    private static MapControls instance;
    private Images engine;
    /**
     * Anchor of the current drag; each drag step pans by the distance from it and then moves it to
     * the new point.
     */
    private Point touchPoint;
    /**
     * Hit result of the last press, kept until the next press and used by onDrag and onRelease.
     */
    private byte state;
    private int downX;
    private int downY;
    /**
     * True from onPress until onRelease; onDrag pans only while it is set.
     */
    private boolean pressed;
    private static Image buttonNormal;
    private static Image buttonPressed;
    private static Image buttonSheet;
    // Icon regions in the sprite sheet as {x, y, w, h}; the pressed icon lies right below the normal one
    private static final int[] zoomOutRegion = {0, 44, 27, 27};
    private static final int[] zoomInRegion = {0, 98, 27, 7};
    private static final int[] locateMeRegion = {31, 0, 23, 25};
    private static final int[] placeMarkRegion = {60, 30, 14, 33};
    private static final int[] elementArrowRegion = {54, 0, 20, 15};
    private static final int[] searchRegion = {0, 0, 31, 22};
    private static final int[] rebuildRegion = {27, 50, 33, 31};
    /**
     * Taken from the width of the button background image; stays 0 if loading failed.
     */
    private static int buttonSize;
    private static int buttonGap;
    private static int margin = 6;
    private static int topOffset = 32;
    private static boolean zoomOutPressed = false;
    private static boolean zoomInPressed = false;
    private static boolean locateMePressed = false;
    private static boolean placeMarkPressed = false;
    private static boolean nextPressed = false;
    private static boolean prevPressed = false;
    private static boolean searchPressed = false;
    private static boolean rebuildPressed = false;
    private static byte hitButton = -1;
    /**
     * Whether the buttons are shown; showButtons sets it and only onTimer clears it.
     */
    private static boolean visible = false;
    /**
     * Set when a long press centers the map; while it is set, later long presses do nothing.
     */
    public static boolean longPressActive = false;
    /**
     * Set when the map is panned and cleared by takeSearchRequest.
     */
    private static boolean searchRequested = false;
    private long pressTime;
    /**
     * Id of the repeating hide task on MapCanvas; -1 before the first showButtons.
     */
    private static int hideTimerId = -1;
    /**
     * Set by every onDrag; while it is set, onRelease does not apply the release point as a final
     * drag.
     */
    private static boolean suppressRelease;

    MapControls() {
        this.engine = Images.getInstance();
        suppressRelease = false;
        this.pressed = false;

        // Image failures are swallowed and leave the images null, so paint then draws no buttons.
        try {
            // Same background image twice: semi-transparent for normal, opaque for pressed
            buttonNormal = ImageUtils.setAlpha(Image.createImage("/button.png"), 192);
            buttonPressed = ImageUtils.setAlpha(Image.createImage("/button.png"), 255);
            buttonSheet = Image.createImage("/in_buttons.png");
            buttonSize = buttonNormal.getWidth();
            // Spaces four buttons evenly across the bottom row: with a width of 240, the 6-pixel
            // margin and 44-pixel buttons, (240 - 12 - 176) / 3 gives a 17-pixel gap.
            buttonGap = (MapCanvas.width - (margin << 1) - (buttonSize << 2)) / 3;
        } catch (Exception e) {
            ;
        } catch (Error e) {
            ;
        }

    }

    public static MapControls getInstance() {
        if(instance == null) {
            instance = new MapControls();
        }

        return instance;
    }

    /**
     * Read-once: returns whether the map was panned since the last call and resets the flag.
     */
    public static boolean takeSearchRequest() {
        boolean requested = searchRequested;
        searchRequested = false;
        return requested;
    }

    public final void onPress(int x, int y) {
        UiActionLog.logEvent((byte)3, new StringBuffer().append(x).append(",").append(y).toString());
        this.downX = x;
        this.downY = y;
        this.pressed = true;
        this.pressTime = System.currentTimeMillis();
        // State is chosen here, so a later drag or release acts on where the press began.
        this.state = this.hitTest(x, y);
        switch(this.state) {
        // A press on the map stops any running animation and becomes the first drag anchor.
        case 3:
            if(Images.animating) {
                this.engine.cancelAnimation();
            }

            this.touchPoint = new Point();
            this.touchPoint.x = x;
            this.touchPoint.y = y;
            return;
        // A button press only lights up the button, and only while the buttons are visible; the
        // action itself runs in onRelease.
        case 9:
            if(visible) {
                locateMePressed = true;
                break;
            }

            return;
        case 10:
            if(visible) {
                placeMarkPressed = true;
                break;
            }

            return;
        case 11:
            if(visible) {
                zoomOutPressed = true;
                break;
            }

            return;
        case 12:
            if(visible) {
                zoomInPressed = true;
                break;
            }

            return;
        case 13:
            if(visible) {
                nextPressed = true;
                break;
            }

            return;
        case 14:
            if(visible) {
                prevPressed = true;
                break;
            }

            return;
        case 15:
            if(visible) {
                searchPressed = true;
                break;
            }

            return;
        case 16:
            if(visible) {
                rebuildPressed = true;
            }

            return;
        // A tap on the traffic panel resumes the map when a session may be used, then repaints at
        // once.
        case 17:
            UiActionLog.logEvent((byte)6, "semaphore");
            if(YandexMapsMidlet.canUseSession()) {
                AppConfig.getInstance().resumeMap();
            }

            MapCanvas.getInstance().requestRepaint();
            return;
        case 18:
            UiActionLog.logEvent((byte)6, "object_info");
            if(MapMarkers.isCreated() && MapMarkers.getInstance().isSearchSelected()) {
                SearchManager.getInstance().viewState = 0;
                ObjectCardScreen2 card = new ObjectCardScreen2((SearchListScreen) null);
                FormManager.instance.addElement(card);
            }
            break;
        default:
            return;
        }

        MapCanvas.getInstance().requestRepaint();
    }

    public final void onRelease(int x, int y) {
        UiActionLog.logEvent((byte)2, new StringBuffer().append(x).append(",").append(y).toString());
        // Read before showButtons forces visible on, so a button acts only if the buttons were
        // still shown at release. If the hide timer hid them between press and release, the action
        // is skipped.
        boolean wasVisible = visible;
        showButtons();
        int moved;
        // Moved means more than 4 pixels: the squared distance must exceed 16, so a 3 by 3 offset
        // (18) counts but 2 by 3 (13) does not. A move that no drag event reported is then applied
        // once as a final drag.
        if((moved = (this.downX - x) * (this.downX - x) + (this.downY - y) * (this.downY - y) > 16?1:0) != 0 && !suppressRelease) {
            this.onDrag(x, y);
            suppressRelease = false;
        }

        this.pressed = false;
        switch(this.state) {
        case 3:
            // Long press: held over 500 ms on the map without moving, with no long press already
            // active.
            if(moved == 0 && !longPressActive && System.currentTimeMillis() - this.pressTime > 500L) {
                longPressActive = true;
                // An open route endpoint prompt or mark list cancels the long-press flag, but the
                // map is still centered below.
                if(RouteEndpointPicker.prompt != null) {
                    longPressActive = false;
                }

                if(MarkListScreen.currentScreen != null) {
                    longPressActive = false;
                }

                if(MarkListScreen.currentScreen != null) {
                    longPressActive = false;
                }

                // Shifts (offset + screen point) left by the zoom shift: an offset x of 100, a tap
                // at x 20 and a shift of 2 give 480.
                Point center = Images.getInstance().getOffset();
                int zoom = Images.getInstance().getZoomShift();
                Point target;
                (target = new Point()).x = center.x + x << zoom;
                target.y = center.y + y << zoom;
                Images.getInstance().centerOn(target);
            }
            break;
        case 9:
            if(wasVisible) {
                UiActionLog.logEvent((byte)6, "locate_me");
                locateMePressed = false;
                if(YandexMapsMidlet.canUseSession()) {
                    AppConfig.checkLocationAvailable();
                }
            }
            break;
        case 10:
            if(wasVisible) {
                UiActionLog.logEvent((byte)6, "place_mark");
                placeMarkPressed = false;
                if(YandexMapsMidlet.canUseSession()) {
                    MarkListScreen.addMark();
                }
            }
            break;
        case 11:
            if(wasVisible) {
                UiActionLog.logEvent((byte)6, "zoomout");
                // Both zoom buttons reload the location and hand the zoom to SyncScheduler as
                // pending action 8 (out) or 9 (in) rather than zooming here.
                AppConfig.reloadLocation();
                zoomOutPressed = false;
                SyncScheduler.setPendingAction(8);
            }
            break;
        case 12:
            if(wasVisible) {
                UiActionLog.logEvent((byte)6, "zoomin");
                AppConfig.reloadLocation();
                zoomInPressed = false;
                SyncScheduler.setPendingAction(9);
            }
            break;
        case 13:
            if(wasVisible) {
                UiActionLog.logEvent((byte)6, "next_element");
                // Mode 2 steps through search houses and mode 1 through route segments; a route
                // that is not navigating restarts instead of stepping.
                if(MapMarkers.mode == 2) {
                    SearchManager search;
                    if((search = SearchManager.getInstance()).hasSeveralHouses()) {
                        search.nextHouse();
                    }
                } else if(MapMarkers.mode == 1 && RouteNavigator.isCreated()) {
                    RouteNavigator navigator;
                    if((navigator = RouteNavigator.getInstance()).isNavigating()) {
                        navigator.nextSegment();
                    } else {
                        navigator.restartNavigation();
                    }
                }

                nextPressed = false;
            }
            break;
        case 14:
            if(wasVisible) {
                UiActionLog.logEvent((byte)6, "prev_element");
                if(MapMarkers.mode == 2) {
                    SearchManager search;
                    if((search = SearchManager.getInstance()).hasMultipleHouses()) {
                        search.prevHouse();
                    }
                } else if(MapMarkers.mode == 1 && RouteNavigator.isCreated()) {
                    RouteNavigator navigator;
                    if((navigator = RouteNavigator.getInstance()).isNavigating()) {
                        navigator.previousSegment();
                    } else {
                        navigator.restartNavigation();
                    }
                }

                prevPressed = false;
            }
            break;
        case 15:
            // Opens a laid-out search results list when results exist and a session may be used.
            if(wasVisible && SearchManager.getInstance().hasResults()) {
                UiActionLog.logEvent((byte)6, "search_results");
                if(YandexMapsMidlet.canUseSession()) {
                    SearchListScreen listScreen;
                    (listScreen = new SearchListScreen()).layoutContent();
                    FormManager.instance.addElement(listScreen);
                }

                searchPressed = false;
            }
            break;
        case 16:
            if(wasVisible) {
                UiActionLog.logEvent((byte)6, "rebuild_route");
                rebuildPressed = false;
                if(YandexMapsMidlet.canUseSession()) {
                    RouteNavigator.checkReroute();
                }
            }
            break;
        default:
            break;
        }

        // Every release repaints, whatever was hit.
        MapCanvas.getInstance().requestRepaint();
    }

    public final void onDrag(int x, int y) {
        // Any drag keeps the buttons shown and restarts their hide timer.
        showButtons();
        suppressRelease = true;
        if(this.pressed) {
            switch(this.state) {
            case 3:
                // Pans only while the pointer is still on open map; over a button or the traffic
                // panel the drag step is dropped and the anchor is kept.
                if(this.hitTest(x, y) == 3) {
                    if(Images.animating) {
                        this.engine.cancelAnimation();
                    }

                    searchRequested = true;
                    Point offset = this.engine.getCenter();
                    int zoom;
                    // Skipped when the zoom shift is -1 and the center is at the origin.
                    if((zoom = this.engine.getZoomShift()) != -1 || offset.x != 0L || offset.y != 0L) {
                        // The screen delta is scaled by the zoom shift: dragging 10 pixels left at
                        // shift 3 raises the center x by 80.
                        int newX = (int)(offset.x + (this.touchPoint.x - x << zoom));
                        int newY = (int)(offset.y + (this.touchPoint.y - y << zoom));
                        this.engine.panTo(newX, newY);
                        if(MapMarkers.isCreated()) {
                            MapMarkers.getInstance().pendingItem = null;
                        }

                        // After a pan: drop the pending marker item, flag a reload, refresh the
                        // renderer and stop subsystems.
                        AppConfig.needsReload = true;
                        this.engine.updateRenderer();
                        Images.shutdownSubsystems();
                        if(RouteNavigator.isCreated()) {
                            RouteNavigator navigator;
                            if((navigator = RouteNavigator.getInstance()).isNavigating()) {
                                navigator.hideNavigation();
                            } else {
                                MapCanvas canvas;
                                (canvas = MapCanvas.getInstance()).removeTask(MapScreen.backCommandId);
                                MapScreen.backCommandId = canvas.scheduleRepeating(MapScreen.getInstance(), 3000);
                            }
                        }
                    }

                    // The current point becomes the new anchor, so each step pans only by its own
                    // movement.
                    this.touchPoint = new Point();
                    this.touchPoint.x = x;
                    this.touchPoint.y = y;
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Buttons are tested only while visible, in a fixed order with inclusive edges, and each
     * bottom-row button counts only when its own condition holds. A point on no button falls
     * through to the traffic panel, then to the map.
     */
    private byte hitTest(int x, int y) {
        boolean onButton;
        if(visible) {
            // The left column x is margin and the right column x is rightX. Rows start at
            // topOffset and one button plus margin lower: with topOffset 32, margin 6 and 44-pixel
            // buttons, that gives 32 and 82.
            int rightX = MapCanvas.width - margin - buttonSize;
            int secondRowY = topOffset + margin + buttonSize;
            int rowY = this.buttonRowY();
            hitButton = -1;
            if(x >= margin && x <= margin + buttonSize && y >= topOffset && y <= topOffset + buttonSize) {
                hitButton = 9;
            } else if(x >= margin && x <= margin + buttonSize && y >= secondRowY && y <= secondRowY + buttonSize) {
                hitButton = 10;
            } else if(x >= rightX && x <= rightX + buttonSize && y >= topOffset && y <= topOffset + buttonSize) {
                hitButton = 11;
            } else if(x >= rightX && x <= rightX + buttonSize && y >= secondRowY && y <= secondRowY + buttonSize) {
                hitButton = 12;
            } else if(SearchManager.getInstance().hasResults() && x >= margin + buttonSize + buttonGap && x <= margin + (buttonSize << 1) + buttonGap && y >= rowY && y <= rowY + buttonSize) {
                hitButton = 15;
            } else if((RouteNavigator.isCreated() && RouteNavigator.getInstance().hasNext() || SearchManager.getInstance().hasSeveralHouses()) && x >= rightX && x <= rightX + buttonSize && y >= rowY && y <= rowY + buttonSize) {
                hitButton = 13;
            } else if((RouteNavigator.isCreated() && RouteNavigator.getInstance().hasPrevious() || SearchManager.getInstance().hasMultipleHouses()) && x >= margin && x <= margin + buttonSize && y >= rowY && y <= rowY + buttonSize) {
                hitButton = 14;
            } else if(RouteNavigator.isCreated() && RouteNavigator.getInstance().isActive() && x >= MapCanvas.width - margin - (buttonSize << 1) - buttonGap && x <= MapCanvas.width - margin - buttonSize - buttonGap && y >= rowY && y <= rowY + buttonSize) {
                hitButton = 16;
            }

            onButton = hitButton != -1;
        } else {
            onButton = false;
        }

        if(onButton) {
            return hitButton;
        }

        boolean onTraffic;
        if(TrafficPanel.hasInstance()) {
            TrafficPanel.getInstance();
            // Bounds are {x, y, width, height}, turned into inclusive left, top, right and bottom
            // edges.
            int[] bounds = TrafficPanel.getBounds();
            int left = bounds[0];
            int top = bounds[1];
            int right = bounds[0] + bounds[2];
            int bottom = bounds[1] + bounds[3];
            onTraffic = x >= left && x <= right && y >= top && y <= bottom;
        } else {
            onTraffic = false;
        }

        if(onTraffic) {
            return 17;
        }

        return 3;
    }

    /**
     * Shows the buttons and replaces the pending hide task with a fresh 5-second one, so they stay
     * up for 5 seconds after the latest touch.
     */
    public final void showButtons() {
        visible = true;
        MapCanvas canvas;
        (canvas = MapCanvas.getInstance()).removeTask(hideTimerId);
        hideTimerId = canvas.scheduleRepeating(this, 5000);
        MapCanvas.getInstance().requestRepaint();
    }

    /**
     * The bottom row sits one margin above the soft-key bar and is also lifted by the engine's
     * getVisibleCount value.
     */
    private int buttonRowY() {
        return MapCanvas.height - SoftKeyController.barHeight - this.engine.getVisibleCount() - buttonSize - margin;
    }

    /**
     * Draws the background first, then the icon centered on it: a 20-pixel-wide icon on a 44-pixel
     * button is inset by 12.
     */
    private static void drawButton(Graphics graphics, int rotation, boolean pressedState, int x, int y, int[] region) {
        graphics.drawImage(pressedState?buttonPressed:buttonNormal, x, y, 0);
        int w = region[2];
        int h = region[3];
        // Any non-zero rotation draws the icon mirrored
        graphics.drawRegion(buttonSheet, region[0], pressedState ? region[1] + h : region[1], w, h, rotation == 0 ? 0 : 2, x + (buttonSize - w >> 1), y + (buttonSize - h >> 1), 0);
    }

    public final void paint(Graphics graphics) {
        int rightX = MapCanvas.width - margin - buttonSize;
        int secondRowY = topOffset + margin + buttonSize;
        // Nothing is drawn while hidden or when any button image failed to load.
        if(visible && buttonNormal != null && buttonPressed != null && buttonSheet != null) {
            drawButton(graphics, 0, zoomOutPressed, rightX, topOffset, zoomOutRegion);
            drawButton(graphics, 0, zoomInPressed, rightX, secondRowY, zoomInRegion);
            drawButton(graphics, 0, locateMePressed, margin, topOffset, locateMeRegion);
            drawButton(graphics, 0, placeMarkPressed, margin, secondRowY, placeMarkRegion);
            int rowY = this.buttonRowY();
            SearchManager search;
            // Next shows for several houses or, in mode 1, for a route with a following segment;
            // previous uses the mirrored arrow on the left.
            if((search = SearchManager.getInstance()).hasSeveralHouses() || RouteNavigator.isCreated() && RouteNavigator.getInstance().hasNext() && MapMarkers.mode == 1) {
                drawButton(graphics, 0, nextPressed, rightX, rowY, elementArrowRegion);
            }

            if(search.hasMultipleHouses() || RouteNavigator.isCreated() && RouteNavigator.getInstance().hasPrevious() && MapMarkers.mode == 1) {
                drawButton(graphics, 180, prevPressed, margin, rowY, elementArrowRegion);
            }

            if(SearchManager.getInstance().hasResults()) {
                drawButton(graphics, 0, searchPressed, margin + buttonSize + buttonGap, rowY, searchRegion);
            }

            if(RouteNavigator.isCreated() && RouteNavigator.getInstance().isActive()) {
                drawButton(graphics, 0, rebuildPressed, MapCanvas.width - margin - (buttonSize << 1) - buttonGap, rowY, rebuildRegion);
            }
        }
    }

    public final void onTimer(int taskId, int param) {
        // Hides the buttons when the hide timer fires
        if(taskId == hideTimerId) {
            // Before the first touch the buttons stay shown, but the timer still repaints; other
            // task ids are ignored.
            if(MapCanvas.firstTouchDone) {
                visible = false;
                zoomOutPressed = false;
                zoomInPressed = false;
                locateMePressed = false;
                placeMarkPressed = false;
                nextPressed = false;
                prevPressed = false;
                searchPressed = false;
                rebuildPressed = false;
            }

            MapCanvas.getInstance().requestRepaint();
        }
    }
}
