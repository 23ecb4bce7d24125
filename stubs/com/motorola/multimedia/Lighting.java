// Stand-in for com.motorola.multimedia.Lighting, the backlight control of Motorola handsets. Only
// the members the program calls; the emulator has no backlight, so they do nothing.
package com.motorola.multimedia;

public class Lighting {
    public static void backlightOn() {
    }

    public static void backlightOff() {
    }
}
