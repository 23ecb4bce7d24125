/*
 * Drives the running program the way a user would, through PhoneRun's static helpers (toMap, key,
 * hold, menu, answer, waitFor), and checks the program's static state and screen text after each
 * step. Tile checks decode the stored bytes of the tile under the view's centre and read one
 * pixel. Reflection reads private fields such as the scale bar's text. The exit test starts the
 * nested Restart class twice in child JVMs that share one home folder, so the second run reads
 * what the first saved. The child runs report through "RESULT" lines on standard output, which the
 * parent collects and parses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneRun.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the map and the main menu as the user runs them: tiles from the server at start,
 * moving and zooming with the keys, the layers and the scale bar, the main menu and its
 * submenus, offline mode, saving and clearing the map cache, help, statistics, about and the
 * update dialogs, and exit with the settings read back by the next start (a second program run
 * in a JVM of its own, since exit ends the program).
 */
public class MapStartTest {
    // ---- the jobs ----

    @Test
    public void startShowsTheMapWithTilesOfItsLayerFromTheServer() throws Exception {
        toMap();
        // Tiles arrive only after the startup answer turns the grid download on, so asserting this
        // first tells a failed startup apart from a slow tile.
        assertTrue("the startup answer turned the download on", Images.gridEnabled);
        // Layer 1 is forced so that centrePixel(1) looks up the map layer's tile, whatever layer
        // was active before.
        Images.getInstance().setMode(1);
        // Tiles can take seconds to arrive, so the pixel is polled; centrePixel gives -1 until
        // real tile bytes are stored, and -1 never equals the expected colour.
        waitFor("the map tile under the centre", 15000, () -> centrePixel(1) == 0xf4f0e6);
    }

    @Test
    public void keysMoveAndZoomTheMapTheMenuSwitchesLayersAndTheScaleFollows() throws Exception {
        toMap();
        final Images map = Images.getInstance();
        // Offsets are taken before the keys are held so that the comparisons show direction:
        // offsetX grows eastward and offsetY grows southward.
        long x = map.offsetX, y = map.offsetY;
        hold(RIGHT, 500);
        hold(DOWN, 500);
        assertTrue("right moves the view east", map.offsetX > x);
        assertTrue("down moves the view south", map.offsetY > y);
        final int zoom = map.getZoom();
        // The scale text is read by reflection (see scale) and compared after the zoom, which
        // shows that it is recalculated.
        String scale = scale();
        // Key 1 zooms in by one step; key 3 at the end zooms out again, so the test leaves the
        // zoom where it found it.
        key('1');
        // The zoom change is polled rather than asserted at once, with a 3 s limit.
        waitFor("zoom in by key", 3000, () -> map.getZoom() == zoom + 1);
        assertNotEquals("the scale bar follows the zoom", scale, scale());
        // the map's own menu (fire) zooms out again
        key(FIRE);
        pick("Уменьшить");
        waitFor("zoom out from the map menu", 3000, () -> map.getZoom() == zoom);
        // Back at the first zoom, the scale text must equal the one read before.
        assertEquals(scale, scale());
        menu("Вид", "Спутник");
        assertEquals(2, map.getMode());
        waitFor("a satellite tile", 15000, () -> {
            int p = centrePixel(2);
            // Satellite tiles have no fixed colour, so any pixel whose green channel exceeds both
            // red and blue by more than 16 is accepted, and -1 fails the first test. For example,
            // 0x305020 has green 80, red 48 and blue 32, and 80 > 64 and 80 > 48 both hold.
            return p >= 0 && (p >> 8 & 255) > (p >> 16 & 255) + 16 && (p >> 8 & 255) > (p & 255) + 16;
        });
        menu("Вид", "Народная карта");
        // Layer 3 is recognised by the exact colour of its tile at the sampled point.
        waitFor("a public map tile", 15000, () -> centrePixel(3) == 0xe4eef6);
        menu("Вид", "Карта");
        assertEquals(1, map.getMode());
        // This zooms in from the main menu instead of by key; key('3') on the next step returns to
        // the starting zoom.
        menu("Вид", "Увеличить");
        waitFor("zoom in from the main menu", 3000, () -> map.getZoom() == zoom + 1);
        key('3');
    }

