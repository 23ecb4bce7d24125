package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in of a Bluetooth GPS receiver, on BlueCove's emulated Bluetooth stack (bluecove-emu,
 * -Dbluecove.stack=emulator). It holds the emulated radio of the run: the RMI service at
 * bind:port that BlueCove's emulator reaches (the phone's JVM gets bluecove.emu.rmiRegistryHost
 * and bluecove.emu.rmiRegistryPort). On it, it is a discoverable device with a friendly name that
 * offers one serial port service (btspp, UUID 0x1101); every client that connects gets one NMEA
 * RMC sentence a second of the position it is given (latitude, longitude in degrees, and
 * optionally speed in knots and course in degrees), time and date of the moment in UTC. Given a
 * speed, it is a receiver in a moving car: each sentence's position is the last one's, advanced
 * by that speed along that course over the time since.
 *
 * <pre>java -cp &lt;classes, bluecove, bluecove-emu&gt; standin.GpsReceiver [--bind 127.0.0.1] [--port 8090]
 *     [--position 55.7650,37.6400[,knots,course]] [--name "GPS receiver"] [--address 00A096000001]</pre>
 */
public final class GpsReceiver implements Runnable {
    /** The serial port service class, in the long form a btspp server URL takes. */
    static final String SERIAL_PORT = "0000110100001000800000805F9B34FB";

    private final StreamConnection connection;
    private final double[] position;
    /** The time of the last sentence sent (0: none yet). */
    private static long last;

    GpsReceiver(StreamConnection connection, double[] position) {
        this.connection = connection;
        this.position = position;
    }

    /** Streams the sentences until the client goes. */
    public void run() {
        try {
            OutputStream out = connection.openOutputStream();
            while (true) {
                long now = System.currentTimeMillis();
                // Only RMC sentences are sent. A real receiver usually also sends others, such as
                // GGA, GSA and GSV.
                out.write(rmc(advance(position, now), now).getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception gone) {
            System.out.println("client gone: " + gone);
        } finally {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Moves a position with a speed on along its course over the time since the last sentence; returns it. */
    static synchronized double[] advance(double[] position, long time) {
        if (position.length > 3 && last != 0) {
            double metres = position[2] * 1852 / 3600 * (time - last) / 1000;
            position[0] += metres * Math.cos(Math.toRadians(position[3])) / 111320;
            position[1] += metres * Math.sin(Math.toRadians(position[3])) / (111320 * Math.cos(Math.toRadians(position[0])));
        }
        last = time;
        return position;
    }

    /** One RMC sentence: {lat, lon[, knots, course]} at the given time, with its checksum and CRLF. */
    static String rmc(double[] position, long time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(time);
        StringBuilder s = new StringBuilder("GPRMC,");
        s.append(String.format(Locale.US, "%02d%02d%02d.00,A,", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)));
        s.append(angle(position[0], 2)).append(position[0] < 0 ? ",S," : ",N,");
        s.append(angle(position[1], 3)).append(position[1] < 0 ? ",W," : ",E,");
        if (position.length > 3) {
            s.append(String.format(Locale.US, "%.1f,%.1f,", position[2], position[3]));
        } else {
            s.append(",,");
        }
        s.append(String.format(Locale.US, "%02d%02d%02d,,,A", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.YEAR) % 100));
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            sum ^= s.charAt(i);
        }
        return "$" + s + String.format("*%02X\r\n", sum);
    }

    /** Degrees as NMEA writes them: whole degrees (2 or 3 digits) and minutes mm.mmmm. */
    static String angle(double degrees, int digits) {
        double a = Math.abs(degrees);
        int whole = (int) a;
        long minutes = Math.round((a - whole) * 60 * 10000);
        if (minutes == 600000) {
            whole++;
            minutes = 0;
        }
        return String.format(Locale.US, "%0" + digits + "d%02d.%04d", whole, minutes / 10000, minutes % 10000);
    }

    static double[] parsePosition(String text) {
        String[] parts = text.split(",");
        double[] p = new double[parts.length >= 4 ? 4 : 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = Double.parseDouble(parts[i].trim());
        }
        return p;
    }

    /**
     * The emulated radio: BlueCove's RMI service under the name its emulator looks up, in a
     * registry that listens on bind:port only (so that runs on other addresses keep their own).
     */
    static void startRadio(String bind, int port) throws Exception {
        final InetAddress address = InetAddress.getByName(bind);
        System.setProperty("java.rmi.server.hostname", bind);
        RMIServerSocketFactory sockets = p -> new ServerSocket(p, 50, address);
        Registry registry = LocateRegistry.createRegistry(port, null, sockets);
        Constructor<?> service = Class.forName("com.intel.bluetooth.rmi.RemoteServiceImpl").getDeclaredConstructor();
        service.setAccessible(true);
        registry.rebind("BlueCoveRMIService", UnicastRemoteObject.exportObject((Remote) service.newInstance(), 0, null, sockets));
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1";
        int port = 8090;
        double[] position = parsePosition("55.7650,37.6400");
        String name = "GPS receiver";
        String address = "00A096000001";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--bind")) {
                bind = args[i + 1];
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--position")) {
                position = parsePosition(args[i + 1]);
            } else if (args[i].equals("--name")) {
                name = args[i + 1];
            } else if (args[i].equals("--address")) {
                address = args[i + 1];
            }
        }
        // the radio's settings: this device's name, and an inquiry of 4 s
        File config = File.createTempFile("bluecove-emulator", ".properties");
        config.deleteOnExit();
        FileWriter w = new FileWriter(config);
        w.write(address + ".deviceName=" + name + "\ndeviceInquiryDuration=4\ndeviceInquiryRandomDelay=false\n");
        w.close();
        System.setProperty("bluecove.emulator.properties", config.getPath());
        startRadio(bind, port);
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", bind);
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        System.setProperty("bluecove.deviceAddress", address);
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector.open(
                "btspp://localhost:" + SERIAL_PORT + ";name=NMEA;authenticate=false;encrypt=false");
        System.out.println("GPS receiver " + local.getBluetoothAddress() + " (" + local.getFriendlyName() + ") ready on "
                + bind + ":" + port + ": " + rmc(position, System.currentTimeMillis()).trim());
        while (true) {
            StreamConnection client = service.acceptAndOpen();
            System.out.println("client connected");
            Thread t = new Thread(new GpsReceiver(client, position), "nmea");
            t.setDaemon(true);
            t.start();
        }
    }
}
