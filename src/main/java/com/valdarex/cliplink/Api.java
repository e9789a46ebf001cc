/*
 * Client for the server's api.php endpoint, using blocking HttpURLConnection calls. Every call
 * goes through open, which builds the URL and auth headers, and most go through post, which sends
 * a body; reply then parses each JSON answer or throws Failure with the status and any "received"
 * count. An upload is a sequence: upload_start returns an upload id, then sendFile pushes the file
 * in CHUNK-sized pieces at increasing offsets via sendChunk. Downloads bypass JSON and stream raw
 * bytes through copy, which also feeds Progress.
 */
package com.valdarex.cliplink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** HTTP client for the ClipLink server. Blocking — run it off the UI thread. */
public final class Api {

    /**
     * Upload chunk size of 1048576 bytes; a 2.5 MiB file is sent as 1048576, 1048576 and 524288
     * bytes.
     */
    private static final int CHUNK = 1024 * 1024;

    /**
     * Raised for replies with status 400 or above, replies carrying an "error" field,
     * and replies that are not JSON; `status` lets callers react to e.g. 409.
     */
    public static final class Failure extends IOException {
        public final int status;
        /**
         * Byte count the server reports in its "received" field, or -1 when absent or the reply
         * was not JSON; sendChunk compares it against the chunk's end offset.
         */
        public final long received;
        Failure(String message, int status, long received) {
            super(message);
            this.status = status;
            this.received = received;
        }
    }

    /**
     * Called with bytes so far and the expected total; in download the total is -1 when the server
     * sends no length.
     */
    public interface Progress { void at(long done, long total); }

    /**
     * Kept without a trailing slash so open can append "/api.php" directly.
     */
    public final String base;
    /**
     * Null only for the login client, in which case no X-Auth-Token header is sent.
     */
    private final String token;

    public Api(String server, String token) {
        this.base = normalise(server);
        this.token = token;
    }

    /** Accepts bare hosts, strips all trailing slashes. */
    public static String normalise(String server) {
        String s = server.trim();
        if (!s.contains("://")) s = "https://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // --- plumbing ---

    private HttpURLConnection open(String action, String query) throws IOException {
        // query must be empty or start with "&" and already be URL-encoded; action is inserted as
        // is.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api.php?action=" + action + query)
                .openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        // A 3xx reply is handed to reply as is rather than followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("X-Requested-With", "ClipLink");
        if (token != null) c.setRequestProperty("X-Auth-Token", token);
        return c;
    }

    private static JSONObject reply(HttpURLConnection c) throws IOException {
        int status = c.getResponseCode();
        // The error stream may be null; the body then stays empty, and parsing "" fails, giving
        // the "Unexpected reply" Failure.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = "";
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream s = in) { copy(s, buf, 0, null); }
            body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            throw new Failure("Unexpected reply (" + status + "). Check the server address.", status, -1);
        }
        // A reply with status below 400 but an "error" field is still a failure; without that
        // field a 500 yields "Server error 500".
        if (status >= 400 || json.has("error")) {
            throw new Failure(json.optString("error", "Server error " + status),
                    status, json.optLong("received", -1));
        }
        return json;
    }

    private JSONObject post(String action, String query, byte[] body, int len, String ctype)
            throws IOException {
        HttpURLConnection c = open(action, query);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", ctype);
        // Sets Content-Length to len and streams without buffering, so exactly len bytes must be
        // written.
        c.setFixedLengthStreamingMode(len);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body, 0, len);
        }
        return reply(c);
    }

    private JSONObject post(String action, JSONObject json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        return post(action, "", b, b.length, "application/json");
    }

    /**
     * Arguments alternate key, value; keys must be Strings, and a JSONException from put is
     * rethrown unchecked.
     */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    // --- API calls ---

    /** Returns the token for the device name. */
    public static String login(String server, String password, String device) throws IOException {
        // Uses a token-less client; optString yields "" when the reply has no token.
        return new Api(server, null)
                .post("login", obj("password", password, "device", device))
                .optString("token");
    }

    public void logout() throws IOException {
        post("logout", new JSONObject());
    }

    public JSONObject list(long rev) throws IOException {
        // A plain GET; the JSON is returned to the caller unchanged.
        return reply(open("list", "&rev=" + rev));
    }

    public void sendText(String text) throws IOException {
        post("text", obj("text", text));
    }

    public void delete(long id) throws IOException {
        post("delete", obj("id", id));
    }

    /** Streams a file up in chunks; at least one chunk is sent, even for an empty file. */
    public void sendFile(String name, long size, InputStream in, Progress progress) throws IOException {
        // The server's "upload" field identifies the session for every chunk; optString gives ""
        // if it is missing.
        JSONObject start = post("upload_start", obj("name", name, "size", size));
        String uploadId = start.optString("upload");

        byte[] buf = new byte[CHUNK];
        long offset = 0;
        do {
            // For size 0, n is 0, so the single pass sends an empty chunk at offset 0.
            int n = (int) Math.min(CHUNK, size - offset);
            int read = 0;
            // read may return fewer bytes than asked, so this loop fills exactly n bytes before
            // the chunk is sent.
            while (read < n) {
                int r = in.read(buf, read, n - read);
                if (r < 0) throw new IOException("The file ended early");
                read += r;
            }

            sendChunk(uploadId, offset, buf, read);
            offset += read;
            if (progress != null) progress.at(offset, size);
        } while (offset < size);
    }

    private void sendChunk(String uploadId, long offset, byte[] buf, int len) throws IOException {
        String q = "&upload=" + URLEncoder.encode(uploadId, "UTF-8") + "&offset=" + offset;
        // Failure is caught first because it is an IOException subclass, so server errors are
        // never retried; a network error is retried after a 1.5 s pause, giving at most three
        // attempts and 3 s of waiting.
        for (int attempt = 1; ; attempt++) {
            try {
                post("upload_chunk", q, buf, len, "application/octet-stream");
                return;
            } catch (Failure f) {
                // 409 = the server already has these bytes: the chunk landed
                if (f.status == 409 && f.received == offset + len) return;
                throw f;
            } catch (IOException net) {
                // Network errors are retried up to three attempts in total.
                if (attempt >= 3) throw net;
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // An interrupt during the pause ends the retries with the network error.
                    throw net;
                }
            }
        }
    }

    /** Streams a download to out. */
    public void download(long id, OutputStream out, Progress progress) throws IOException {
        // A GET whose successful body is the raw file, not JSON.
        HttpURLConnection c = open("file", "&id=" + id);
        if (c.getResponseCode() != 200) reply(c); // throws the server's error

        try (InputStream in = c.getInputStream()) {
            // getContentLengthLong returns -1 when no length is sent, and the length check below
            // is then skipped.
            long total = c.getContentLengthLong();
            long done = copy(in, out, total, progress);
            // Fewer bytes than the announced length means the transfer was cut.
            if (total >= 0 && done != total) {
                throw new IOException("Download was cut off");
            }
        }
    }

    /**
     * Copies until end of stream in 64 KiB reads, returns the byte count, and closes neither
     * stream.
     */
    static long copy(InputStream in, OutputStream out, long total, Progress progress)
            throws IOException {
        byte[] buf = new byte[65536];
        long done = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            done += n;
            if (progress != null) progress.at(done, total);
        }
        return done;
    }
}
