// Stand-in for the reader driver's LED-tag record (a device's library); nothing reads it yet.
package com.uhf.api.cls;

public class R2000_calibration {

    public static class TagLED_DATA {
    }
}
