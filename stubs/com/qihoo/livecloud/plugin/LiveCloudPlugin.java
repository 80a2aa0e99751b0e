/*
 * Stand-in for the plugin library that LocalServerPluginHelper binds by reflection. It keeps, per
 * plugin name, the app's word that the plugin ships inside it, the version downloaded into the
 * plugin's folder (<filesDir>/plugin/armeabi-v7a/<plugin>/), whether it is loaded, and the install
 * that runs. It has no server of its own: the app's download listener fetches the resource.
 * Written from its callers; test classpath only.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LiveCloudPlugin implements ILiveCloudPlugin {

    private static LiveCloudPlugin sInstance;

    private final Map<String, State> mStates = new HashMap<>();

    private static class State {
        boolean defaultInstalled;
        String version;
        boolean loaded;
        File dir;
        Install install;
    }

    public static synchronized LiveCloudPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new LiveCloudPlugin();
        }
        return sInstance;
    }

    private State state(String plugin) {
        State state = mStates.get(plugin);
        if (state == null) {
            state = new State();
            mStates.put(plugin, state);
        }
        return state;
    }

    public synchronized void setDefaultPluginInstalled(String plugin, boolean installed) {
        state(plugin).defaultInstalled = installed;
    }

    public synchronized boolean isDefaultPluginInstalled(String plugin) {
        return state(plugin).defaultInstalled;
    }

    /**
     * Built in, or that version downloaded (any version for null).
     */
    public synchronized boolean isPluginInstalled(String plugin, String version) {
        State state = state(plugin);
        return state.defaultInstalled || (state.version != null && (version == null || version.equals(state.version)));
    }

    public synchronized boolean isPluginValid(String plugin) {
        return isPluginInstalled(plugin, null);
    }

    public synchronized int loadPlugin(String plugin) {
        if (!isPluginValid(plugin)) {
            return ERROR_NOT_INSTALL;
        }
        state(plugin).loaded = true;
        return ERROR_SUCCESS;
    }

    public synchronized boolean isPluginLoaded(String plugin) {
        return state(plugin).loaded;
    }

    public synchronized String getPluginVersion(String plugin) {
        return state(plugin).version;
    }

    /**
     * Removes a download older than version.
     */
    public synchronized void checkUninstallPlugin(String plugin, String version) {
        String installed = state(plugin).version;
        if (installed != null && compareVersions(installed, version) < 0) {
            removePlugin(plugin);
        }
    }

    public synchronized int checkInstallPlugin(Context context, String plugin, String version,
                                               PluginDownloadListener listener, LiveCloudPluginCallback callback) {
        if (isPluginValid(plugin)) {
            return ERROR_SUCCESS;
        }
        return download(context, plugin, version, listener, callback);
    }

    /**
     * Downloads version when an older one was downloaded before.
     */
    public synchronized int checkUpdatePlugin(Context context, String plugin, String version, PluginDownloadListener listener) {
        String installed = state(plugin).version;
        if (installed == null || compareVersions(installed, version) >= 0) {
            return ERROR_SUCCESS;
        }
        return download(context, plugin, version, listener, null);
    }

    public synchronized void cancelInstallOrUpdatePlugin(String plugin) {
        Install install = state(plugin).install;
        if (install != null) {
            install.cancelled = true;
        }
    }

    /**
     * The running install goes on without reporting to its callback.
     */
    public synchronized void backgroundInstallOrUpdatePlugin(String plugin) {
        Install install = state(plugin).install;
        if (install != null) {
            install.callback = null;
        }
    }

    public synchronized int removePlugin(String plugin) {
        State state = state(plugin);
        if (state.dir != null && !delete(state.dir)) {
            return ERROR_PLUGIN_DELETE_FAILED;
        }
        state.dir = null;
        state.version = null;
        state.loaded = false;
        return ERROR_SUCCESS;
    }

    /**
     * Hands the download to the app's listener; the plugin is installed once its callback
     * reports success with the resource in place.
     */
    private int download(Context context, String plugin, String version,
                         PluginDownloadListener listener, LiveCloudPluginCallback callback) {
        State state = state(plugin);
        if (state.install != null) {
            return ERROR_INSTALL_RUNNING;
        }
        if (context == null || listener == null) {
            return ERROR_NOT_INSTALL;
        }

        state.dir = new File(context.getFilesDir(), "plugin" + File.separator + "armeabi-v7a" + File.separator + plugin);
        state.dir.mkdirs();
        state.install = new Install(context, plugin, version, new File(state.dir, plugin + "-" + version + ".zip"), callback);

        if (callback != null) {
            callback.onStart(context, plugin);
        }
        listener.onDownload(state.dir, state.install.resource.getName(), -1L, state.install);
        return ERROR_NOT_INSTALL;
    }

    private static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            long x = i < as.length ? Long.parseLong(as[i]) : 0;
            long y = i < bs.length ? Long.parseLong(bs[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }

    private class Install implements PluginDownloadCallback {
        final Context context;
        final String plugin;
        final String version;
        final File resource;
        volatile LiveCloudPluginCallback callback;
        volatile boolean cancelled;

        Install(Context context, String plugin, String version, File resource, LiveCloudPluginCallback callback) {
            this.context = context;
            this.plugin = plugin;
            this.version = version;
            this.resource = resource;
            this.callback = callback;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void onProgress(int value) {
            LiveCloudPluginCallback callback = this.callback;
            if (callback != null) {
                callback.onProgress(context, plugin, value);
            }
        }

        @Override
        public void onCancel(boolean isCancel) {
            LiveCloudPluginCallback callback = finish(null);
            if (callback != null) {
                callback.onCancel(context, plugin);
            }
        }

        @Override
        public void onSuccess() {
            complete(resource.isFile() ? version : null);
        }

        @Override
        public void onFailed() {
            complete(null);
        }

        private void complete(String installed) {
            LiveCloudPluginCallback callback = finish(installed);
            if (callback != null) {
                callback.onComplete(context, plugin, installed != null, installed != null ? ERROR_SUCCESS : ERROR_ZIP_DOWNLOAD_FAILED);
            }
        }

        /**
         * Ends this run, installing the version given, and hands back the callback to tell.
         */
        private LiveCloudPluginCallback finish(String installed) {
            synchronized (LiveCloudPlugin.this) {
                State state = state(plugin);
                if (state.install == this) {
                    state.install = null;
                    if (installed != null) {
                        state.version = installed;
                    }
                }
                return callback;
            }
        }
    }
}
