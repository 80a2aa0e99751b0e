/*
 * Stand-in for the plugin library's install callback that LocalServerPluginHelper proxies by
 * reflection. Written from its callers; test classpath only.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

public interface LiveCloudPluginCallback {
    void onStart(Context context, String plugin);
    void onProgress(Context context, String plugin, int progress);
    void onComplete(Context context, String plugin, boolean success, int errorCode);
    void onCancel(Context context, String plugin);
}
