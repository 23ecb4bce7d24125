/*
 * Sends requests through the program's NetworkWorker to routes added on the test server and checks
 * both sides: the request the route saw and what the Recorder caught at the listener. send builds
 * an HttpLoader, can add two multipart fields, and enqueues it; Recorder.text then blocks until an
 * answer arrives. The retry test answers the question screen with soft keys found through choice,
 * and the record-store test flushes the settings and reloads them. The last test calls
 * MiscUtil.unpackIfPacked directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneRun.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.Answer;
import standin.Request;

/**
 * The network, task and storage layer as the program runs it: requests through the NetworkWorker
 * and HttpLoader to the stand-in server and back to the listener, the socket path of
 * ProxyConnection, the retry-or-offline question on an I/O failure, and the settings read back
 * from the record stores.
 */
public class NetworkTest {
    /** Records the answer of one request as the canvas thread hands it to the listener. */
    static final class Recorder implements CommandListener2 {
        /**
         * Opened once by finish, so text() returns after the first answer only.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * -2 means no answer yet; onRequestComplete stores -1 and onRequestError stores the code
         * it is given.
         */
        volatile int code = -2;
        volatile byte[] data;
        /**
         * Whether finish ran on the canvas's game thread.
         */
        volatile boolean onCanvasThread;
        HttpLoader loader;

        public boolean canHandle(HttpLoader request) {
            return false;
        }

        public void onProgress(HttpLoader request) {
        }

        public boolean handleStream(HttpLoader request, int contentLength, InputStream is) {
            return false;
        }

        public void onComplete(HttpLoader request) {
        }

        public void onRequestComplete(HttpLoader request) {
            finish(-1, request);
        }

        public void onRequestError(int code, HttpLoader request) {
            finish(code, request);
        }

        /**
         * All fields are set before the latch opens, so a thread woken in text() sees them.
         */
        private void finish(int code, HttpLoader request) {
            this.code = code;
            data = request.getData();
            onCanvasThread = MapCanvas.getInstance().isGameThread();
            done.countDown();
        }

        String text() throws Exception {
            // Fails after 20 s without an answer; null data gives null text.
            assertTrue("no answer reached the listener", done.await(20, TimeUnit.SECONDS));
            return data == null ? null : new String(data, "UTF-8");
        }
    }

    private static NetworkWorker worker() throws Exception {
        // The worker is the start class's static mainController, read through reflection.
        return (NetworkWorker) program("mainController");
    }

    private static Recorder send(String path, boolean proxy, byte[] field) throws Exception {
        Recorder recorder = new Recorder();
        recorder.loader = new HttpLoader(ServerUrls.serverUrl + path, recorder, (byte) 0);
        recorder.loader.useProxy = proxy;
        // Without a field the request carries no parts; with one it gets the uuid part and a part
        // whose name ends in a space and whose bytes hold NUL, CR LF, two dashes and 0xFF.
        if (field != null) {
            recorder.loader.addField("uuid", "text/plain", field);
            recorder.loader.addField("data ", null, new byte[] {0, 13, 10, 45, 45, -1});
        }
        worker().enqueue(recorder.loader);
        return recorder;
    }

    @Test
    public void multipartPostReachesTheServerAndItsAnswerTheListenerOnTheCanvasThread() throws Exception {
        start();
        final Request[] seen = new Request[1];
        server.route("/nettest/echo", r -> {
            seen[0] = r;
            return Answer.xml("<echo>" + Answer.esc(new String(r.fields.get("uuid"), "UTF-8")) + "</echo>");
        });
        // Cyrillic text, UTF-8 encoded, must reach the server and come back through the XML
        // escape.
        Recorder recorder = send("/nettest/echo?kind=post", false, TextUtil.encodeUtf8("Тверская, 1"));
        assertTrue(recorder.text().endsWith("<echo>Тверская, 1</echo>"));
        // -1 is the success code stored by onRequestComplete.
        assertEquals(-1, recorder.code);
        assertTrue("the answer is handed over on the canvas thread", recorder.onCanvasThread);
        assertEquals("POST", seen[0].method);
        assertEquals("post", seen[0].params.get("kind"));
        // each part's bytes come back whole, CR LF and dashes inside a part included
        assertArrayEquals(new byte[] {0, 13, 10, 45, 45, -1}, seen[0].fields.get("data "));
        // before its first request the worker opened the keep-alive socket on port 7777
        waitFor("the keep-alive socket", 5000, () -> NetworkWorker.getConnection(worker()) != null);
    }

    @Test
    public void proxiedPostReachesTheServerThroughASocket() throws Exception {
        start();
        final Request[] seen = new Request[1];
        server.route("/nettest/proxied", r -> {
            seen[0] = r;
            return Answer.xml("<fields n=\"" + r.fields.size() + "\"/>");
        });
        // Through the proxy path both parts arrive, so the route reports n=2.
        Recorder recorder = send("/nettest/proxied", true, "abc".getBytes());
        assertTrue(recorder.text().endsWith("<fields n=\"2\"/>"));
        assertEquals(-1, recorder.code);
        assertEquals("POST", seen[0].method);
        assertEquals("abc", new String(seen[0].fields.get("uuid"), "UTF-8"));
        // a port written in the server's address is the port, not a part of the host name
        String url = ServerUrls.serverUrl;
        ServerUrls.serverUrl = url + ":80";
        try {
            assertTrue(send("/nettest/proxied", true, "abc".getBytes()).text().endsWith("<fields n=\"2\"/>"));
        } finally {
            ServerUrls.serverUrl = url;
        }
    }

