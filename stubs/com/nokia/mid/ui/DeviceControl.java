// Stand-in for com.nokia.mid.ui.DeviceControl, the backlight control of Nokia handsets (Nokia UI
// API). Only the member the program calls; it keeps the level asked for, as the screen light would.
package com.nokia.mid.ui;

public class DeviceControl {
    /** The light state, for whoever looks at the stand-in. */
    public static int level;

    public static void setLights(int num, int level) {
        // Light 0 is the display backlight, level 0..100.
        if (num == 0) {
            DeviceControl.level = level < 0 ? 0 : (level > 100 ? 100 : level);
        }
    }
}