    @Test
    public void mainMenuOpensWithItsRows() throws Exception {
        toMap();
        // The left soft key opens the main menu; row gives a negative index for a label that is
        // absent, so each assertion names the missing row.
        key(SOFT_LEFT);
        waitFor("the main menu", 3000, () -> top() instanceof MainMenu);
        for (String label : new String[] {"Найти меня", "Маршрут", "Мои карты", "Вид", "Настройки", "Справка", "Выход"}) {
            assertTrue(label, row(label) >= 0);
        }
    }

    @Test
    public void offlineModeSaveMapClearCacheAndClearMap() throws Exception {
        toMap();
        // Offline mode sets the program's "started" field to true and relabels the right soft key
        // "Онлайн"; pressing that key returns to online, with the "Поиск" label.
        menu("Настройки", "Оффлайн режим");
        assertEquals(true, program("started"));
        assertEquals("Онлайн", rightKey());
        key(SOFT_RIGHT);
        waitFor("online again", 3000, () -> Boolean.FALSE.equals(program("started")));
        assertEquals("Поиск", rightKey());

        // The save-map item toggles. The first pick turns saving off in both AppConfig and
        // MapCache and stores mode 3; the second pick turns it back on with mode 0, so the test
        // ends with saving enabled.
        menu("Настройки", "Сохранять карту");
        assertFalse(AppConfig.offlineEnabled);
        assertFalse(MapCache.enabled);
        assertEquals(3, AppConfig.storedMode);
        menu("Настройки", "Сохранять карту");
        assertTrue(AppConfig.offlineEnabled);
        assertTrue(MapCache.enabled);
        assertEquals(0, AppConfig.storedMode);

        // a file of the cache's own layout goes with "clear the cache"
        File tile = new File(cacheFolder(), "1_3/5_2");
        // The empty file only has to exist under the cache folder; clearing the cache must remove
        // it.
        tile.getParentFile().mkdirs();
        new FileOutputStream(tile).close();
        menu("Настройки", "Очистить кэш");
        // Deletion needs two confirmations, and both are accepted with the left soft key.
        answer("Удалить все файлы", SOFT_LEFT);
        answer("Действительно удалить", SOFT_LEFT);
        // this dialog shows only when the deletion ended in the ready state; the state read later
        // can already hold a failed write of a tile the map saves again meanwhile
        answer("Процесс закончен", SOFT_LEFT);
        assertFalse("the cached file is deleted", tile.exists());

        // Creating the point manager gives "clear the map" something to drop; afterwards the
        // manager must no longer be instantiated and no marker may be selected.
        PoiManager.getInstance();
        menu("Очистить карту");
        assertFalse("the points are cleared from the map", PoiManager.isInstantiated());
        assertEquals(null, MapControl.instance.selected);
    }

