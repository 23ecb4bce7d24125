// Stand-in for com.nokia.mid.ui.DeviceControl, the backlight control of Nokia handsets (Nokia UI
// API). Only the member the program calls; the emulator has no backlight, so it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
