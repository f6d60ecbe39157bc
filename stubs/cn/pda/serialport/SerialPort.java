// Stand-in for the handheld's serial port and its 5 V power switch (a device): there is no port
// here, so opening one fails, and switching the power off does nothing.
package cn.pda.serialport;

import java.io.IOException;

public class SerialPort {

    public SerialPort() {
    }

    public SerialPort(int port, int baudrate, int flags) throws IOException {
        throw new IOException("no serial port " + port + " on this machine");
    }

    public void power_5Voff() {
    }
}
