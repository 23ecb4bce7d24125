// Stand-in for com.siemens.mp.game.Light, the backlight control of Siemens handsets. Only the
// members the program calls; the emulator has no backlight, so they do nothing.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