    @Test
    public void helpStatisticsAboutAndTheUpdateDialogs() throws Exception {
        toMap();
        menu("Справка", "Помощь");
        assertTrue(text(top()), text(top()).contains("Клавиши на карте"));
        key(SOFT_RIGHT);
        menu("Справка", "Статистика");
        // The pattern requires a numeric sent-data count and a cache location under /c/mapcache/;
        // the screen text doubles as the failure message.
        assertTrue(text(top()), text(top()).matches(".*Отправлено данных: \\d+.*Местоположение: /c/mapcache/.*"));
        key(SOFT_RIGHT);
        menu("Справка", "О программе");
        assertTrue(text(top()), top() instanceof AboutScreen && text(top()).contains("full"));
        key(SOFT_RIGHT);
        // The test waits until the map screen is on top again, so the later menu calls start from
        // the map.
        waitFor("the map", 3000, () -> top() == MapScreen.getInstance());

        // the server offers a newer program and newer maps (a map change needs a known version > 1)
        AppConfig.offlineEnabled = true;
        MapCache.enableSave();
        try {
            // These properties steer the server's startup answer: application version 310 and a
            // map version one past the current one. The finally block clears them so later answers
            // are the usual ones.
            System.setProperty("standin.app_version", "310");
            // At most two startup requests are sent, and the loop ends once needsRefresh is set.
            // Each request offers the current map version plus one, so a second round covers an
            // answer that only established a known version.
            for (int i = 0; i < 2 && !StartupConfig.needsRefresh; i++) {
                final int maps = StartupConfig.currentMapVersion + 1;
                System.setProperty("standin.map_version", "" + maps);
                // The request repeats the program's own startup URL and is queued on its network
                // worker with StartupConfig as the receiver, so the program parses the answer
                // itself.
                HttpLoader startup = new HttpLoader(ServerUrls.serverUrl + "/startup?app_version=" + StartupConfig.appVersionCode
                        + "&uuid=" + StartupConfig.uuid + "&utf", StartupConfig.getInstance(), (byte) 0);
                ((NetworkWorker) program("mainController")).enqueue(startup);
                // The answer counts as parsed when curMapVersion equals the version just offered.
                waitFor("the startup answer", 10000, () -> StartupConfig.curMapVersion == maps);
                // Dialogs raised by the answer are dismissed so that the next round or menu step
                // starts clean.
                closeDialogs();
            }
        } finally {
            System.clearProperty("standin.app_version");
            System.clearProperty("standin.map_version");
        }
        assertTrue(StartupConfig.mustUpdate);
        menu("Справка", "Обновить приложение");
        // The right soft key postpones the update, and that must clear updateDialogEnabled so no
        // question is asked at the next start.
        answer("Выпущена новая версия приложения", SOFT_RIGHT);
        assertFalse("later: not asked again at start", StartupConfig.updateDialogEnabled);
        menu("Справка", "Обновить карту");
        // The map-update dialog names the map version the answer delivered.
        answer("Версия карт " + StartupConfig.curMapVersion, SOFT_RIGHT);
    }

    @Test
    public void exitAsksAndEndsTheProgramAndTheNextStartReadsTheSettingsBack() throws Exception {
        // The program runs in this JVM first because run passes the class of the current MIDlet to
        // the child JVMs.
        start();
        File home = new File(dir, "restart");
        // The shared home folder is emptied so that the first run begins with no stored settings.
        delete(home);
        String first = run("first", home);
        assertTrue(first, first.contains("RESULT kept after no"));
        assertTrue(first, first.contains("RESULT ended"));
        // This extracts the token after "RESULT set ", such as "mode=2,zoom=…,save=…"; the (?s)
        // flag lets .* span the lines around it.
        String set = first.replaceAll("(?s).*RESULT set (\\S+).*", "$1");
        assertTrue(first, set.startsWith("mode=2,"));
        String second = run("second", home);
        // The second run, using the same home folder, must report exactly the mode, zoom and save
        // flag the first run had at exit.
        assertTrue(second, second.contains("RESULT read " + set));
    }

    /** The second program run: changes the settings and exits by the menu, or reads them back. */
    public static final class Restart {
        /**
         * Any failure is printed to standard output with every thread's stack, because the parent
         * reads only that stream. halt(0) after the flush ends the JVM at once, even while program
         * threads are still running.
         */
        public static void main(String[] a) throws Exception {
            try {
                run(a);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.out.println(e.getKey() + " " + java.util.Arrays.toString(e.getValue()));
                }
            } finally {
                System.out.flush();
                Runtime.getRuntime().halt(0);
            }
        }

