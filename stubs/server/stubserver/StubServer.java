// Stand-in for the ride-hailing service's backend (not the real server): used by the driver app's
// tests and launcher. HTTP on 127.0.0.1 answers {code,msg,data}; a TCP socket carries pushes.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Backend backend;
    private final HttpServer http;
    private final PushSocket socket;
    private final ExecutorService pool;

    private StubServer(String seedPath, int httpPort, int socketPort) throws IOException {
        backend = new Backend(seedPath);
        socket = new PushSocket(backend, socketPort);
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        } catch (IOException e) {
            socket.stop();
            throw e;
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server; a port of 0 takes any free port. A null seed path means stubs/server/seed.json. */
    public static StubServer start(String seedPath, int httpPort, int socketPort) {
        try {
            return new StubServer(seedPath == null ? "stubs/server/seed.json" : seedPath, httpPort, socketPort);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start: " + e.getMessage(), e);
        }
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int socketPort() { return socket.port(); }

    public String baseUrl() { return "http://127.0.0.1:" + httpPort() + "/"; }

    public void stop() {
        http.stop(0);
        socket.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        String seed = args.length > 2 ? args[2] : null;
        StubServer s = start(seed, httpPort, socketPort);
        System.out.println("stub server " + s.baseUrl());
        System.out.println("push socket 127.0.0.1:" + s.socketPort());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- state inspection for tests

    public String lastSmsCode(String phone) { return backend.lastSmsCode(phone); }

    public JsonObject driverByPhone(String phone) { return backend.driverByPhone(phone); }

    public JsonObject order(String orderId) { return backend.order(orderId); }

    public List<String> onlineDriverIds() { return socket.online(); }

    public JsonObject lastPosition(String driverId) { return backend.lastPosition(driverId); }

    public void dropSockets() { socket.dropAll(); }

    /** Push-socket connections open now, whether or not a driver has said who he is on them. */
    public int openSockets() { return socket.open(); }

    /** Same as the HTTP path passenger/createOrder: returns the created Order, or throws with the refusal text. */
    public JsonObject createOrder(JsonObject passengerOrder) {
        Map<String, String> p = new LinkedHashMap<>();
        merge(passengerOrder, p);
        JsonElement data = backend.call("passenger/createOrder", p);
        flushPushes();
        return data.getAsJsonObject();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        JsonObject reply;
        try {
            String html = path.startsWith("h5/") || path.startsWith("notice/") ? backend.page(path) : null;
            if (html != null) {
                send(ex, "text/html; charset=utf-8", html);
                return;
            }
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseBody(readAll(ex.getRequestBody()), p);
            if (path.equals("test/expire")) {
                reply = envelope(Integer.parseInt(Backend.arg(p, "code").isEmpty() ? "701" : Backend.arg(p, "code")), Backend.arg(p, "msg"), null);
            } else {
                try {
                    reply = envelope(0, "成功", backend.call(path, p));
                } catch (Backend.Fail f) {
                    reply = envelope(1, f.getMessage(), null);
                }
            }
        } catch (RuntimeException e) {
            reply = envelope(1, "服务器内部错误: " + e, null);
        }
        flushPushes();
        send(ex, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    private void flushPushes() {
        for (String[] push : backend.drainOutbox()) socket.send(push[0], push[1]);
    }

    private static JsonObject envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        // no data on a refusal: Gson cannot read a JSON null into the app's JsonObject replies
        if (data != null) o.add("data", data);
        return o;
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A JSON body (plain, or {"object": base64(JSON), "sign": ..}) or form fields. */
    private static void parseBody(byte[] body, Map<String, String> p) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return;
        if (!s.startsWith("{")) {
            parseForm(s, p);
            return;
        }
        JsonObject o = new JsonParser().parse(s).getAsJsonObject();
        if (o.has("object") && o.get("object").isJsonPrimitive()) {
            String json = new String(Base64.getMimeDecoder().decode(o.get("object").getAsString()), StandardCharsets.UTF_8);
            o = new JsonParser().parse(json).getAsJsonObject();
        }
        merge(o, p);
    }

    private static void merge(JsonObject o, Map<String, String> p) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (!v.isJsonNull()) p.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        try {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
