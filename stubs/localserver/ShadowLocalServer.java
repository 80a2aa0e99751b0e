/*
 * Stand-in for the native library "localserver" behind LocalServer's native methods: a Robolectric
 * shadow that implements all seventeen in Java, as a small caching HTTP server on 127.0.0.1.
 * Cache entries are files in <cacheDir>/cache/, least recently used first out; offline copies go
 * to the paths that the app gives. Test classpath only.
 */
package localserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.renrira.videocloud.LocalServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(LocalServer.class)
public class ShadowLocalServer {

    private static final String TAG = "localserver";

    private static volatile int sLogLevel = LocalServer.LOG_NONE;
    private static volatile boolean sNetwork = true;
    private static volatile boolean sPrecache = true;
    private static volatile LocalServer.CachePersistenceCallback sCallback;

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static File sCacheDir;
    private static long sCacheLimit;

    private static final Map<String, String> sUrls = new ConcurrentHashMap<>();
    private static final Map<String, Long> sTotals = new ConcurrentHashMap<>();
    private static final Map<String, Fetch> sPrecaches = new ConcurrentHashMap<>();
    private static final Map<String, Fetch> sPersistences = new ConcurrentHashMap<>();
    private static final Set<Fetch> sRunning = ConcurrentHashMap.newKeySet();

    /** One download of a source into a file: a cache entry or an offline copy. */
    private static class Fetch {
        final String rid;
        final String url;
        final File file;
        final long end;
        final boolean persistence;
        volatile boolean cancelled;
        volatile boolean removeData;
        private boolean mPaused;

        Fetch(String rid, String url, File file, long end, boolean persistence) {
            this.rid = rid;
            this.url = url;
            this.file = file;
            this.end = end;
            this.persistence = persistence;
        }

        synchronized void pause(boolean paused) {
            mPaused = paused;
            notifyAll();
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        synchronized void awaitResume() throws InterruptedIOException {
            while (mPaused && !cancelled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
    }

    /** A failure that the persistence callback reports with one of LocalServer's E_* codes. */
    private static class Failure extends IOException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    @Implementation
    protected static void Initialize(String cacheDir, String deviceId, String businessId, Map<String, Object> params) {
        sCacheDir = new File(cacheDir, "cache");
        sCacheDir.mkdirs();
        Object cacheSize = params.get(LocalServer.PARAM_CACHE_SIZE);
        sCacheLimit = cacheSize != null ? Long.parseLong(cacheSize.toString()) * 1024 * 1024 : 0;
        try {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sServer.createContext("/", ShadowLocalServer::serve);
        sExecutor = Executors.newCachedThreadPool();
        sServer.setExecutor(sExecutor);
        sServer.start();
        log(LocalServer.LOG_INFO, "serving on port " + sServer.getAddress().getPort() + ", cache " + sCacheDir);
        trim();
    }

    @Implementation
    protected static void Destroy() {
        for (Fetch fetch : sRunning) {
            fetch.cancel();
        }
        sPrecaches.clear();
        sPersistences.clear();
        sUrls.clear();
        sTotals.clear();
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
        }
        log(LocalServer.LOG_INFO, "stopped");
    }

    @Implementation
    protected static void SetLogLevel(int level) {
        sLogLevel = level;
    }

    @Implementation
    protected static void SetCacheSize(int cacheSize) {
        sCacheLimit = cacheSize * 1024L * 1024L;
        trim();
    }

    @Implementation
    protected static void ClearCache() {
        File[] entries = sCacheDir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                entry.delete();
            }
        }
    }

