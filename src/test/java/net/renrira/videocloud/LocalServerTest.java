/*
 * Tests LocalServer end to end under Robolectric. Before each test, a JDK HttpServer on loopback
 * plays the video source, WiFi is faked and the plugin is marked built in; LocalServer is then
 * initialized on a cache folder. serve derives a video's bytes from the length at the end of its
 * path and records every Range header in ranges. Under /gated/ it stalls halfway until the test
 * counts down gate, so a test can pause, cancel or measure a transfer in flight. Background
 * results are awaited by polling, which also runs the main looper so posted callbacks are
 * delivered. tearDown restores the global switches that tests flip and destroys the server.
 */
package net.renrira.videocloud;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File cacheDir = new File(context.getCacheDir(), "videos");
    /**
     * Source handler threads add to this list while the test reads it, hence the synchronized
     * wrapper.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A count of zero lets gated requests pass at once. Tests swap in a fresh latch of one, and
     * volatile lets handler threads see the new latch.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Once any callback runs off the main looper this becomes true and stays true, because of the
     * |= below.
     */
    private volatile boolean offMainThread;
    private HttpServer source;

    private final LocalServer.CachePersistenceCallback callback = new LocalServer.CachePersistenceCallback() {
        private void heard(String event) {
            // Looper.myLooper() is null on a thread without a looper, which also counts as off the
            // main thread.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            events.add(event);
        }

        @Override
        public void onStart(String rid) {
            heard("start " + rid);
        }

        @Override
        public void onProgress(String rid, long position, long total, double speed) {
            heard("progress " + rid);
        }

        @Override
        public void onSuccess(String rid) {
            heard("success " + rid);
        }

        @Override
        public void onFailed(String rid, int errCode, String errMsg) {
            heard("failed " + rid + " " + errCode);
        }
    };

    /** The bytes of a source video: GET /<length> on the source server. */
    private static byte[] video(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes video(n) return the same n bytes in serve and in the test.
        // For example, /300000 serves exactly what video(300000) expects.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /**
     * A loopback source that honours Range; under /gated/ it sends the first half of what was
     * asked and holds the rest until the test opens the gate.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/missing")) {
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The length is the last path segment, so /gated/400000 serves 400,000 bytes.
        byte[] body = video(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
        String range = exchange.getRequestHeaders().getFirst("Range");
        // A null is recorded for requests without Range, so ranges.size() counts every request.
        ranges.add(range);
        int from = 0;
        int to = body.length - 1;
        if (range != null) {
            // The -1 limit keeps the trailing empty part. "bytes=100000-" thus splits into
            // "100000" and "", and to stays at the last byte.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            // On a 300,000-byte video, "bytes=100000-" gives from = 100000 and to = 299999.
            to = bounds[1].isEmpty() ? to : Math.min(to, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // In that example the length is 299999 + 1 - 100000 = 200,000; the status is 206 only when
        // a Range was sent.
        exchange.sendResponseHeaders(range != null ? 206 : 200, to + 1 - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // For a whole 400,000-byte body, half is 200,000, so the first write sends 200,000
            // bytes.
            int half = from + (to + 1 - from) / 2;
            out.write(body, from, half - from);
            if (path.startsWith("/gated/")) {
                // The flush puts the first half on the wire before the wait; without it, tests
                // waiting for copy.length() > 0 could see nothing.
                out.flush();
                // If the gate stays shut for ten seconds, the rest is sent anyway.
                gate.await(10, TimeUnit.SECONDS);
            }
            out.write(body, half, to + 1 - half);
        } catch (InterruptedException e) {
            // An HttpHandler may throw only IOException, so the interruption is wrapped in one.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + source.getAddress().getPort() + path;
    }

    private static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Polls every 10 ms for up to ten seconds, running the main looper's queued tasks each round
     * so callbacks posted there fire; the test fails on timeout.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            pause(10);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static long cached(String rid) {
        LocalServer.CachedSize size = new LocalServer.CachedSize();
        // The lookup goes by resource id alone, with a null URL.
        LocalServer.getFileCachedSize(rid, null, size);
        return size.cachedSize;
    }

    private void connect(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so it is set by reflection on the hidden field.
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private boolean start(Map<String, Object> params) {
        return LocalServer.initialize(context, cacheDir.getPath(), "device", "business", params);
    }

    @Before
    public void setUp() throws IOException {
        source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/", this::serve);
        // The default executor handles requests on one thread, so a stalled /gated/ request would
        // block all others; a cached pool serves each request on its own thread.
        source.setExecutor(Executors.newCachedThreadPool());
        source.start();
        connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        // initialize fails unless the plugin is valid, as the first test shows.
        LocalServerPlugin.getInstance().setDefaultPluginInstalled(true);
    }

    @After
    public void tearDown() {
        LocalServer.setCachePersistenceCallback(null);
        // These switches outlive a test, so they go back to their defaults: cache on and no
        // precaching on mobile.
        LocalServer.enableCache(true);
        LocalServer.enablePrecacheInMobileNetwork(false);
        LocalServer.destroy();
        LocalServerPlugin.getInstance().setDefaultPluginInstalled(false);
        // Opening the gate lets any handler still stalled finish, so it does not hold stop(0) for
        // up to ten seconds.
        gate.countDown();
        source.stop(0);
    }

    @Test
    public void startsOnlyWithAValidPluginAndAUsableFolderAndStops() {
        LocalServerPlugin.getInstance().setDefaultPluginInstalled(false);
        assertFalse(start(null));
        LocalServerPlugin.getInstance().setDefaultPluginInstalled(true);
        // An empty cache folder path makes initialize fail, even with a valid plugin.
        assertFalse(LocalServer.initialize(context, "", "device", "business", null));
        assertFalse(LocalServer.isInitialized());

        assertTrue(start(null));
        assertTrue(LocalServer.isInitialized());
        // The URL is taken before destroy so the test can check that it stops answering
        // afterwards.
        String playUrl = LocalServer.getPlayUrl("v", url("/1000"));

        LocalServer.destroy();
        assertFalse(LocalServer.isInitialized());
        try {
            // With the server destroyed the connection fails, for example by being refused, which
            // raises IOException.
            read(playUrl);
            fail("still serving after destroy");
        } catch (IOException expected) {
        }
    }

    @Test
    public void playsTheSourceThroughLoopbackAndCachesIt() throws IOException {
        assertTrue(start(null));
        String source = url("/300000");

        String playUrl = LocalServer.getPlayUrl("v", source);
        assertTrue(playUrl.startsWith("http://127.0.0.1:"));
        assertArrayEquals(video(300000), read(playUrl));
        assertTrue(LocalServer.isCacheFinished("v", source));
        assertArrayEquals(video(300000), read(playUrl));
        // The one request recorded came from the first read, which had no Range; the second read
        // was served from the cache.
        assertEquals(1, ranges.size());

        LocalServer.enableCache(false);
        assertFalse(LocalServer.isEnableCache());
        // With caching off, getPlayUrl hands back the source URL unchanged.
        assertEquals(source, LocalServer.getPlayUrl("v", source));
    }

    @Test
    public void precachesTheStartAndTellsWhatIsCached() {
        assertTrue(start(null));
        String source = url("/400000");

        // A size of 0 is refused, and nothing is cached yet for "v", so the size lookup also
        // returns false.
        assertFalse(LocalServer.doPrecache("v", source, 0));
        assertFalse(LocalServer.getFileCachedSize("v", source, new LocalServer.CachedSize()));
        assertTrue(LocalServer.doPrecache("v", source, 100000));
        // That is 100,000 of the 400,000 bytes, a quarter of the file.
        await(() -> cached("v") == 100000);

        LocalServer.CachedSize size = new LocalServer.CachedSize();
        assertTrue(LocalServer.getFileCachedSize("v", source, size));
        assertEquals(400000, size.totalSize);
        assertFalse(LocalServer.isCacheFinished("v", source));
        assertEquals(25, LocalServer.getFileAvailedSize("v", source, 10, 100));
        assertEquals(0, LocalServer.getFileAvailedSize("v", source, 50, 100));

        gate = new CountDownLatch(1);
        // The gated source sends half of what is asked and then stalls. cached("w") therefore
        // rises above zero while the precache is still running.
        assertTrue(LocalServer.doPrecache("w", url("/gated/400000"), 300000));
        await(() -> cached("w") > 0);
        assertTrue(LocalServer.cancelPrecache("w"));
        // After the first cancel nothing is running for "w", so a second cancel returns false.
        assertFalse(LocalServer.cancelPrecache("w"));
        gate.countDown();
        // The 300 ms after the gate opens leave time for a precache that ignored the cancel to go
        // on; the cached size must still stay below 300,000.
        pause(300);
        assertTrue(cached("w") < 300000);
    }

    @Test
    public void keepsTheCacheUnderItsLimitLeastRecentlyUsedFirst() throws IOException {
        Map<String, Object> params = new HashMap<>();
        // Under this limit two of the videos of about 400,000 bytes fit but three do not, as the
        // checks at the end show.
        params.put(LocalServer.PARAM_CACHE_SIZE, 1);
        assertTrue(start(params));
        assertFalse(LocalServer.setCacheSize(0));

        read(LocalServer.getPlayUrl("a", url("/400000")));
        // The 20 ms pauses give each use a distinct time, so the least-recently-used order is
        // clear.
        pause(20);
        assertTrue(LocalServer.doPrecache("b", url("/400001"), 400001));
        await(() -> cached("b") == 400001);
        pause(20);
        // Playing "a" again makes it newer than "b", so "b" is the oldest when "c" arrives.
        read(LocalServer.getPlayUrl("a", url("/400000")));
        pause(20);
        assertTrue(LocalServer.doPrecache("c", url("/400002"), 400002));

        // Eviction follows the caching of "c" in the background, hence the wait.
        await(() -> cached("b") == 0);
        assertEquals(400000, cached("a"));
        assertEquals(400002, cached("c"));

        LocalServer.clearCache();
        assertEquals(0, cached("a") + cached("c"));
    }

    @Test
    public void keepsAnOfflineCopyAndReportsOnTheMainThread() throws IOException {
        assertTrue(start(null));
        LocalServer.setCachePersistenceCallback(callback);
        File copy = new File(context.getFilesDir(), "v.mp4");

        assertTrue(LocalServer.cachePersistence("v", url("/300000"), copy.getPath()));
        await(() -> events.contains("success v"));
        assertEquals("start v", events.get(0));
        assertTrue(events.contains("progress v"));
        // The main looper is idled only inside await, so every event arriving there shows the
        // callbacks were posted to the main thread.
        assertFalse(offMainThread);
        assertArrayEquals(video(300000), Files.readAllBytes(copy.toPath()));
        assertTrue(LocalServer.isCachePersistenceFinished("v"));

        // cachePersistence still returns true, because the 404 is found in the background and
        // reported as a failure with E_NOT_VIDEO.
        assertTrue(LocalServer.cachePersistence("x", url("/missing"), new File(context.getFilesDir(), "x.mp4").getPath()));
        await(() -> events.contains("failed x " + LocalServer.E_NOT_VIDEO));

        // After destroy and initialize, a new callback hears the events and the old one doesn't.
        LocalServer.destroy();
        assertTrue(start(null));
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // The proxy records each call as its method name and first argument, the resource id, for
        // example "onSuccess w".
        LocalServer.setCachePersistenceCallback((LocalServer.CachePersistenceCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {LocalServer.CachePersistenceCallback.class},
                (proxy, method, args) -> heard.add(method.getName() + " " + args[0])));
        assertTrue(LocalServer.cachePersistence("w", url("/1000"), new File(context.getFilesDir(), "w.mp4").getPath()));
        await(() -> heard.contains("onSuccess w"));
        assertFalse(events.contains("success w"));
    }

    @Test
    public void pausesAndResumesAnOfflineCopy() throws IOException {
        assertTrue(start(null));
        LocalServer.setCachePersistenceCallback(callback);
        File copy = new File(context.getFilesDir(), "v.mp4");
        gate = new CountDownLatch(1);

        // Nothing is running for "v" yet, so there is nothing to pause.
        assertFalse(LocalServer.pauseCachePersistence("v"));
        assertTrue(LocalServer.cachePersistence("v", url("/gated/400000"), copy.getPath()));
        // A non-empty file means the first half has arrived and the source is stalled, so the copy
        // is mid-transfer.
        await(() -> copy.length() > 0);
        assertTrue(LocalServer.pauseCachePersistence("v"));
        gate.countDown();
        // After the gate opens, 300 ms plus a looper run give a paused copy time to finish or
        // report. Neither may happen.
        pause(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("success v"));
        assertTrue(copy.length() < 400000);

        assertTrue(LocalServer.resumeCachePersistence("v"));
        await(() -> events.contains("success v"));
        assertArrayEquals(video(400000), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelsAnOfflineCopyAndRemovesItsData() {
        assertTrue(start(null));
        LocalServer.setCachePersistenceCallback(callback);
        File copy = new File(context.getFilesDir(), "v.mp4");
        gate = new CountDownLatch(1);

        assertTrue(LocalServer.cachePersistence("v", url("/gated/400000"), copy.getPath()));
        await(() -> copy.length() > 0);
        // Passing true deletes the partial file at once, before the stalled transfer ends.
        assertTrue(LocalServer.cancelCachePersistence("v", true));
        assertFalse(copy.exists());
        gate.countDown();
        pause(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(copy.exists());
        assertFalse(events.contains("success v"));
        // The copy was already cancelled, so a second cancel returns false.
        assertFalse(LocalServer.cancelCachePersistence("v", true));
    }

    @Test
    public void rebuildsAPartialOfflineCopy() throws IOException {
        assertTrue(start(null));
        LocalServer.setCachePersistenceCallback(callback);
        File copy = new File(context.getFilesDir(), "v.mp4");
        // The first 100,000 bytes of the right content stand in for a copy cut short.
        Files.write(copy.toPath(), Arrays.copyOf(video(300000), 100000));

        assertTrue(LocalServer.rebuildPersistence("v", url("/300000"), copy.getPath()));
        await(() -> events.contains("success v"));
        // One request, starting at byte 100,000, shows the rebuild kept the existing bytes and
        // fetched only the rest.
        assertEquals(Arrays.asList("bytes=100000-"), ranges);
        assertArrayEquals(video(300000), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void precachesOnMobileNetworksOnlyWhenAllowed() {
        // The mobile network is set before initialize, so LocalServer starts out on mobile.
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        assertTrue(start(null));
        String source = url("/1000");

        assertFalse(LocalServer.doPrecache("v", source, 1000));
        LocalServer.enablePrecacheInMobileNetwork(true);
        assertTrue(LocalServer.isEnablePrecacheInMobileNetwork());
        assertTrue(LocalServer.doPrecache("v", source, 1000));
        LocalServer.enablePrecacheInMobileNetwork(false);
        assertFalse(LocalServer.doPrecache("w", source, 1000));

        connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        // Broadcasting the change and running the main looper delivers it to any receiver
        // registered for connectivity changes. After that, precaching is allowed again.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocalServer.doPrecache("w", source, 1000));
    }
}
