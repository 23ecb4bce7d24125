package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Assert;
import org.microemu.MIDletBridge;

import standin.StandIn;

/**
 * Runs the program as the phone does, inside the test's JVM: the emulator without a window
 * (MicroEmulator's Headless, on the system class loader so that the tests see the program's
 * classes) and the stand-in server at the address phone.run.bind, where a hosts file points the
 * program's server names. The program starts once per JVM; the tests then drive it through its canvas,
 * with the helpers here.
 */
final class PhoneRun {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
    static StandIn server;
    static File dir;

    /**
     * server is the started flag; with synchronized, a later caller returns once the first start
     * has finished.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // MapCanvas must be loaded from a class folder, since startClass lists it as a directory
        // and listFiles gives null for a jar.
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
        // jdk.net.hosts.file must be set for this JVM; unset, getProperty gives null and
        // FileWriter throws NullPointerException.
        FileWriter hostsFile = new FileWriter(System.getProperty("jdk.net.hosts.file"));
        hostsFile.write(hosts.toString());
        hostsFile.close();
        // The server starts before the emulator because launch waits for the program's startup
        // answer.
        server = new StandIn(new File(dir, "server")).start(bind, 80, 7777);
        // This is set before the emulator starts, since AWT reads it once, when first used.
        System.setProperty("java.awt.headless", "true");
        // The emulator's files, including the file system cacheFolder reads, go under dir/phone.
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
        // MIDlet-1 is name, icon, class, with the icon left empty.
        out.write(("MIDlet-1: Maps,," + midlet + "\nMIDlet-Name: Maps\nMIDlet-Vendor: unnamed\n"
                + "MIDlet-Version: 3.00\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n").getBytes());
        out.close();
        // Record stores are kept in memory, so nothing stored outlives the JVM.
        launch("memory", jad.getPath(), midlet, 30000);
    }

    /**
     * Boots the emulator with the MIDlet (record stores kept in "memory" or in "file"s) and waits
     * up to ms for the map screen after the startup answer.
     */
    static void launch(String rms, String jad, String midlet, long ms) throws Exception {
        // --usesystemclassloader loads the program from the test's class path, so its statics are
        // the ones the tests read.
        final String[] args = {"--usesystemclassloader", "--rms", rms, "--device", "phone/device.xml", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", jad, midlet};
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
        // Daemon, so the emulator thread does not keep the JVM alive after the tests.
        emulator.setDaemon(true);
        emulator.start();
        // Until uuid is set the condition may throw, and waitFor counts a RuntimeException as not
        // yet.
        waitFor("the map screen after the startup answer", ms,
                () -> MapScreen.getInstance() != null && StartupConfig.uuid.length() > 0);
    }

    /** The start class: the one class outside the program's package and the stand-ins' packages. */
    private static String startClass(File folder, String pkg) {
        for (File f : folder.listFiles()) {
            String name = pkg + f.getName();
            // The exclusions apply at the top level only, as name carries the package prefix below
            // it: "unnamed" matches, "a.unnamed" does not.
            if (f.isDirectory() && !name.matches("unnamed|standin|javax|com|org")) {
                String found = startClass(f, name + ".");
                if (found != null) {
                    return found;
                }
            } else if (name.endsWith(".class") && name.indexOf('$') < 0 && pkg.length() > 0) {
                // This drops ".class", six characters, so "a.B.class" gives "a.B".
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
            // The condition is tried before the deadline test, so it gets at least one try even
            // with ms 0, plus one just after the deadline. Checked exceptions and errors end the
            // wait at once.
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
        // These are fixed pauses, not a wait on the program's state, and the key events run on the
        // calling thread, not the emulator's.
        Thread.sleep(60);
        canvas.keyReleased(code);
        Thread.sleep(120);
    }

    static void keys(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code, so '7' is 55, the MIDP code of the 7 key.
            key(digits.charAt(i));
        }
    }

    /** The map's tile buffer blanked white, then drawn on by draw under the tile loader's lock: its pixels. */
    static int[] drawnTile(Runnable draw) {
        // The loader's lock keeps it from drawing into the shared buffer meanwhile; with no
        // loader, a new Object locks nothing out.
        synchronized (TileLoader.getInstance() != null ? TileLoader.getInstance() : new Object()) {
            ImageBuffer tile = Images.getInstance().listener;
            tile.ensureBuffer();
            // Opaque white in ARGB, so whatever draw leaves shows as another value.
            java.util.Arrays.fill(tile.buffer.getPixels(), 0xFFFFFFFF);
            tile.buffer.reset();
            draw.run();
            // A copy is returned, so later drawing leaves the result as it was taken.
            return tile.buffer.getPixels().clone();
        }
    }

    /** The screen on top of the form stack (FormManager's focused one). */
    static Component top() {
        return FormManager.instance.focused;
    }

    // ---- driving the program through its screens

    /** The program started and its map on top, the start's dialogs closed. */
    static void toMap() throws Exception {
        start();
        closeDialogs();
    }

    /**
     * Answers the GPS's question of the run ("later"; it comes once the receiver is found, some
     * seconds after the start) and closes what else is over the map.
     */
    static void closeDialogs() throws Exception {
        await("the GPS", () -> GpsTracker.autoTrafficCheckCount > 0 || GpsTracker.trafficMode);
        // A fixed pause, so dialogs coming right after the GPS one are up before home closes them.
        Thread.sleep(1500);
        home();
    }

    /** All text a component shows (titles, labels, rows, fields, what a screen holds), markup taken out, white space as single spaces. */
    static String text(Component c) {
        StringBuffer b = new StringBuffer();
        if (c instanceof Screen && ((Screen) c).titleItem != null) {
            b.append(((Screen) c).titleItem.text).append('\n');
        }
        if (c instanceof TextItem) {
            b.append(((TextItem) c).getText()).append('\n');
        } else if (c instanceof Label) {
            b.append(((Label) c).text).append('\n');
        } else if (c instanceof MenuItem2) {
            b.append(((MenuItem2) c).label.getText()).append('\n');
        } else if (c instanceof InputField) {
            b.append(((InputField) c).getText()).append('\n');
        }
        if (c instanceof Screen && ((Screen) c).content != null) {
            b.append(text(((Screen) c).content));
        } else if (c instanceof ContainerNode && ((ContainerNode) c).children != null) {
            Vector children = ((ContainerNode) c).children;
            for (int i = 0; i < children.size(); i++) {
                b.append(text((Component) children.elementAt(i)));
            }
        }
        // Tags are removed, then runs of white space, newlines included, become one space:
        // "A\n<b>B</b>\n" gives "A B ". The trailing space is why listed trims.
        return b.toString().replaceAll("<[^>]*>", "").replaceAll("\\s+", " ");
    }

    /** The screens shown, bottom first. */
    static Vector screens() throws Exception {
        return (Vector) field(FormManager.instance, "elements");
    }

    /** Whether some screen shown holds the text. */
    static boolean shown(String fragment) throws Exception {
        Vector v = screens();
        for (int i = 0; i < v.size(); i++) {
            if (text((Component) v.elementAt(i)).indexOf(fragment) >= 0) {
                return true;
            }
        }
        return false;
    }

    static void await(String what, Condition condition) throws Exception {
        await(what, 30000, condition);
    }

    /**
     * Waits for the condition; the start's GPS question ("later") and the network's retry question
     * are answered meanwhile. On a timeout it tells what is on top.
     */
    static void await(String what, long ms, final Condition condition) throws Exception {
        try {
            waitFor(what, ms, () -> {
                // The questions are answered inside the polled condition, so any await clears them
                // as they come.
                String top = text(top());
                if (top.indexOf("GPS-приемник обнаружен") >= 0) {
                    key(SOFT_RIGHT);
                } else if (top.indexOf("Повторить попытку") >= 0) {
                    key(SOFT_LEFT);
                }
                return condition.holds();
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", on top: " + text(top()) + " / " + screens());
        }
    }

    /** Waits for a screen on top that holds the text, then presses the key. */
    static void answer(final String fragment, int code) throws Exception {
        await("a screen with \"" + fragment + "\"", () -> text(top()).indexOf(fragment) >= 0);
        key(code);
        Thread.sleep(300);
    }

    /**
     * Closes what is over the map: a menu is taken off; OK where it is the only choice and "retry" at
     * the offline question are pressed, else the later/no/cancel choice.
     */
    static void home() throws Exception {
        // At most 20 steps; the assertion below fails if the map is still not on top.
        for (int n = 0; n < 20 && !(top() instanceof MapScreen); n++) {
            Screen s = (Screen) top();
            if (s instanceof Menu) {
                // A menu is taken off the stack directly, not by a key.
                FormManager.instance.removeElement(s);
            } else if (s.getClass() == Screen.class && s.leftCommand != null
                    && (s.rightCommand == null || "Повторить".equals(s.leftCommand.label)) || text(s).indexOf("Повторить") >= 0) {
                // && binds before ||, so any screen whose text holds "Повторить" gets the left
                // key. Otherwise the left key goes only to a plain Screen (not a subclass) that
                // has a left command and either no right command or a left one labelled
                // "Повторить".
                key(SOFT_LEFT);
            } else {
                key(SOFT_RIGHT);
            }
            Thread.sleep(300);
        }
        Assert.assertTrue("the map on top, not " + text(top()), top() instanceof MapScreen);
    }

    /** From the map: opens the main menu and picks the rows named, through the submenus. */
    static void menu(String... path) throws Exception {
        home();
        // Up to five presses, with the pause growing 0, 200, 400, 600, 800 ms; if no menu comes,
        // pick's wait times out.
        for (int n = 0; n < 5 && !(top() instanceof Menu); n++) {
            key(SOFT_LEFT);
            Thread.sleep(200 * n);
        }
        for (String label : path) {
            pick(label);
        }
        Thread.sleep(300);
    }

    /** Picks the row of the menu on top that shows the label, with the left soft key. */
    static void pick(final String label) throws Exception {
        // The first row whose text contains the label wins, so a label that is part of an earlier
        // row picks that row.
        await("the menu row " + label, () -> row(label) >= 0);
        ((Menu) top()).itemList.selectIndex(row(label));
        key(SOFT_LEFT);
    }

    /** The row of the menu on top that shows the label, or -1. */
    static int row(String label) {
        if (!(top() instanceof Menu)) {
            return -1;
        }
        ListView list = ((Menu) top()).itemList;
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i) instanceof MenuItem2 && text(list.getItem(i)).indexOf(label) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the list on top that shows the name (plain or bold), or -1. */
    static int listed(String name) {
        ListView list = (ListView) ((Screen) top()).content;
        for (int i = 0; i < list.getItemCount(); i++) {
            // The match is exact after trim, since text ends in a space. Content that is not a
            // list makes the cast throw, which await counts as not yet.
            if (text(list.getItem(i)).trim().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Types the text into the text dialog on top (its title given) and confirms it. */
    static void enter(String title, String value) throws Exception {
        await("the dialog " + title, () -> text(top()).startsWith(title));
        ListView list = (ListView) ((Screen) top()).content;
        ((InputField) list.getItem(list.getItemCount() - 1)).setText(value);
        key(SOFT_LEFT);
    }

    /** Holds a key down for a while (an arrow moves the map meanwhile). */
    static void hold(int code, int ms) throws Exception {
        MapCanvas.getInstance().keyPressed(code);
        Thread.sleep(ms);
        MapCanvas.getInstance().keyReleased(code);
        Thread.sleep(300);
    }

    /** Fills the sign-in dialog that is on top and sends it. */
    static void signIn(String login, String password) throws Exception {
        await("the sign-in dialog", 10000, () -> top() instanceof LoginScreen);
        Screen s = (Screen) top();
        ((InputField) field(s, "loginField")).setText(login);
        ((InputField) field(s, "passwordField")).setText(password);
        ((ListView) s.content).selectIndex(((ListView) s.content).getItemCount() - 1);
        // The last row is selected above, then the left soft key sends the form.
        key(SOFT_LEFT);
    }

    /** Signed in (as demo) unless already. */
    static void loggedIn() throws Exception {
        // The program runs once per JVM, so a token from an earlier test is kept.
        if (!AuthManager.hasToken()) {
            menu("Настройки", "Авторизация...");
            signIn("demo", "pass123");
            await("the token", 20000, AuthManager::hasToken);
        }
    }

    // ---- the program's inside

    /** A static member of the start class (found through the emulator, not by name). */
    static Object program(String name) throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Assert.assertNotNull(midlet);
        // getField sees public fields only, and get(null) needs a static one.
        return midlet.getClass().getField(name).get(null);
    }

    /** The folder of the current map version in the phone's file system. */
    static File cacheFolder() {
        // The first seven characters of MapCache.cache are dropped, and the rest is taken as a
        // path under the file system root in dir/phone.
        return new File(System.getProperty("user.home"), ".microemulator/filesystem" + MapCache.cache.substring(7));
    }

    /** A field of the object, declared by its class or a superclass. */
    static Object field(Object owner, String name) throws Exception {
        Class c = owner.getClass();
        // An unknown name ends in a NullPointerException once c passes Object.
        while (!hasField(c, name)) {
            c = c.getSuperclass();
        }
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static boolean hasField(Class c, String name) {
        try {
            c.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Only the object's own class is searched, not superclasses as in field.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls a method of the object's class, by its name and number of arguments. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            // Methods match by name and argument count only, and only the class's own methods are
            // searched, not inherited ones. With overloads of equal count, the first in
            // getDeclaredMethods order wins, and that order is unspecified.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // Modifier.STATIC is bit 8, so a static method is invoked with no target. For
                // example, private static is 10, and 10 % 16 = 10 ≥ 8.
                return m.invoke(m.getModifiers() % 16 >= 8 ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A server answer: the XML header and the text, in UTF-8. */
    static byte[] xml(String s) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + s).getBytes(StandardCharsets.UTF_8);
    }
}
