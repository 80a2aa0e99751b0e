/*
 * Tests LocalServerPlugin's install life cycle. Each test drives a download by hand through a
 * PluginDownloadListener lambda, which reports progress, success, failure or nothing at all
 * through the download callback it is given. The recording callback turns each plugin event into a
 * string in events. Tests compare that list, and the plugin's valid and loaded state, with what
 * should follow. tearDown removes any download and clears the built-in flag, because getInstance
 * hands every test the same object.
 */
package net.renrira.videocloud;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.renrira.videocloud.localserver.SslHelper;

import static net.renrira.videocloud.LocalServerPlugin.ERROR_INSTALL_RUNNING;
import static net.renrira.videocloud.LocalServerPlugin.ERROR_NOT_INSTALL;
import static net.renrira.videocloud.LocalServerPlugin.ERROR_SUCCESS;
import static net.renrira.videocloud.LocalServerPlugin.ERROR_ZIP_DOWNLOAD_FAILED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalServerPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalServerPlugin plugin = LocalServerPlugin.getInstance();
    /**
     * The tests compare the whole list, so both the order and the number of events count.
     */
    private final List<String> events = new ArrayList<>();

    private final LocalServerPlugin.PluginCallback callback = new LocalServerPlugin.PluginCallback() {
        @Override
        public void onStart(Context context) {
            events.add("start");
        }

        @Override
        public void onProgress(Context context, int progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onComplete(Context context, boolean success, int errorCode) {
            events.add("complete " + success + " " + errorCode);
        }

        @Override
        public void onCancel(Context context) {
            events.add("cancel");
        }
    };

    /** Fetches the resource as an app's downloader would: writes it into outdir. */
    private static void fetch(File outdir, String resource) {
        try {
            // Only the file's presence matters: Install.onSuccess in LiveCloudPlugin installs only
            // when the resource is a file, so three bytes are enough.
            Files.write(new File(outdir, resource).toPath(), new byte[]{1, 2, 3});
        } catch (IOException e) {
            // The listener lambdas cannot throw checked exceptions, so an IOException becomes an
            // AssertionError that still fails the test.
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        plugin.removePlugin();
        plugin.setDefaultPluginInstalled(false);
    }

    @Test
    public void installsLoadsAndRemovesThroughTheDownloadListener() {
        LocalServerPlugin.PluginDownloadListener listener = (outdir, resource, size, cb) -> {
            fetch(outdir, resource);
            cb.onProgress(50);
            cb.onSuccess();
        };

        // The listener finishes before the call returns, yet the result is ERROR_NOT_INSTALL, the
        // state when the install began. Success arrives through onComplete with ERROR_SUCCESS
        // instead.
        assertEquals(ERROR_NOT_INSTALL, plugin.checkInstallOrUpdatePlugin(context, listener, callback));
        assertEquals(Arrays.asList("start", "progress 50", "complete true " + ERROR_SUCCESS), events);
        assertTrue(plugin.isPluginInstalled());
        assertTrue(plugin.isPluginValid());
        // The downloaded version is the one LocalServer.getVersion() reports, so the plugin is
        // fetched at the library's own version.
        assertEquals(LocalServer.getVersion(), plugin.getPluginVersion());
        // A valid plugin makes the check return ERROR_SUCCESS at once and adds no events.
        assertEquals(ERROR_SUCCESS, plugin.checkInstallPlugin(context, callback));
        assertEquals(ERROR_SUCCESS, plugin.loadPlugin());
        assertTrue(plugin.isPluginLoaded());

        // The download lands in <filesDir>/plugin/armeabi-v7a/localserver, and removePlugin must
        // delete that folder.
        File dir = new File(context.getFilesDir(), "plugin/armeabi-v7a/localserver");
        assertTrue(dir.isDirectory());
        assertEquals(ERROR_SUCCESS, plugin.removePlugin());
        assertFalse(dir.exists());
        assertFalse(plugin.isPluginValid());
        assertFalse(plugin.isPluginLoaded());
        assertEquals(ERROR_NOT_INSTALL, plugin.loadPlugin());
    }

    @Test
    public void failedCancelledOrMissingDownloadsLeaveItInvalid() {
        // With no listener nothing can be fetched, so this returns ERROR_NOT_INSTALL and adds no
        // events; the first "start" in the list comes from the next line.
        assertEquals(ERROR_NOT_INSTALL, plugin.checkInstallPlugin(context, callback));
        plugin.checkInstallPlugin(context, (outdir, resource, size, cb) -> cb.onFailed(), callback);
        // Success without the resource file in place counts as a failure with
        // ERROR_ZIP_DOWNLOAD_FAILED.
        plugin.checkInstallPlugin(context, (outdir, resource, size, cb) -> cb.onSuccess(), callback);

        AtomicReference<LocalServerPlugin.PluginDownloadCallback> running = new AtomicReference<>();
        // Keeping the callback without ending it leaves this install running, so the next check
        // gets ERROR_INSTALL_RUNNING and no "start".
        plugin.checkInstallPlugin(context, (outdir, resource, size, cb) -> running.set(cb), callback);
        assertEquals(ERROR_INSTALL_RUNNING, plugin.checkInstallPlugin(context, (outdir, resource, size, cb) -> fetch(outdir, resource), callback));
        assertFalse(running.get().isCancelled());
        // Cancelling only raises the flag that isCancelled reads. The downloader must still call
        // onCancel to end the run, which is what produces "cancel".
        plugin.cancelInstallOrUpdatePlugin();
        assertTrue(running.get().isCancelled());
        running.get().onCancel(true);

        String failed = "complete false " + ERROR_ZIP_DOWNLOAD_FAILED;
        // The trace reads as follows: the failed download gives start and failed, the success
        // without a file gives start and failed, and the held install gives start and then cancel.
        assertEquals(Arrays.asList("start", failed, "start", failed, "start", "cancel"), events);
        assertFalse(plugin.isPluginValid());
    }

    @Test
    public void backgroundInstallGoesOnWithoutItsCallback() {
        AtomicReference<File> resource = new AtomicReference<>();
        AtomicReference<LocalServerPlugin.PluginDownloadCallback> running = new AtomicReference<>();
        // The listener keeps the resource file and the callback but does not finish, so the
        // install stays running.
        plugin.checkInstallPlugin(context, (outdir, name, size, cb) -> {
            resource.set(new File(outdir, name));
            running.set(cb);
        }, callback);
        // This detaches the callback from the running install; the download itself goes on.
        plugin.backgroundInstallOrUpdatePlugin();

        fetch(resource.get().getParentFile(), resource.get().getName());
        running.get().onProgress(100);
        running.get().onSuccess();

        // Progress and success went to no callback, so only the first "start" was heard, yet the
        // plugin is still installed.
        assertEquals(Arrays.asList("start"), events);
        assertTrue(plugin.isPluginValid());
    }

    @Test
    public void builtInPluginIsValidWithItsSslFolder() {
        assertFalse(plugin.isDefaultPluginInstalled());
        assertFalse(plugin.isPluginValid());

        plugin.setDefaultPluginInstalled(true);

        assertTrue(plugin.isDefaultPluginInstalled());
        assertTrue(plugin.isPluginValid());
        // With the built-in flag set, the SSL folder path ends in "ssl" plus a separator, and that
        // directory exists.
        String dir = SslHelper.getPluginDir(context);
        assertTrue(dir.endsWith("ssl" + File.separator));
        assertTrue(new File(dir).isDirectory());
    }
}