    @Implementation
    protected static String GetPlayUrl(String rid, String url) {
        if (!sNetwork) {
            return url;
        }
        sUrls.put(rid, url);
        try {
            return "http://127.0.0.1:" + sServer.getAddress().getPort() + "/" + URLEncoder.encode(rid, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static int DoPrecache(final String rid, String url, int preCacheSize) {
        if (!sNetwork || !sPrecache) {
            log(LocalServer.LOG_INFO, "precache of " + rid + " refused: network " + sNetwork + ", precache " + sPrecache);
            return -1;
        }
        final Fetch fetch = new Fetch(rid, url, entry(rid), preCacheSize, false);
        cancel(sPrecaches.put(rid, fetch));
        start(fetch, () -> {
            long held = fetch.file.length();
            if (held < fetch.end) {
                copy(fetch, open(fetch, held), held, null);
            }
            trim();
        });
        return 0;
    }

    @Implementation
    protected static int CancelPrecache(String rid) {
        return cancel(sPrecaches.remove(rid));
    }

    @Implementation
    protected static int GetFileCachedSize(String rid, String url, LocalServer.CachedSize cachedSize) {
        Fetch persistence = sPersistences.get(rid);
        File file = persistence != null ? persistence.file : entry(rid);
        Long total = sTotals.get(rid);
        if (!file.exists() && total == null) {
            return -1;
        }
        cachedSize.cachedSize = file.length();
        cachedSize.totalSize = total != null ? total : 0;
        return 0;
    }

    @Implementation
    protected static long GetFileAvailedSize(String rid, String url, long currsize) {
        LocalServer.CachedSize cachedSize = new LocalServer.CachedSize();
        if (GetFileCachedSize(rid, url, cachedSize) != 0 || currsize > cachedSize.cachedSize) {
            return 0;
        }
        return cachedSize.cachedSize;
    }

    @Implementation
    protected static void SetCachePersistenceCB(LocalServer.CachePersistenceCallback cachePersistenceCallback) {
        sCallback = cachePersistenceCallback;
    }

    /**
     * Mode 0 downloads the whole source afresh; mode 1 keeps what the file holds and asks the
     * source for the rest with a Range request.
     */
    @Implementation
    protected static int CachePersistence(final String rid, String url, String cacheFilePath, int mode) {
        final Fetch fetch = new Fetch(rid, url, new File(cacheFilePath), -1, true);
        if (mode == 0) {
            fetch.file.delete();
        }
        cancel(sPersistences.put(rid, fetch));
        start(fetch, () -> {
            LocalServer.CachePersistenceCallback callback = sCallback;
            if (callback != null) {
                callback.onStart(rid);
            }
            long held = fetch.file.length();
            HttpURLConnection connection = open(fetch, held);
            if (connection != null) {
                copy(fetch, connection, held, null);
            }
            callback = sCallback;
            if (!fetch.cancelled && callback != null) {
                callback.onSuccess(rid);
            }
        });
        return 0;
    }

    @Implementation
    protected static int CancelCachePersistence(String rid, int removeData) {
        Fetch fetch = sPersistences.remove(rid);
        if (fetch == null) {
            return -1;
        }
        fetch.removeData = removeData == 1;
        fetch.cancel();
        if (fetch.removeData) {
            fetch.file.delete();
        }
        return 0;
    }

    @Implementation
    protected static int PauseCachePersistence(String rid, int pause) {
        Fetch fetch = sPersistences.get(rid);
        if (fetch == null) {
            return -1;
        }
        fetch.pause(pause == 1);
        return 0;
    }

    @Implementation
    protected static void EnableNetwork(int enable) {
        sNetwork = enable != 0;
    }

    @Implementation
    protected static void EnablePrecache(int enable) {
        sPrecache = enable != 0;
    }

    @Implementation
    protected static void ClearDNSCache() {
        // Sources are fetched with HttpURLConnection, which resolves names through the JVM; this
        // stand-in keeps no DNS cache of its own to clear.
    }

    private static File entry(String rid) {
        try {
            return new File(sCacheDir, URLEncoder.encode(rid, "UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int cancel(Fetch fetch) {
        if (fetch == null) {
            return -1;
        }
        fetch.cancel();
        return 0;
    }

    private static void start(final Fetch fetch, final Job job) {
        Thread thread = new Thread(() -> run(fetch, job), "localserver " + fetch.rid);
        thread.setDaemon(true);
        thread.start();
    }

    private static void run(Fetch fetch, Job job) {
        sRunning.add(fetch);
        try {
            job.run();
        } catch (IOException e) {
            log(LocalServer.LOG_WARN, "fetch of " + fetch.rid + " failed: " + e);
            LocalServer.CachePersistenceCallback callback = sCallback;
            if (fetch.persistence && !fetch.cancelled && callback != null) {
                int code = e instanceof Failure ? ((Failure) e).code : LocalServer.E_FILE_IO_FAILED;
                callback.onFailed(fetch.rid, code, e.getMessage());
            }
        } finally {
            sRunning.remove(fetch);
            sPrecaches.remove(fetch.rid, fetch);
            if (fetch.removeData) {
                fetch.file.delete();
            }
        }
    }

    /**
     * Asks the source for its bytes from `from` on (up to the fetch's end, when it has one) and
     * notes the source's length. Null when the file already holds the whole source.
     */
    private static HttpURLConnection open(Fetch fetch, long from) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fetch.url).openConnection();
        if (from > 0 || fetch.end > 0) {
            connection.setRequestProperty("Range", "bytes=" + from + "-" + (fetch.end > 0 ? fetch.end - 1 : ""));
        }
        int code = connection.getResponseCode();
        if (code == 416 && from > 0) {
            return null;
        }
        if (code >= 400) {
            throw new Failure(code == 401 || code == 403 ? LocalServer.E_ACCESS_DENIED : LocalServer.E_NOT_VIDEO, "HTTP " + code + " from " + fetch.url);
        }
        long total = connection.getContentLengthLong();
        String range = connection.getHeaderField("Content-Range");
        if (code == 206) {
            total = range != null && range.matches("bytes .*/\\d+") ? Long.parseLong(range.substring(range.indexOf('/') + 1)) : -1;
        }
        if (total > 0) {
            sTotals.put(fetch.rid, total);
        }
        return connection;
    }

    /**
     * Writes the source's answer into the fetch's file from `from` on (from 0 when the source sent
     * the whole of it), and into out as well when out is given, until the fetch's end or a cancel.
     */
    private static void copy(Fetch fetch, HttpURLConnection connection, long from, OutputStream out) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            from = 0;
        }
        if (connection.getContentLengthLong() > fetch.file.getAbsoluteFile().getParentFile().getUsableSpace()) {
            throw new Failure(LocalServer.E_NO_SPACE, "no space for " + fetch.file);
        }
        Long total = sTotals.get(fetch.rid);
        long start = System.currentTimeMillis();
        try (InputStream in = connection.getInputStream();
             RandomAccessFile file = new RandomAccessFile(fetch.file, "rw")) {
            file.setLength(from);
            file.seek(from);
            byte[] buffer = new byte[16 * 1024];
            long position = from;
            int n;
            while (!fetch.cancelled && (fetch.end < 0 || position < fetch.end) && (n = in.read(buffer)) > 0) {
                if (fetch.end > 0) {
                    n = (int) Math.min(n, fetch.end - position);
                }
                file.write(buffer, 0, n);
                if (out != null) {
                    out.write(buffer, 0, n);
                }
                position += n;
                LocalServer.CachePersistenceCallback callback = sCallback;
                if (fetch.persistence && callback != null) {
                    double speed = (position - from) * 1000.0 / Math.max(1, System.currentTimeMillis() - start);
                    callback.onProgress(fetch.rid, position, total != null ? total : 0, speed);
                }
                fetch.awaitResume();
            }
        }
    }

    /**
     * Serves GET /<rid>: from the cache entry when it holds the whole source, else from the
     * source, writing the entry as the bytes pass.
     */
    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String rid = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8");
            String url = sUrls.get(rid);
            if (url == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            File entry = entry(rid);
            Long total = sTotals.get(rid);
            if (total != null && entry.length() == total) {
                log(LocalServer.LOG_DEBUG, "serving " + rid + " from the cache");
                entry.setLastModified(System.currentTimeMillis());
                exchange.sendResponseHeaders(200, total);
                Files.copy(entry.toPath(), exchange.getResponseBody());
                return;
            }
            log(LocalServer.LOG_DEBUG, "serving " + rid + " from " + url);
            final Fetch fetch = new Fetch(rid, url, entry, -1, false);
            run(fetch, () -> {
                HttpURLConnection connection = open(fetch, 0);
                long length = connection.getContentLengthLong();
                exchange.sendResponseHeaders(200, length > 0 ? length : 0);
                copy(fetch, connection, 0, exchange.getResponseBody());
                trim();
            });
        } finally {
            exchange.close();
        }
    }

    /** While the cache holds more than its limit, the least recently used entries go. */
    private static synchronized void trim() {
        File[] entries = sCacheDir.listFiles();
        if (sCacheLimit <= 0 || entries == null) {
            return;
        }
        Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File entry : entries) {
            size += entry.length();
        }
        for (int i = 0; size > sCacheLimit && i < entries.length; i++) {
            size -= entries[i].length();
            entries[i].delete();
            log(LocalServer.LOG_INFO, "evicted " + entries[i].getName());
        }
    }

    private static void log(int level, String message) {
        if (level <= sLogLevel) {
            Log.println(level <= LocalServer.LOG_WARN ? Log.WARN : Log.DEBUG, TAG, message);
        }
    }
}
