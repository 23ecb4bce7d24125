// Stand-in for com.samsung.util.LCDLight, the backlight control of Samsung handsets. Only the
// members the program calls; the emulator has no backlight, so they do nothing.
package com.samsung.util;

public class LCDLight {
    public static void on(int duration) {
    }

    public static void off() {
    }
}
