// Stand-in of the phone's Bluetooth serial port connections for the emulator, which has none:
// MicroEmulator opens "btspp://<address>:<channel>;..." through the class
// org.microemu.cldc.btspp.Connection. It hands the URL on to BlueCove's connector, so the
// connection goes over the Bluetooth stack the run sets up (-Dbluecove.stack=emulator: BlueCove's
// emulated stack, where the stand-in receiver standin.GpsReceiver offers its serial port).
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {
    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}
