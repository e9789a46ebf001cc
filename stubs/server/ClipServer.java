/*
 * Stand-in for the user's own server's api.php, on the JDK's HttpServer, with tokens, clips and
 * files in memory. It listens on 127.0.0.1; main takes the system properties port and password.
 */
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** In-memory stand-in for the server's api.php. */
public final class ClipServer {

    private final String password;
    private final HttpServer http;
    /** Token to device name. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Long, JSONObject> clips = new LinkedHashMap<>();
    private final Map<Long, ByteArrayOutputStream> files = new HashMap<>();
    private long rev;
    private long nextId = 1;
    private int status;

    public ClipServer(int port, String password) throws IOException {
        this.password = password;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api.php", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ClipServer s = new ClipServer(Integer.getInteger("port", 8080),
                System.getProperty("password", "secret"));
        System.out.println("Listening on http://127.0.0.1:" + s.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String p : String.valueOf(x.getRequestURI().getQuery()).split("&")) {
            q.put(p.substring(0, Math.max(0, p.indexOf('='))), p.substring(p.indexOf('=') + 1));
        }
        byte[] body = x.getRequestBody().readAllBytes();
        status = 200;
        Object out;
        try {
            out = answer(q, body, x.getRequestHeaders().getFirst("X-Auth-Token"));
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            out = "{\"error\":\"Bad request\"}";
        }
        byte[] b = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** Sets the reply's status. */
    private JSONObject error(int code, String message) throws JSONException {
        status = code;
        return new JSONObject().put("error", message);
    }

    private Object answer(Map<String, String> q, byte[] body, String token) throws JSONException {
        String action = q.getOrDefault("action", "");
        JSONObject in = action.equals("upload_chunk") || body.length == 0
                ? new JSONObject() : new JSONObject(new String(body, UTF_8));
        if (action.equals("login")) {
            if (!password.equals(in.optString("password"))) return error(403, "Wrong password");
            String fresh = new BigInteger(128, new java.security.SecureRandom()).toString(16);
            tokens.put(fresh, in.optString("device"));
            return new JSONObject().put("token", fresh);
        }
        if (token == null || !tokens.containsKey(token)) return error(401, "Not signed in");
        JSONObject ok = new JSONObject().put("ok", true);
        ByteArrayOutputStream file;
        switch (action) {
            case "logout":
                tokens.remove(token);
                return ok;
            case "text":
                add(new JSONObject().put("kind", "text").put("text", in.getString("text")));
                return ok;
            case "upload_start":
                long id = add(new JSONObject().put("kind", "file").put("name", in.getString("name"))
                        .put("size", in.getLong("size")).put("whole", false));
                files.put(id, new ByteArrayOutputStream());
                return new JSONObject().put("upload", String.valueOf(id));
            case "upload_chunk":
                long upload = Long.parseLong(q.get("upload"));
                file = files.get(upload);
                if (file == null) return error(404, "No such upload");
                if (Long.parseLong(q.get("offset")) != file.size()) {
                    return error(409, "Wrong offset").put("received", file.size());
                }
                file.write(body, 0, body.length);
                // The clip is whole once size bytes have come.
                clips.get(upload).put("whole", file.size() >= clips.get(upload).getLong("size"));
                rev++;
                return new JSONObject().put("received", file.size());
            case "list":
                return new JSONObject().put("rev", rev).put("clips", new JSONArray(clips.values()));
            case "delete":
                if (clips.remove(in.getLong("id")) == null) return error(404, "No such clip");
                files.remove(in.getLong("id"));
                rev++;
                return ok;
            case "file":
                file = files.get(Long.parseLong(q.get("id")));
                return file == null ? error(404, "No such file") : file.toByteArray();
            default:
                return error(400, "Unknown action");
        }
    }

    /** Stores a clip under the next id and raises the revision. */
    private long add(JSONObject clip) throws JSONException {
        long id = nextId++;
        clips.put(id, clip.put("id", id));
        rev++;
        return id;
    }
}
