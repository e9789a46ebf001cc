/*
 * Runs the app's classes under Robolectric against the server stand-in, started in-process on a
 * free loopback port: each job once, then the Api rules that the jobs rest on.
 */
package com.valdarex.cliplink;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import server.ClipServer;

@RunWith(RobolectricTestRunner.class)
public class ClipLinkTest {

    /** Gives each file's name (the URI's last segment) and size. */
    public static final class Files extends ContentProvider {
        static final Map<String, Integer> SIZE = new HashMap<>();
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {u.getLastPathSegment(), SIZE.get(u.getLastPathSegment())});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
    private ClipServer server;
    private String base;

    @Before
    public void start() throws IOException {
        server = new ClipServer(0, "pw");
        base = "http://127.0.0.1:" + server.port();
        Robolectric.buildContentProvider(Files.class).create("files");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Idles the main looper until a toast shows; returns its text, or null after 5 s. */
    private static String toast() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    private String signIn(String password) throws InterruptedException {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.server)).setText(" " + base + "/ ");
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.sign_in).performClick();
        return toast();
    }

    private String share(Intent intent) throws InterruptedException {
        Robolectric.buildActivity(ShareActivity.class, intent).create();
        return toast();
    }

    /** Gives ClipActivity window focus; returns the intent it starts, if any. */
    private Intent focus() {
        Activity a = Robolectric.buildActivity(ClipActivity.class,
                new Intent(ClipActivity.SEND)).create().get();
        a.onWindowFocusChanged(true);
        return shadowOf(a).getNextStartedActivity();
    }

    private Uri file(String name, int size) {
        Uri uri = Uri.parse("content://files/" + name);
        Files.SIZE.put(name, size);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[size]));
        return uri;
    }

    private Api api() throws IOException {
        return new Api(base, Api.login(base, "pw", "test"));
    }

    /** A server that cuts every download off and answers every chunk with 409 at 3 bytes. */
    private static Api fake() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> {
            String q = x.getRequestURI().getQuery();
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(q.contains("chunk") ? 409 : 200, q.contains("file") ? 99 : 27);
            x.getResponseBody().write("{\"upload\":\"u\",\"received\":3}".getBytes());
            x.close();
        });
        s.start();
        return new Api("http://127.0.0.1:" + s.getAddress().getPort(), "t");
    }

    // --- jobs ---

    @Test
    public void copyPutsTextOnClipboard() throws Exception {
        Robolectric.buildActivity(ClipActivity.class,
                new Intent(ClipActivity.COPY).putExtra(Intent.EXTRA_TEXT, "hello")).create();
        assertEquals("Copied", toast());
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void emptyClipboardSendsNothing() throws Exception {
        assertNull(focus());
        assertEquals("The clipboard is empty", toast());
    }

    @Test
    public void sendsClipboardAndShares() throws Exception {
        signIn("pw");
        Util.copyText(app, "clip text");
        assertEquals("Sent", share(focus()));
        clipboard.setPrimaryClip(ClipData.newRawUri("f", file("clip file", 3)));
        assertEquals("Sent", share(focus()));
        assertEquals("Sent", share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared")));
        assertEquals("Sent", share(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, file("one", 1))));
        assertEquals("Sent", share(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(List.of(file("two", 2), file("three", 0))))));
        String clips = api().list(0).getJSONArray("clips").toString();
        for (String s : new String[] {"clip text\"", "clip file\",\"size\":3,\"whole\":true",
                "shared\"", "one\"", "two\"", "three\""}) {
            assertTrue(s, clips.contains(s));
        }
    }

    @Test
    public void signInStoresTokenAndSignOutEndsIt() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x");
        assertEquals("Wrong password", signIn("nope"));
        assertEquals("Sign in first", share(text));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Signed in", signIn("pw"));
        assertEquals("Sent", share(text));
        new Api(base, app.getSharedPreferences(LoginActivity.PREFS, 0).getString(LoginActivity.TOKEN, null)).logout();
        // The JDK's HttpURLConnection drops a 401's body on a streamed POST: only the status shows.
        assertTrue(share(text).contains("401"));
    }

    @Test
    public void installReceiverOutcomes() throws Exception {
        InstallReceiver r = new InstallReceiver();
        r.onReceive(app, new Intent().putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
        r.onReceive(app, new Intent().putExtra(EXTRA_STATUS, STATUS_FAILURE)
                .putExtra(EXTRA_STATUS_MESSAGE, "no room"));
        assertEquals("Update not installed: no room", toast());
        r.onReceive(app, new Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS));
        assertNull(toast());
    }

    // --- rules ---

    @Test
    public void normaliseAddsSchemeAndStripsSlashes() {
        assertEquals("https://host", Api.normalise(" host// "));
        assertEquals("http://h:1/x", Api.normalise("http://h:1/x/"));
    }

    @Test
    public void sendsFilesInChunksThenListsDownloadsAndDeletes() throws Exception {
        Api api = api();
        byte[] data = new byte[1536 * 1024];
        new Random(1).nextBytes(data);
        List<Long> chunks = new ArrayList<>();
        api.sendFile("big", data.length, new ByteArrayInputStream(data), (done, t) -> chunks.add(done));
        api.sendFile("empty", 0, new ByteArrayInputStream(data), (done, t) -> chunks.add(done));
        assertEquals(List.of(1048576L, (long) data.length, 0L), chunks);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        api.download(1, out, null);
        assertArrayEquals(data, out.toByteArray());
        api.delete(1);
        assertEquals(2, api.list(0).getJSONArray("clips").getJSONObject(0).getLong("id"));
        Api.Failure f = assertThrows(Api.Failure.class, () -> api.delete(1));
        assertEquals("404 No such clip", f.status + " " + f.getMessage());
    }

    @Test
    public void badRepliesFail() throws Exception {
        // The stand-in answers a path outside api.php with an HTML page.
        assertEquals("Unexpected reply (404). Check the server address.",
                assertThrows(Api.Failure.class, () -> Api.login(base + "/x", "pw", "d")).getMessage());
        Api api = fake();
        assertEquals("Download was cut off", assertThrows(IOException.class,
                () -> api.download(1, new ByteArrayOutputStream(), null)).getMessage());
        // A 409 passes only when the server has the whole chunk.
        api.sendFile("f", 3, new ByteArrayInputStream(new byte[3]), null);
        assertEquals(409, assertThrows(Api.Failure.class,
                () -> api.sendFile("f", 2, new ByteArrayInputStream(new byte[2]), null)).status);
    }
}
