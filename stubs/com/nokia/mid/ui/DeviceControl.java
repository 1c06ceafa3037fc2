package com.nokia.mid.ui;

/**
 * Stand-in for the handset's device control API (backlight and vibration), which no registry
 * serves. The emulated phone has neither, so both calls do nothing.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
