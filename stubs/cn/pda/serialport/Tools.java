// Replacement for the serial-port library's hex helper: turns a hex string into its bytes.
package cn.pda.serialport;

public class Tools {

    public static byte[] HexString2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