    @Test
    public void anAnswerOtherThan200ReachesTheListenerAsAServerError() throws Exception {
        start();
        server.route("/nettest/login", r -> Answer.status(401));
        Recorder direct = send("/nettest/login", false, null);
        direct.text();
        // A non-200 status reaches onRequestError with code 1 on either path, and the status
        // itself stays readable from the loader.
        assertEquals(1, direct.code);
        assertEquals("the listener tells a refused login by the code", 401, direct.loader.getResponseCode());
        // No route exists for /nettest/missing, so the server answers 404.
        Recorder proxied = send("/nettest/missing", true, "abc".getBytes());
        proxied.text();
        assertEquals(1, proxied.code);
        assertEquals(404, proxied.loader.getResponseCode());
    }

    private static Screen choice(Screen after) throws Exception {
        // Waits for a screen on top, other than after, whose right soft key is the offline choice;
        // passing the first question screen as after makes the second wait need a new one.
        waitFor("the retry-or-offline question", 15000, () -> top() != after
                && top() instanceof Screen && ((Screen) top()).rightCommand != null
                && "Оффлайн".equals(((Screen) top()).rightCommand.label));
        return (Screen) top();
    }

    @Test
    public void anUnreachableServerAsksRetryOrOfflineAndOfflineCancelsTheRequest() throws Exception {
        start();
        Recorder recorder = new Recorder();
        // nothing listens on port 9 there: the connection is refused
        HttpLoader loader = new HttpLoader("http://mobile.maps.example:9/nettest", recorder, (byte) 0);
        loader.priority = 1;
        worker().enqueue(loader);
        try {
            Screen first = choice(null);
            assertEquals("Повторить", first.leftCommand.label);
            // The left soft key is retry: the request is queued again.
            key(SOFT_LEFT);
            // the request was queued again, failed again and asks again
            choice(first);
            // While the question is up, the listener has heard nothing, so code is still -2.
            assertEquals(-2, recorder.code);
            // Offline cancels the request: the listener gets code 7 and the started flag is set.
            key(SOFT_RIGHT);
            recorder.text();
            assertEquals("the cancelled request reaches its listener", 7, recorder.code);
            assertTrue("offline mode", (Boolean) program("started"));
        } finally {
            // suspendServices is found on the start class at run time; after it, started must read
            // false.
            MIDletBridge.getCurrentMIDlet().getClass().getMethod("suspendServices").invoke(null);
        }
        assertEquals(false, program("started"));
    }

    @Test
    public void settingsAreReadBackFromTheRecordStores() throws Exception {
        toMap();
        int news = StartupConfig.shownNewsId, older = StartupConfig.olderAppVersion, previous = StartupConfig.prevAppVersion;
        boolean restore = AppConfig.restoreFlag;
        String uuid = StartupConfig.uuid;
        try {
            StartupConfig.shownNewsId = 4242;
            StartupConfig.olderAppVersion = 299;
            StartupConfig.prevAppVersion = 298;
            AppConfig.restoreFlag = !restore;
            // what the canvas does when it is hidden, and the start reads back
            AppConfig.flushStore();
            // Zeroed so that the values checked can only come from the store.
            StartupConfig.shownNewsId = StartupConfig.olderAppVersion = StartupConfig.prevAppVersion = 0;
            AppConfig.restoreFlag = restore;
            AppConfig.getInstance().loadSavedState();
            assertEquals(4242, StartupConfig.shownNewsId);
            assertEquals(299, StartupConfig.olderAppVersion);
            assertEquals(298, StartupConfig.prevAppVersion);
            assertEquals("the last field of the record", !restore, AppConfig.restoreFlag);
            // uuid was not changed in between, so the reload must leave it equal.
            assertEquals(uuid, StartupConfig.uuid);
        } finally {
            StartupConfig.shownNewsId = news;
            StartupConfig.olderAppVersion = older;
            StartupConfig.prevAppVersion = previous;
            AppConfig.restoreFlag = restore;
            StartupConfig.uuid = uuid;
            AppConfig.flushStore();
        }
    }

    @Test
    public void answersAreInflatedUnlessTheyStartAsPlainXml() throws Exception {
        byte[] xml = "<?xml version=\"1.0\"?><a/>".getBytes("UTF-8");
        // Plain XML and an error element come back as the very same array, not a copy.
        assertSame(xml, MiscUtil.unpackIfPacked(xml));
        byte[] error = "<error code=\"3\"/>".getBytes("UTF-8");
        assertSame(error, MiscUtil.unpackIfPacked(error));
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(packed);
        gz.write(xml);
        gz.close();
        // Gzip data is inflated back to the original bytes.
        assertArrayEquals(xml, MiscUtil.unpackIfPacked(packed.toByteArray()));
        // neither plain XML (too short to tell) nor gzip: no answer at all
        assertNull(MiscUtil.unpackIfPacked("<?xm".getBytes("UTF-8")));
        assertNull(MiscUtil.unpackIfPacked("plain text".getBytes("UTF-8")));
        // Null input gives null.
        assertNull(MiscUtil.unpackIfPacked(null));
    }
}