        private static void run(String[] a) throws Exception {
            // a[1] is the home folder shared by both runs, and the position is fixed through the
            // location properties before launch.
            System.setProperty("user.home", a[1]);
            System.setProperty("location.latitude", "55.7539");
            System.setProperty("location.longitude", "37.6208");
            // a[2] is the jad path and a[3] the MIDlet class name, both passed by the parent's
            // run.
            launch("file", a[2], a[3], 60000);
            closeDialogs();
            Images map = Images.getInstance();
            // a[0] selects the phase: "first" changes the settings and exits, and anything else
            // only reports them.
            if (a[0].equals("first")) {
                menu("Вид", "Спутник");
                key('1');
                menu("Настройки", "Сохранять карту");
                // The MIDlet instance is kept so that the end of the program shows as the current
                // MIDlet changing.
                Object program = MIDletBridge.getCurrentMIDlet();
                menu("Выход");
                // The right soft key declines the exit; the "kept" line is printed only if the map
                // stays on top with the same MIDlet.
                answer("Выйти из программы?", SOFT_RIGHT);
                if (top() == MapScreen.getInstance() && MIDletBridge.getCurrentMIDlet() == program) {
                    System.out.println("RESULT kept after no");
                }
                // This line has the same format as the second phase's "read" line, because the
                // parent compares them as text.
                System.out.println("RESULT set mode=" + map.getMode() + ",zoom=" + map.getZoom() + ",save=" + AppConfig.offlineEnabled);
                menu("Выход");
                // The left soft key confirms the exit.
                answer("Выйти из программы?", SOFT_LEFT);
                waitFor("the end of the program", 20000, () -> MIDletBridge.getCurrentMIDlet() != program);
                System.out.println("RESULT ended");
            } else {
                System.out.println("RESULT read mode=" + map.getMode() + ",zoom=" + map.getZoom() + ",save=" + AppConfig.offlineEnabled);
            }
        }
    }

    // ---- helpers ----

    private static String run(String phase, File home) throws Exception {
        // Starts a child JVM with this JVM's java binary and class path, headless, with the same
        // hosts-file property so server names resolve alike. It passes the phase, home, jad and
        // MIDlet class, and standard error is merged into the output.
        String jad = new File(dir, "app.jad").getPath();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), Restart.class.getName(), phase,
                home.getAbsolutePath(), jad, MIDletBridge.getCurrentMIDlet().getClass().getName()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        // The output is drained to the end of the stream before waiting, so the child cannot block
        // on a full pipe; read returns -1 at the end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // The child has 120 s to finish once its output has closed; the text is decoded as UTF-8.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return out.toString("UTF-8");
    }

    /**
     * Deletes depth first. listFiles gives null for a plain file or a missing path, so the loop
     * skips those; failures to delete are ignored.
     */
    static void delete(File f) {
        File[] inner = f.listFiles();
        for (int i = 0; inner != null && i < inner.length; i++) {
            delete(inner[i]);
        }
        f.delete();
    }

    /** The colour at (100, 100) of the tile under the view's centre, from its bytes; -1 while none. */
    static int centrePixel(int layer) throws Exception {
        Images map = Images.getInstance();
        // The view's centre in world pixels is its offset plus half its size, and >>7 divides by
        // 128 to give the tile index; + binds tighter than >>. For example, offsetX 1000 and
        // viewWidth 240 give 1120 >> 7 = 8.
        ImageCacheEntry e = TileDownloader.instance.tileStore.findEntry(map.getZoom(),
                (int) (map.offsetX + map.viewWidth / 2 >> 7), (int) (map.offsetY + map.viewHeight / 2 >> 7), layer);
        // The fallback bytes stand for a tile not yet loaded, so they count as no tile.
        if (e == null || e.data == null || e.data == Images.fallbackBytes) {
            return -1;
        }
        int[] px = new int[1];
        // The tile is decoded and only the pixel at (100, 100) is read; the mask on the next line
        // drops the alpha byte.
        Image.createImage(e.data, 0, e.data.length).getRGB(px, 0, 1, 100, 100, 1, 1);
        return px[0] & 0xffffff;
    }

    static String scale() throws Exception {
        // distanceText is a private static field, so it is read by reflection with a null
        // receiver.
        Field f = ScaleBar.class.getDeclaredField("distanceText");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    static Object rightKey() throws Exception {
        // The right soft key's hint keeps its label in a "text" field, which is read by
        // reflection.
        return field(SoftKeyController.getInstance().rightHint, "text");
    }
}
