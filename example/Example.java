/*
 * Runs the library the way an app would, under Robolectric, and prints what it sees instead of
 * asserting. It fakes an active WiFi network and starts a JDK HttpServer on loopback that answers
 * every path with the same 200,000 random bytes. It then marks the plugin as built in, initializes
 * LocalServer and plays one video through its play URL. Next it precaches the start of a second
 * video and reports how much of each is cached. The plugin flag is set before initialize because
 * LocalServerTest shows initialize fails without a valid plugin.
 */
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import net.renrira.videocloud.LocalServer;
import net.renrira.videocloud.LocalServerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with the library, run under Robolectric: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The host names no network of its own: the device is on WiFi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so it is written into the hidden field
        // by reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);

        // The videos' own server, on loopback: every path is a video of 200,000 bytes.
        byte[] video = new byte[200000];
        // Seed 1 makes the bytes the same on every run; Arrays.equals below compares the played
        // bytes against this array.
        new Random(1).nextBytes(video);
        // Port 0 lets the system pick a free port, which the base URL reads back.
        HttpServer videos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        videos.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        videos.start();
        String base = "http://127.0.0.1:" + videos.getAddress().getPort();

        LocalServerPlugin.getInstance().setDefaultPluginInstalled(true);
        String cacheDir = new File(context.getCacheDir(), "videos").getPath();
        // The null last argument passes no extra parameters; LocalServerTest passes a map holding
        // PARAM_CACHE_SIZE there.
        System.out.println("initialize: " + LocalServer.initialize(context, cacheDir, "device-1", "example", null));

        // "first" is the resource id that the cache keys on; the returned URL points at 127.0.0.1.
        String playUrl = LocalServer.getPlayUrl("first", base + "/first.mp4");
        System.out.println("play url: " + playUrl);
        try (InputStream in = new URL(playUrl).openStream()) {
            byte[] played = in.readAllBytes();
            System.out.println("played " + played.length + " bytes, the source's own: " + Arrays.equals(video, played));
        }

        // 50000 is the number of bytes to fetch ahead from the start of the second video.
        System.out.println("precache second: " + LocalServer.doPrecache("second", base + "/second.mp4", 50000));
        LocalServer.CachedSize size = new LocalServer.CachedSize();
        // Precaching runs in the background, so this polls up to 100 times, 20 ms apart, for about
        // two seconds in all. If 50,000 bytes never arrive, the loop ends and prints whatever is
        // cached.
        for (int i = 0; i < 100 && size.cachedSize < 50000; i++) {
            Thread.sleep(20);
            // With a null URL the lookup goes by resource id alone, and the result is written into
            // size.
            LocalServer.getFileCachedSize("second", null, size);
        }
        for (String rid : new String[]{"first", "second"}) {
            LocalServer.getFileCachedSize(rid, null, size);
            System.out.println(rid + ": cached " + size.cachedSize + " of " + size.totalSize + " bytes");
        }

        // LocalServerTest shows that play URLs stop answering once destroy returns.
        LocalServer.destroy();
        videos.stop(0);
    }
}
