package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the program's servers, which cannot be had: one small local server that answers
 * every request the program makes, in the format its parser reads, computed from the request,
 * and accepts the keep-alive socket on port 7777. Each group of answers lives in a class of its
 * own that registers its paths in the constructor. What the program sends (reports, tracks, jam
 * reports) is kept in the data folder, so that a run can read what arrived.
 *
 * <pre>java -cp target/classes standin.StandIn [--bind 127.0.0.1] [--port 80] [--ping-port 7777] [--data run/server]</pre>
 */
public final class StandIn {
    /** Answers one request. */
    public interface Handler {
        Answer handle(Request request) throws IOException;
    }

    private final Map<String, Handler> routes = new TreeMap<String, Handler>();
    public final File dataDir;
    private HttpServer http;
    private ServerSocket ping;

    public StandIn(File dataDir) {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        Startup.register(this);
        Tiles.register(this);
        Account.register(this);
        Clubs.register(this);
        Friends.register(this);
        Reports.register(this);
        Navigator.register(this);
        Search.register(this);
        Points.register(this);
        Routes.register(this);
        Traffic.register(this);
        MyMaps.register(this);
        CellLocation.register(this);
        Collect.register(this);
    }

    /** Serves the paths that start with prefix; the longest prefix wins. */
    public void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    Handler find(String path) {
        Handler found = null;
        int best = -1;
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > best) {
                best = e.getKey().length();
                found = e.getValue();
            }
        }
        return found;
    }

    /** Starts listening; a port of 0 takes a free one (see {@link #port()}). */
    public StandIn start(String bind, int port, int pingPort) throws IOException {
        InetAddress address = InetAddress.getByName(bind);
        http = HttpServer.create(new InetSocketAddress(address, port), 50);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ping = new ServerSocket(pingPort, 50, address);
        Thread t = new Thread(this::acceptPings, "ping");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        Request request = null;
        try {
            request = new Request(exchange);
            Handler handler = find(request.path);
            answer = handler == null ? Answer.status(404) : handler.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.status(500);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer.status
                + " " + answer.body.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer.body);
        out.close();
    }

    private void acceptPings() {
        while (!ping.isClosed()) {
            try {
                final Socket socket = ping.accept();
                System.out.println("keep-alive socket from " + socket.getRemoteSocketAddress());
                Thread t = new Thread(() -> drain(socket), "ping-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The keep-alive socket: read what comes until the program closes it. */
    private static void drain(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            while (in.read() >= 0) {
            }
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Appends one line (UTF-8) to a file of the data folder. */
    static synchronized void appendLine(File file, String line) throws IOException {
        OutputStream out = new FileOutputStream(file, true);
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        String bind = "127.0.0.1";
        int port = 80;
        int pingPort = 7777;
        String data = "run/server";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--bind")) {
                bind = args[i + 1];
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--ping-port")) {
                pingPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = args[i + 1];
            }
        }
        StandIn server = new StandIn(new File(data)).start(bind, port, pingPort);
        System.out.println("stand-in server on " + bind + ":" + server.port());
    }
}
