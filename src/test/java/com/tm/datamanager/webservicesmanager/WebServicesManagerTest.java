/*
 * Exercises WebServicesManager under Robolectric against a real local server on a free port. Each
 * test builds a manager through manager(), whose configuration flags any body containing "bad" and
 * whose dummy map holds one entry; request listeners append either the body or the error to one
 * list. Volley delivers results through the main looper, so await() idles that looper until enough
 * results arrive. The server records each request's X-Session header and holds /slow on a latch,
 * so tests can control the order of answers; tearDown opens the latch before stopping the server.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class WebServicesManagerTest {

    /**
     * X-Session header each request carried, in arrival order, null when absent; synchronized
     * because server handler threads add to it.
     */
    private final List<String> sessions = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Paths whose response has been fully written and closed.
     */
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One-shot latch: once counted down, /slow never waits again, including for later requests in
     * the same test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Activity activity;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fresh preferences holder for each test, set up before any manager is built.
        DataManager.init(activity);
        // Port 0 picks a free port; the returned base URL has no trailing slash, so request paths
        // are appended directly.
        url = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a handler still holding /slow finish instead of waiting out
        // its 5-second limit.
        release.countDown();
        server.stop(0);
    }

    // Answers "body" + path, 500 for /fail, holds /slow until released; sets X-Session to the path and records the one it got
    private String start(HttpServer httpServer, String scheme) {
        // Replaces the field, so tearDown stops whichever server was started last; tests that
        // start a second server stop the first themselves.
        server = httpServer;
        // A cached pool lets a held /slow run alongside other requests instead of blocking their
        // handlers.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before any wait, so the list follows arrival order rather than answer
            // order.
            sessions.add(exchange.getRequestHeaders().getFirst("X-Session"));
            if (path.equals("/slow")) try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            byte[] body = ("body" + path).getBytes();
            exchange.getResponseHeaders().set("X-Session", path);
            // Only /fail gets 500; /bad answers 200, so its error must come from checkError.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Added after close, so this counts only answered requests.
            served.add(path);
        });
        server.start();
        return scheme + "://127.0.0.1:" + server.getAddress().getPort();
    }

    private WebServicesManager manager(boolean dummy, boolean logs, BaseCertified certified, String... environments) {
        String[] names = new String[environments.length];
        // Display names are "ENV0", "ENV1" and so on, by index into the environments.
        for (int i = 0; i < names.length; i++) names[i] = "ENV" + i;
        // One flag switches both logcat and file logging; "DEFAULT" is the fallback message the
        // error tests expect.
        WebServicesConfiguration configuration = new WebServicesConfiguration(dummy, environments, names, logs, logs, "requests.log", 5000, 0, 1f, "DEFAULT", certified) {
            @Override
            public VolleyError checkError(String response) {
                // Example: body "body/bad" yields an error with message "checked body/bad", while
                // "body/a" yields null and passes as a success.
                return response.contains("bad") ? new VolleyError("checked " + response) : null;
            }
        };
        HashMap<String, String> dummyResponses = new HashMap<>();
        dummyResponses.put("/users", "[\"ana\"]");
        return new WebServicesManager(activity, configuration, dummyResponses);
    }

    private CustomRequest<String> request(String path, List<Object> results) {
        // Only the path is given; results such as "body/a" show that the manager prefixes the
        // chosen base URL. Both listeners feed one list, so callers tell a body from an error by
        // its type.
        return new CustomRequest<>(Request.Method.GET, path, null, results::add, results::add);
    }

    // Idles the main looper until the list holds count items, for 5 seconds at most
    private List<?> await(List<?> list, int count) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Returned even when still short, so a missing result surfaces as a failed assertion
        // rather than a hang.
        return list;
    }

    // Waits up to a second for stopped queues' dispatcher threads to end, then counts those alive
    private long dispatchers(long most) throws InterruptedException {
        long count = 0;
        // Passing Long.MAX_VALUE ends the loop at once, taking a baseline count before parallel
        // requests start.
        for (int i = 0; i < 100 && (count = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count()) > most; i++) Thread.sleep(10);
        return count;
    }

    private Object send(WebServicesManager manager, String path) throws InterruptedException {
        List<Object> results = new ArrayList<>();
        manager.addRequest(request(path, results), "tag");
        // First result, which is either the body string or a VolleyError.
        return await(results, 1).get(0);
    }

    @Test
    public void sendsRequestAndSendsBackResponseHeaders() throws Exception {
        WebServicesManager manager = manager(false, false, null, url);
        assertEquals("body/a", send(manager, "/a"));
        assertEquals("body/b", send(manager, "/b"));
        // The first request carried no X-Session; the second carried "/a", which the first
        // response set, so the manager sends back the last response's header.
        assertEquals(Arrays.asList(null, "/a"), sessions);
        // The shared static header map does not keep Content-Length from responses.
        assertFalse(WebServicesManager.headers.containsKey("Content-Length"));
        List<Object> results = new ArrayList<>();
        CustomRequest<String> slow = request("/slow", results);
        slow.setHeaders(Collections.singletonMap("X-Session", "own"));
        manager.addRequest(slow, "tag");
        manager.addRequest(request("/c", results), "tag");
        // Gives /slow time to reach the server before it is released.
        Thread.sleep(300);
        release.countDown();
        // /c arrives after /slow even though it alone would answer at once, so it was not answered
        // while /slow was held; and the request's own "own" header took priority over the one sent
        // back.
        assertEquals(Arrays.asList("body/slow", "body/c"), await(results, 2));
        assertEquals("own", sessions.get(2));
    }

    @Test
    public void errorAnswersReachErrorListener() throws Exception {
        WebServicesManager manager = manager(false, false, null, url);
        // A 200 body containing "bad" turns into checkError's error.
        assertEquals("checked body/bad", ((VolleyError) send(manager, "/bad")).getMessage());
        // An HTTP 500 reports the configured fallback message, not the server's body.
        assertEquals("DEFAULT", ((VolleyError) send(manager, "/fail")).getMessage());
    }

    @Test
    public void parallelRequestsGetTheirOwnBodies() throws Exception {
        WebServicesManager manager = manager(false, false, null, url);
        List<Object> a = new ArrayList<>(), b = new ArrayList<>();
        long before = dispatchers(Long.MAX_VALUE);
        manager.addParallelRequest(request("/a", a), "tag");
        manager.addParallelRequest(request("/b", b), "tag");
        assertEquals(Collections.singletonList("body/a"), await(a, 1));
        assertEquals(Collections.singletonList("body/b"), await(b, 1));
        // Once both answers arrive, the dispatcher count falls back to the baseline, so the queues
        // that served the parallel requests have been stopped.
        assertTrue(dispatchers(before) <= before);
    }

    @Test
    public void parallelListFinishesOnceAfterAll() throws Exception {
        WebServicesManager manager = manager(false, false, null, url);
        final List<Object> results = new ArrayList<>();
        final List<Integer> finished = new ArrayList<>();
        CustomRequestParallelList list = new CustomRequestParallelList() {
            @Override
            public void onFinish() {
                // Records how many results had arrived when onFinish ran.
                finished.add(results.size());
            }
        };
        for (String path : new String[]{"/a", "/b", "/c"}) list.add(request(path, results));
        long before = dispatchers(Long.MAX_VALUE);
        manager.addParallelRequestList(list, "tag");
        await(finished, 1);
        // A single entry of 3 means onFinish ran once, and only after all three answers.
        assertEquals(Collections.singletonList(3), finished);
        assertTrue(results.containsAll(Arrays.asList("body/a", "body/b", "body/c")));
        assertTrue(dispatchers(before) <= before);
    }

    @Test
    public void cancelRequestCancelsOnlyItsTag() throws Exception {
        WebServicesManager manager = manager(false, false, null, url);
        List<Object> cancelled = new ArrayList<>(), other = new ArrayList<>();
        // /slow holds the server, so the later "cancelled" requests are still waiting when the tag
        // is cancelled.
        manager.addRequest(request("/slow", cancelled), "cancelled");
        manager.addRequest(request("/a", other), "other");
        manager.addRequest(request("/b", cancelled), "cancelled");
        manager.addRequest(request("/c", cancelled), "cancelled");
        manager.cancelRequest("cancelled");
        release.countDown();
        assertEquals(Collections.singletonList("body/a"), await(other, 1));
        await(served, 2);
        // Extra wait and a looper drain let any late delivery for the cancelled tag show up before
        // counting.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The whole tag produces one CancelError in total, not one per request, and no bodies.
        assertEquals(1, cancelled.size());
        assertTrue(cancelled.get(0) instanceof CancelError);
    }

    @Test
    public void chosenEnvironmentIsUsedAndKept() throws Exception {
        // configureEnvironment shows a dialog listing the environment names.
        manager(false, false, null, url, url + "/one").configureEnvironment(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"ENV0", "ENV1"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        // Picking index 1 shows that environment's URL in a toast.
        assertEquals(url + "/one", ShadowToast.getTextOfLatestToast());
        // A new manager built afterwards uses the picked URL, so the choice outlives the manager
        // that made it; the server then sees /one/a.
        assertEquals("body/one/a", send(manager(false, false, null, url, url + "/one"), "/a"));
    }

    @Test
    public void dummyModeAnswersFromTheMap() throws Exception {
        // With the server stopped, any real network call would fail, so answers can only come from
        // the map.
        server.stop(0);
        WebServicesManager manager = manager(true, false, null, url);
        // Dummy mode sets the environment to an empty string, so the request path alone is the
        // lookup key.
        assertEquals("", WebServicesManager.configuration.getEnvironment());
        assertEquals("[\"ana\"]", send(manager, "/users"));
        // A path missing from the map ends in the fallback message.
        assertEquals("DEFAULT", ((VolleyError) send(manager, "/missing")).getMessage());
    }

    @Test
    public void requestLogsReachFileAndLogcat() throws Exception {
        WebServicesManager manager = manager(false, true, null, url);
        send(manager, "/a");
        send(manager, "/fail");
        // The log file is written to the root of external storage, under the configured name.
        File log = new File(Environment.getExternalStorageDirectory(), "requests.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("REQUEST: /a") && text.contains("RESPONSE: /a body/a") && text.contains("ERROR:  body/fail"));
        String logcat = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DATAMANAGER")) logcat += item.msg + "\n";
        // The same events go to logcat under the tag "DATAMANAGER".
        assertTrue(logcat, logcat.contains("REQUEST: /a") && logcat.contains("RESPONSE: /a body/a") && logcat.contains("ERROR: body/fail"));
        manager(false, true, null, url);
        // Building a new manager with logging on empties the existing log file.
        assertEquals(0, log.length());
    }

    @Test
    public void httpsNeedsCertifiedForSelfSignedServer() throws Exception {
        server.stop(0);
        File keystore = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // keytool creates a self-signed key pair in a temporary PKCS12 keystore for the HTTPS
        // server.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keystore), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents its certificate and asks nothing of
        // clients.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        // start() replaces the server field, so tearDown stops this HTTPS server.
        String httpsUrl = start(httpsServer, "https");

        // Without a BaseCertified, the self-signed certificate fails the handshake and the error
        // carries the fallback message.
        assertEquals("DEFAULT", ((VolleyError) send(manager(false, false, null, httpsUrl), "/a")).getMessage());
        // With a BaseCertified, the same request succeeds; it runs after the failing call, so the
        // failure happens before any BaseCertified has been handed to a manager.
        assertEquals("body/a", send(manager(false, false, new BaseCertified(), httpsUrl), "/a"));
    }
}
