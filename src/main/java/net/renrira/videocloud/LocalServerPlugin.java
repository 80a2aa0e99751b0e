/*
 * Keeps one lazily created facade that forwards install, update, load, removal and status queries
 * for the native plugin to LocalServerPluginHelper. It also declares error code constants and the
 * listener and callback interfaces these operations take. LocalServer.initialize asks it whether
 * the plugin is valid before doing anything else. Its only logic of its own is in loadPlugin,
 * which runs an update check with the stored download listener when the plugin is not yet loaded.
 */
package net.renrira.videocloud;

import android.content.Context;

import java.io.File;

import net.renrira.videocloud.localserver.plugin.LocalServerPluginHelper;

public class LocalServerPlugin {

    private static final String V_2_0_1 = "2.0.1.0";
    private static final String V_2_0_2 = "2.0.2.0";

    public static final int ERROR_NO_CLASS = -2;
    public static int ERROR_UNKNOWN = -1;
    public static int ERROR_SUCCESS = 0;
    public static int ERROR_CANCEL = 1;
    public static int ERROR_NOT_INSTALL = 2;
    public static int ERROR_NO_SPACES = 3;
    public static int ERROR_CONFIG_DOWNLOAD_FAILED = 4;
    public static int ERROR_CONFIG_PARSE_FAILED = 5;
    public static int ERROR_ZIP_DOWNLOAD_FAILED = 6;
    public static int ERROR_ZIP_MD5_DISMATCH = 7;
    public static int ERROR_ZIP_UNZIP_FAILED = 8;
    public static int ERROR_ZIP_FILE_DISMATCH = 9;
    public static int ERROR_PLUGIN_DELETE_FAILED = 10;
    public static int ERROR_PLUGIN_LOAD_FAILED = 11;
    public static int ERROR_INSTALL_RUNNING = 12;
    public static int ERROR_LOCAL_UPDATE_FAILED = 16;
    public static int ERROR_LOCAL_UPDATE_OLD_LOADED = 17;

    /**
     * Built with the library name, LocalServer's version, the V_2_0_2 constant and a fixed number,
     * all passed through to the helper as given.
     */
    private LocalServerPluginHelper mPluginHelper = new LocalServerPluginHelper("localserver", LocalServer.getVersion(), V_2_0_2,1302949L);

    protected LocalServerPlugin() {
    }

    private static LocalServerPlugin sInstance = null;

    /**
     * Creation is synchronized, so concurrent first calls share one instance and therefore one
     * helper.
     */
    public static synchronized LocalServerPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new LocalServerPlugin();
        }
        return sInstance;
    }

    public void setDefaultPluginInstalled(boolean installed) {
        mPluginHelper.setDefaultPluginInstalled(installed);
    }

    public boolean isDefaultPluginInstalled() {
        return mPluginHelper.isDefaultPluginInstalled();
    }

    public boolean isPluginInstalled() {
        return mPluginHelper.isPluginInstalled();
    }

    public boolean isPluginValid() {
        return mPluginHelper.isPluginValid();
    }

    public int loadPlugin() {

        // The update check uses a null context and the listener last set, which may be null.
        // Whatever it returns, the method's result comes from the helper's loadPlugin.
        if (!mPluginHelper.isPluginLoaded()) {
            /*
             * 插件未加载的时候会发生更新检查
             * */
            checkUpdatePlugin(null, getPluginDownloadListener());
        }

        return mPluginHelper.loadPlugin();
    }

    public boolean isPluginLoaded() {
        return mPluginHelper.isPluginLoaded();
    }

    public String getPluginVersion() {
        return mPluginHelper.getPluginVersion();
    }

    public void checkUninstallPlugin() {
        mPluginHelper.checkUninstallPlugin();
    }

    /**
     * Both overloads only delegate to checkInstallPlugin, so install and update go through the
     * same helper call.
     */
    public int checkInstallOrUpdatePlugin(Context context, PluginCallback callback) {
        return checkInstallPlugin(context, callback);
    }

    public int checkInstallOrUpdatePlugin(Context context, PluginDownloadListener downloadListener, PluginCallback callback) {
        return checkInstallPlugin(context, downloadListener, callback);
    }

    public int checkInstallPlugin(Context context, PluginCallback callback) {
        return checkInstallPlugin(context, null, callback);
    }

    public int checkInstallPlugin(Context context, PluginDownloadListener downloadListener, PluginCallback callback) {
        return mPluginHelper.checkInstallPlugin(context, downloadListener, callback);
    }

    public int checkUpdatePlugin(Context context, PluginDownloadListener downloadListener) {
        return mPluginHelper.checkUpdatePlugin(context, downloadListener);
    }

    public void cancelInstallOrUpdatePlugin() {
        mPluginHelper.cancelInstallOrUpdatePlugin();
    }

    public void backgroundInstallOrUpdatePlugin() {
        mPluginHelper.backgroundInstallOrUpdatePlugin();
    }

    public int removePlugin() {
        return mPluginHelper .removePlugin();
    }

    /**
     * Stored only for the automatic update check in loadPlugin; the explicit install calls take
     * their own listener.
     */
    public void setPluginDownloadListener(PluginDownloadListener pluginDownloadListener) {
        this.mPluginDownloadListener = pluginDownloadListener;
    }

    protected PluginDownloadListener getPluginDownloadListener() {
        return mPluginDownloadListener;
    }

    private PluginDownloadListener mPluginDownloadListener;

    public long getPluginSize() {
        return mPluginHelper.getPluginSize();
    }

    /*
     * PluginDownloadListener should implement a download callback
     * */
    public interface PluginDownloadListener {

        /*
         * @param outdir  存储目录
         * @param resource 资源名称
         * @param size 资源大小
         * @param callback
         *
         * */
        void onDownload(File outdir, String resource, long size, PluginDownloadCallback callback);
    }

    /*
     * 约定好下载接口
     * */
    public interface PluginDownloadCallback {
        /**
         * Handed to the app's downloader through PluginDownloadListener.onDownload; the downloader
         * reports back through these methods.
         */
        boolean isCancelled();
        void onProgress(int value);
        void onCancel(boolean isCancel);
        void onSuccess();
        void onFailed();
    }

    /**
     * Passed to checkInstallPlugin; each method receives a Context along with its progress or
     * result.
     */
    public interface PluginCallback {
        void onStart(Context context);
        void onProgress(Context context, int progress);
        void onComplete(Context context, boolean success, int errorCode);
        void onCancel(Context context);
    }
}
