// Stand-in for the ride-hailing service's backend (not the real server): the TCP push socket.
// Frames are a 4-byte big-endian length followed by a UTF-8 JSON payload, both ways.
package stubserver;

import com.google.gson.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class PushSocket {
    private static final int MAX_FRAME = 1 << 20;

    private final class Conn {
        final Socket socket;
        final DataOutputStream out;
        volatile String driverId;

        Conn(Socket s) throws IOException {
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        }
    }

    private final Backend backend;
    private final ServerSocket server;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, Conn> byDriver = new ConcurrentHashMap<>();

    PushSocket(Backend backend, int port) throws IOException {
        this.backend = backend;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop, "push-accept");
    }

    int port() { return server.getLocalPort(); }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                daemon(() -> readLoop(c), "push-client");
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void readLoop(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                int len = in.readInt();
                if (len < 0 || len > MAX_FRAME) break;
                byte[] b = new byte[len];
                in.readFully(b);
                onMessage(c, new String(b, StandardCharsets.UTF_8).trim());
            }
        } catch (IOException e) {
            // closed by the peer or by us
        } finally {
            close(c);
        }
    }

    /** {"code":"20"|"23","data":"<JSON string>"}; anything else is ignored. */
    private void onMessage(Conn c, String text) {
        JsonObject msg, data;
        try {
            msg = new JsonParser().parse(text).getAsJsonObject();
            JsonElement d = msg.get("data");
            data = d != null && d.isJsonPrimitive() ? new JsonParser().parse(d.getAsString()).getAsJsonObject() : d.getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String code = Backend.str(msg, "code");
        if (code.equals("20")) {
            String id = Backend.str(data, "id");
            if (id.isEmpty()) return;
            if (c.driverId != null && !c.driverId.equals(id)) byDriver.remove(c.driverId, c);
            c.driverId = id;
            byDriver.put(id, c);
            backend.heartbeat(id, Backend.dbl(data, "lat"), Backend.dbl(data, "lon"), Backend.dbl(data, "bearing"));
        } else if (code.equals("23")) {
            backend.tripLocation(data);
        }
    }

    /** Sends one frame to the driver's live connection; false if the driver is not online. */
    boolean send(String driverId, String payload) {
        Conn c = byDriver.get(driverId);
        if (c == null) return false;
        byte[] b = payload.getBytes(StandardCharsets.UTF_8);
        try {
            synchronized (c) {
                c.out.writeInt(b.length);
                c.out.write(b);
                c.out.flush();
            }
            return true;
        } catch (IOException e) {
            close(c);
            return false;
        }
    }

    List<String> online() {
        List<String> l = new ArrayList<>(byDriver.keySet());
        Collections.sort(l);
        return l;
    }

    int open() {
        return conns.size();
    }

    void dropAll() {
        for (Conn c : new ArrayList<>(conns)) close(c);
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        dropAll();
    }

    private void close(Conn c) {
        conns.remove(c);
        if (c.driverId != null) byDriver.remove(c.driverId, c);
        try {
            c.socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
