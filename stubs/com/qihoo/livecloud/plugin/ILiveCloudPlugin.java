/*
 * Stand-in for the plugin library's interface that LocalServerPluginHelper binds by reflection:
 * the error codes it copies into LocalServerPlugin and the download listener and callback types.
 * Written from its callers; test classpath only.
 */
package com.qihoo.livecloud.plugin;

import java.io.File;

public interface ILiveCloudPlugin {

    int ERROR_UNKNOWN = -1;
    int ERROR_SUCCESS = 0;
    int ERROR_CANCEL = 1;
    int ERROR_NOT_INSTALL = 2;
    int ERROR_NO_SPACES = 3;
    int ERROR_CONFIG_DOWNLOAD_FAILED = 4;
    int ERROR_CONFIG_PARSE_FAILED = 5;
    int ERROR_ZIP_DOWNLOAD_FAILED = 6;
    int ERROR_ZIP_MD5_DISMATCH = 7;
    int ERROR_ZIP_UNZIP_FAILED = 8;
    int ERROR_ZIP_FILE_DISMATCH = 9;
    int ERROR_PLUGIN_DELETE_FAILED = 10;
    int ERROR_PLUGIN_LOAD_FAILED = 11;
    int ERROR_INSTALL_RUNNING = 12;
    int ERROR_LOCAL_UPDATE_FAILED = 16;
    int ERROR_LOCAL_UPDATE_OLD_LOADED = 17;

    interface PluginDownloadListener {
        void onDownload(File outdir, String resource, long size, PluginDownloadCallback callback);
    }

    interface PluginDownloadCallback {
        boolean isCancelled();
        void onProgress(int value);
        void onCancel(boolean isCancel);
        void onSuccess();
        void onFailed();
    }
}
