package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.StandIn;

/**
 * Runs the program as the phone does, inside the test's JVM: the emulator without a window
 * (MicroEmulator's Headless, on the system class loader so that the tests see the program's
 * classes) and the stand-in server at the address phone.run.bind, where a hosts file points the
 * program's server names. The program starts once per JVM; the tests then drive it through its canvas.
 */
final class PhoneRun {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
    static StandIn server;
    static File dir;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File classes = new File(MapCanvas.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        dir = new File(classes.getParentFile(), "phone-run");
        dir.mkdirs();
        // the program's server names, pointed at the stand-in (the JVM reads this file at each lookup)
        String bind = System.getProperty("phone.run.bind", "127.0.0.9");
        StringBuffer hosts = new StringBuffer();
        BufferedReader names = new BufferedReader(new FileReader("stubs/hosts"));
        for (String line; (line = names.readLine()) != null; ) {
            if (line.startsWith("127.0.0.1 ")) {
                hosts.append(bind).append(line.substring(9)).append('\n');
            }
        }
        names.close();
        FileWriter hostsFile = new FileWriter(System.getProperty("jdk.net.hosts.file"));
        hostsFile.write(hosts.toString());
        hostsFile.close();
        server = new StandIn(new File(dir, "server")).start(bind, 80, 7777);
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", new File(dir, "phone").getAbsolutePath());
        System.setProperty("com.nokia.mid.countrycode", "250");
        System.setProperty("com.nokia.mid.networkid", "01");
        System.setProperty("com.nokia.mid.lac", "7713");
        System.setProperty("com.nokia.mid.cellid", "9522");
        System.setProperty("location.latitude", "55.7539");
        System.setProperty("location.longitude", "37.6208");
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("pim.contacts.file", new File("stubs/contacts.txt").getAbsolutePath());
        System.setProperty("sms.outbox.file", new File(dir, "sms-outbox.txt").getAbsolutePath());
        String midlet = startClass(classes, "");
        File jad = new File(dir, "app.jad");
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: Maps,," + midlet + "\nMIDlet-Name: Maps\nMIDlet-Vendor: unnamed\n"
                + "MIDlet-Version: 3.00\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n").getBytes());
        out.close();
        final String[] args = {"--usesystemclassloader", "--rms", "memory", "--device", "phone/device.xml", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", jad.getPath(), midlet};
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the map screen after the startup answer", 30000,
                () -> MapScreen.getInstance() != null && StartupConfig.uuid.length() > 0);
    }

    /** The start class: the one class outside the program's package and the stand-ins' packages. */
    private static String startClass(File folder, String pkg) {
        for (File f : folder.listFiles()) {
            String name = pkg + f.getName();
            if (f.isDirectory() && !name.matches("unnamed|standin|javax|com|org")) {
                String found = startClass(f, name + ".");
                if (found != null) {
                    return found;
                }
            } else if (name.endsWith(".class") && name.indexOf('$') < 0 && pkg.length() > 0) {
                return name.substring(0, name.length() - 6);
            }
        }
        return null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException ignored) {
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key as the phone does (key codes of a Nokia: soft keys -6/-7). */
    static void key(int code) throws InterruptedException {
        MapCanvas canvas = MapCanvas.getInstance();
        canvas.keyPressed(code);
        Thread.sleep(60);
        canvas.keyReleased(code);
        Thread.sleep(120);
    }

    static void keys(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** The screen on top of the form stack (FormManager's focused one). */
    static Component top() {
        return FormManager.instance.focused;
    }

    static void stopServer() throws IOException {
        server.stop();
    }
}
