/*
 * Builds the plugin directory path under the app's files directory and creates it if missing. The
 * last segment depends on whether the default plugin is installed. isX86 checks whether the device
 * CPU ABI contains x86.
 */
package net.renrira.videocloud.localserver;

import android.content.Context;
import android.os.Build;

import java.io.File;

import net.renrira.videocloud.LocalServerPlugin;

public class SslHelper {

    public static String getPluginDir(Context context) {
        // Example result: <filesDir>/plugin/armeabi-v7a/ssl/, ending in a separator so callers can
        // append a file name.
        String pluginDir = context.getFilesDir().getAbsolutePath() + File.separator + "plugin" + File.separator
                + getCurrentAbi() + File.separator + getPluginTag() + File.separator;

        File file = new File(pluginDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        return pluginDir;
    }

    private static String getCurrentAbi() {
        return "armeabi-v7a";
    }

    private static String getPluginTag() {
        // Reads the shared LocalServerPlugin singleton, so the folder switches when that flag
        // changes.
        return LocalServerPlugin.getInstance().isDefaultPluginInstalled() ? "ssl" : "localserver";
    }

    public static boolean isX86() {
        return Build.CPU_ABI != null && Build.CPU_ABI.toLowerCase().contains("x86");
    }
}
