// Stand-in for the reader driver's temperature-tag record (a device's library).
package com.handheld.uhfr;

public class Reader {

    /** A temperature tag's EPC and the temperature it reported, in degrees Celsius. */
    public static class TEMPTAGINFO {
        public byte[] EpcId;
        public double Temperature;
    }
}
