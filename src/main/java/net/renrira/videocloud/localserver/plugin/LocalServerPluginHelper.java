/*
 * Reaches a plugin library only through reflection, so a missing library leaves every call on its
 * fallback instead of failing. The constructor runs init, which gets the library singleton, caches
 * its Method handles and copies the library's error-code constants into LocalServerPlugin's static
 * fields; the constructor then requests an uninstall check. Each public method invokes its cached
 * handle on the singleton with the plugin name and returns a fixed fallback when the singleton or
 * handle is null or the call throws. The install and update checks wrap the app's listener types
 * in dynamic proxies, so library callbacks reach app code and app replies reach the library.
 */
package net.renrira.videocloud.localserver.plugin;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.renrira.videocloud.LocalServerPlugin;

/**
 * 本地服务插件辅助类，此类对LiveCloudPlugin进行封装，主要用于检测插件安装状态、下载插件、加载插件。
 */
public class LocalServerPluginHelper {
    /**
     * 直播云插件库接口
     */
    private Object mLiveCloudPlugin;
    /**
     * Plugin name passed as the first argument to every library call, so one helper serves one
     * plugin.
     */
    private String mPlugin;

    /**
     * Fallback returned by isDefaultPluginInstalled only when the library cannot be reached; it
     * starts true and setDefaultPluginInstalled updates it even when the library call succeeds.
     */
    private boolean mIsDefaultPluginInstalled = true;

    /**
     * Version passed to the install check, the update check and the public uninstall check.
     */
    private String mNowVersion;
    /**
     * Version passed to the uninstall check made by the constructor; replaced by mNowVersion when
     * that starts with 0.0.0.
     */
    private String mMinVersion;
    /**
     * Size given by the caller and returned unchanged by getPluginSize; it is never read from the
     * library.
     */
    private long mFileSize;

    /**
     * Library interface types resolved by name. The install and update checks build dynamic
     * proxies for them and skip the library call while a needed one is null.
     */
    private Class<?> classPluginCallback;
    private Class<?> classPluginDownloadListener;
    private Class<?> classPluginDownloadCallback;

    /**
     * Handles cached by init. A handle left null by a failed lookup makes its wrapper return its
     * fallback without calling the library.
     */
    private Method methodSetDefaultPluginInstalled;
    private Method methodIsDefaultPluginInstalled;
    private Method methodIsPluginInstalled;
    private Method methodIsPluginValid;
    private Method methodLoadPlugin;
    private Method methodIsPluginLoaded;
    private Method methodGetPluginVersion;
    private Method methodCheckUninstallPlugin;
    private Method methodCheckInstallPlugin;
    private Method methodCheckUpdatePlugin;
    private Method methodCancelInstallOrUpdatePlugin;
    private Method methodBackgroundInstallOrUpdatePlugin;
    private Method methodRemovePlugin;

    /**
     * Stores the arguments, binds the library through init and then runs the uninstall check with
     * mMinVersion. init has to run first, because the check is skipped while the singleton or its
     * handle is null.
     */
    public LocalServerPluginHelper(String plugin, String nowVersion, String minVersion, long fileSize) {
        mPlugin = plugin;
        mNowVersion = nowVersion;
        mMinVersion = minVersion;
        mFileSize = fileSize;

        if (mNowVersion != null && mNowVersion.startsWith("0.0.0")) {
            mMinVersion = mNowVersion;
        }

        init();

        if (mLiveCloudPlugin != null && methodCheckUninstallPlugin != null) {
            try {
                methodCheckUninstallPlugin.invoke(mLiveCloudPlugin, mPlugin, mMinVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves every library class, the singleton and all method handles in a single try block.
     * The first failed lookup stops every later one and leaves those fields null, and the wrappers
     * then return their fallbacks.
     */
    private void init() {
        try {
            Class<?> liveCloudPluginClazz = Class.forName("com.qihoo.livecloud.plugin.LiveCloudPlugin");
            classPluginCallback = Class.forName("com.qihoo.livecloud.plugin.LiveCloudPluginCallback");
            classPluginDownloadListener = Class.forName("com.qihoo.livecloud.plugin.ILiveCloudPlugin$PluginDownloadListener");
            classPluginDownloadCallback = Class.forName("com.qihoo.livecloud.plugin.ILiveCloudPlugin$PluginDownloadCallback");
            // getInstance is static, so it is invoked with a null receiver.
            mLiveCloudPlugin = liveCloudPluginClazz.getMethod("getInstance").invoke(null);

            methodSetDefaultPluginInstalled = liveCloudPluginClazz.getMethod("setDefaultPluginInstalled", String.class, boolean.class);
            methodIsDefaultPluginInstalled = liveCloudPluginClazz.getMethod("isDefaultPluginInstalled", String.class);
            methodIsPluginInstalled = liveCloudPluginClazz.getMethod("isPluginInstalled", String.class, String.class);
            methodIsPluginValid = liveCloudPluginClazz.getMethod("isPluginValid", String.class);
            methodLoadPlugin = liveCloudPluginClazz.getMethod("loadPlugin", String.class);
            methodIsPluginLoaded = liveCloudPluginClazz.getMethod("isPluginLoaded", String.class);
            methodGetPluginVersion = liveCloudPluginClazz.getMethod("getPluginVersion", String.class);
            methodCheckUninstallPlugin = liveCloudPluginClazz.getMethod("checkUninstallPlugin", String.class, String.class);
            // The install check's signature uses the library's listener and callback interface
            // types, so those classes must be resolved before this lookup.
            methodCheckInstallPlugin = liveCloudPluginClazz.getMethod("checkInstallPlugin", Context.class, String.class, String.class,
                    classPluginDownloadListener, classPluginCallback);
            methodCheckUpdatePlugin = liveCloudPluginClazz.getMethod("checkUpdatePlugin", Context.class, String.class, String.class, classPluginDownloadListener);
            methodCancelInstallOrUpdatePlugin = liveCloudPluginClazz.getMethod("cancelInstallOrUpdatePlugin", String.class);
            methodBackgroundInstallOrUpdatePlugin = liveCloudPluginClazz.getMethod("backgroundInstallOrUpdatePlugin", String.class);
            methodRemovePlugin = liveCloudPluginClazz.getMethod("removePlugin", String.class);

            Class<?> classILiveCloudPlugin = Class.forName("com.qihoo.livecloud.plugin.ILiveCloudPlugin");
            // getFields returns public fields, including interface constants. Each listed name
            // copies its static int into the matching LocalServerPlugin field. Unlisted names are
            // ignored, and a code the library lacks keeps whatever value LocalServerPlugin already
            // holds.
            Field[] fields = classILiveCloudPlugin.getFields();
            for (Field field : fields) {
                switch (field.getName()) {
                    case "ERROR_UNKNOWN":
                        LocalServerPlugin.ERROR_UNKNOWN = field.getInt(null);
                        break;
                    case "ERROR_SUCCESS":
                        LocalServerPlugin.ERROR_SUCCESS = field.getInt(null);
                        break;
                    case "ERROR_CANCEL":
                        LocalServerPlugin.ERROR_CANCEL = field.getInt(null);
                        break;
                    case "ERROR_NOT_INSTALL":
                        LocalServerPlugin.ERROR_NOT_INSTALL = field.getInt(null);
                        break;
                    case "ERROR_NO_SPACES":
                        LocalServerPlugin.ERROR_NO_SPACES = field.getInt(null);
                        break;
                    case "ERROR_CONFIG_DOWNLOAD_FAILED":
                        LocalServerPlugin.ERROR_CONFIG_DOWNLOAD_FAILED = field.getInt(null);
                        break;
                    case "ERROR_CONFIG_PARSE_FAILED":
                        LocalServerPlugin.ERROR_CONFIG_PARSE_FAILED = field.getInt(null);
                        break;
                    case "ERROR_ZIP_DOWNLOAD_FAILED":
                        LocalServerPlugin.ERROR_ZIP_DOWNLOAD_FAILED = field.getInt(null);
                        break;
                    case "ERROR_ZIP_MD5_DISMATCH":
                        LocalServerPlugin.ERROR_ZIP_MD5_DISMATCH = field.getInt(null);
                        break;
                    case "ERROR_ZIP_UNZIP_FAILED":
                        LocalServerPlugin.ERROR_ZIP_UNZIP_FAILED = field.getInt(null);
                        break;
                    case "ERROR_ZIP_FILE_DISMATCH":
                        LocalServerPlugin.ERROR_ZIP_FILE_DISMATCH = field.getInt(null);
                        break;
                    case "ERROR_PLUGIN_DELETE_FAILED":
                        LocalServerPlugin.ERROR_PLUGIN_DELETE_FAILED = field.getInt(null);
                        break;
                    case "ERROR_PLUGIN_LOAD_FAILED":
                        LocalServerPlugin.ERROR_PLUGIN_LOAD_FAILED = field.getInt(null);
                        break;
                    case "ERROR_INSTALL_RUNNING":
                        LocalServerPlugin.ERROR_INSTALL_RUNNING = field.getInt(null);
                        break;
                    case "ERROR_LOCAL_UPDATE_FAILED":
                        LocalServerPlugin.ERROR_LOCAL_UPDATE_FAILED = field.getInt(null);
                        break;
                    case "ERROR_LOCAL_UPDATE_OLD_LOADED":
                        LocalServerPlugin.ERROR_LOCAL_UPDATE_OLD_LOADED = field.getInt(null);
                        break;
                }
            }
        } catch (Exception e) {
            // The exception is only printed. The helper stays usable, and every wrapper falls
            // back.
            e.printStackTrace();
        }
    }

    /**
     * 设置内建插件文件是否已安装
     */
    public void setDefaultPluginInstalled(boolean defaultPluginInstalled) {
        if (mLiveCloudPlugin != null && methodSetDefaultPluginInstalled != null) {
            try {
                methodSetDefaultPluginInstalled.invoke(mLiveCloudPlugin, mPlugin, defaultPluginInstalled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The local flag is updated whether or not the library call worked, so a later fallback in
        // isDefaultPluginInstalled reflects the last value set here.
        mIsDefaultPluginInstalled = defaultPluginInstalled;
    }

    /**
     * 判断内建插件文件是否已安装
     */
    public boolean isDefaultPluginInstalled() {
        if (mLiveCloudPlugin != null && methodIsDefaultPluginInstalled != null) {
            try {
                // The reflective result is a boxed Boolean, unboxed by the cast. If the call
                // throws, control falls through to the local flag.
                return (boolean) methodIsDefaultPluginInstalled.invoke(mLiveCloudPlugin, mPlugin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mIsDefaultPluginInstalled;
    }

    /**
     * 判断插件是否已安装
     */
    public boolean isPluginInstalled() {
        if (mLiveCloudPlugin != null && methodIsPluginInstalled != null) {
            try {
                // The version argument is passed as null. Without the library, or when the call
                // fails, the plugin counts as not installed.
                return (boolean) methodIsPluginInstalled.invoke(mLiveCloudPlugin, mPlugin, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 判断当前已安装插件是否有效
     */
    public boolean isPluginValid() {
        if (mLiveCloudPlugin != null && methodIsPluginValid != null) {
            try {
                return (boolean) methodIsPluginValid.invoke(mLiveCloudPlugin, mPlugin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An unreachable library counts as an invalid plugin, so it is not reported as usable.
        return false;
    }

    /**
     * 加载已安装插件
     */
    public int loadPlugin() {
        if (mLiveCloudPlugin != null && methodLoadPlugin != null) {
            try {
                return (int) methodLoadPlugin.invoke(mLiveCloudPlugin, mPlugin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Not a library error code: the library was not bound or the call threw.
        return LocalServerPlugin.ERROR_NO_CLASS;
    }

    /**
     * 当前插件是否已加载
     */
    public boolean isPluginLoaded() {
        if (mLiveCloudPlugin != null && methodIsPluginLoaded != null) {
            try {
                return (boolean) methodIsPluginLoaded.invoke(mLiveCloudPlugin, mPlugin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 获取本地已安装的插件版本
     */
    public String getPluginVersion() {
        if (mLiveCloudPlugin != null && methodGetPluginVersion != null) {
            try {
                return (String) methodGetPluginVersion.invoke(mLiveCloudPlugin, mPlugin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null when the library is unreachable or the call fails, so callers must handle a missing
        // version.
        return null;
    }

    /**
     * 检测是否需要卸载已下载的插件
     */
    public void checkUninstallPlugin() {
        if (mLiveCloudPlugin != null && methodCheckUninstallPlugin != null) {
            try {
                // Passes mNowVersion, whereas the constructor passes mMinVersion. The two match
                // only when nowVersion starts with 0.0.0 or both were given equal.
                methodCheckUninstallPlugin.invoke(mLiveCloudPlugin, mPlugin, mNowVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测插件是否已安装
     */
    public int checkInstallPlugin(Context context, LocalServerPlugin.PluginDownloadListener downloadListener, LocalServerPlugin.PluginCallback pluginCallback) {
        // All three library interface types are required, including the download-callback type,
        // even when both app listeners are null. Otherwise the method returns ERROR_NO_CLASS
        // without calling the library.
        if (mLiveCloudPlugin != null && methodCheckInstallPlugin != null
                && classPluginCallback != null && classPluginDownloadListener != null
                && classPluginDownloadCallback != null) {
            try {
                // A null app listener stays null, so the library receives null instead of a proxy.
                Object proxyDownloadListener = null;
                if (downloadListener != null) {
                    // The proxy implements the library's listener interface and forwards
                    // onDownload to the app listener. Calls with any other name do nothing and
                    // return null.
                    proxyDownloadListener = Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{classPluginDownloadListener},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    if (method.getName().equals("onDownload")) {
                                        // args[3] is the library's own download callback, and the
                                        // adapter below turns each app call into a reflective call
                                        // on it. Positions 0 to 2 are a File, a String and a Long,
                                        // cast to match the app listener's signature.
                                        final Object proxyDownloadCallback = args[3];
                                        // The callback handles are looked up on every onDownload
                                        // call. If a method is missing, getMethod throws out of
                                        // invoke before the app listener runs.
                                        final Method methodIsCancelled = classPluginDownloadCallback.getMethod("isCancelled");
                                        final Method methodOnProgress = classPluginDownloadCallback.getMethod("onProgress", int.class);
                                        final Method methodOnCancel = classPluginDownloadCallback.getMethod("onCancel", boolean.class);
                                        final Method methodOnSuccess = classPluginDownloadCallback.getMethod("onSuccess");
                                        final Method methodOnFailed = classPluginDownloadCallback.getMethod("onFailed");

                                        // The app listener runs on whichever thread the library
                                        // calls onDownload from. Through this adapter it can
                                        // report progress, cancellation, success or failure back
                                        // to the library.
                                        downloadListener.onDownload((File) args[0], (String) args[1], (Long) args[2],
                                                new LocalServerPlugin.PluginDownloadCallback() {
                                                    @Override
                                                    public boolean isCancelled() {
                                                        if (methodIsCancelled != null) {
                                                            try {
                                                                return (boolean) methodIsCancelled.invoke(proxyDownloadCallback);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // A failed reflective call reads as not cancelled,
                                                        // so the download keeps going.
                                                        return false;
                                                    }

                                                    @Override
                                                    public void onProgress(int progress) {
                                                        if (methodOnProgress != null) {
                                                            try {
                                                                // progress is boxed to Integer for the reflective
                                                                // call and arrives at the library method as an int.
                                                                methodOnProgress.invoke(proxyDownloadCallback, progress);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancel(boolean switchDownload) {
                                                        if (methodOnCancel != null) {
                                                            try {
                                                                methodOnCancel.invoke(proxyDownloadCallback, switchDownload);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        if (methodOnSuccess != null) {
                                                            try {
                                                                methodOnSuccess.invoke(proxyDownloadCallback);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailed() {
                                                        if (methodOnFailed != null) {
                                                            try {
                                                                methodOnFailed.invoke(proxyDownloadCallback);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                    }

                                    return null;
                                }
                            }
                    );
                }

                // Same null handling as the listener: without an app callback, the library
                // receives null.
                Object proxyPluginCallback = null;
                if (pluginCallback != null) {
                    proxyPluginCallback = Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{classPluginCallback},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    // Dispatch goes by method name only, so overloads sharing a
                                    // name would reach the same branch.
                                    switch (method.getName()) {
                                        case "hashCode":
                                            // Answers with the handler's own hash code, which
                                            // gives the proxy a stable int.
                                            return hashCode();
                                        case "onStart":
                                            // In every handled call args[0] is cast to Context.
                                            // For progress and completion the values start at
                                            // args[2], and args[1] is not forwarded.
                                            pluginCallback.onStart((Context) args[0]);
                                            break;
                                        case "onProgress":
                                            pluginCallback.onProgress((Context) args[0], (Integer) args[2]);
                                            break;
                                        case "onComplete":
                                            // Example: library arguments (ctx, x, true, 0) reach
                                            // the app as onComplete(ctx, true, 0).
                                            pluginCallback.onComplete((Context) args[0], (Boolean) args[2], (Integer) args[3]);
                                            break;
                                        case "onCancel":
                                            pluginCallback.onCancel((Context) args[0]);
                                            break;
                                    }

                                    // None of the handled callbacks returns a value, so null is
                                    // returned for each handled name and for any name not listed.
                                    return null;
                                }
                            }
                    );
                }

                // Passes mNowVersion as the version and returns the library's int status unboxed.
                return (int) methodCheckInstallPlugin.invoke(mLiveCloudPlugin, context, mPlugin, mNowVersion, proxyDownloadListener, proxyPluginCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Also reached when building a proxy throws, because proxy creation sits in the same try
        // block as the library call.
        return LocalServerPlugin.ERROR_NO_CLASS;
    }

    /**
     * 检测插件是否有更新，有更新则下载更新
     */
    public int checkUpdatePlugin(Context context, LocalServerPlugin.PluginDownloadListener downloadListener) {
        // No plugin-callback type is needed, since the update check takes only a download
        // listener. The download-callback type is still required, even for a null listener.
        if (mLiveCloudPlugin != null && methodCheckUpdatePlugin != null && classPluginDownloadListener != null && classPluginDownloadCallback != null) {
            try {
                // The listener proxy below mirrors the one in checkInstallPlugin. It forwards
                // onDownload with args[3] wrapped as an app download callback and returns null for
                // every other call.
                Object proxyDownloadListener = null;
                if (downloadListener != null) {
                    proxyDownloadListener = Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{classPluginDownloadListener},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    if (method.getName().equals("onDownload")) {
                                        final Object proxyDownloadCallback = args[3];
                                        final Method methodIsCancelled = classPluginDownloadCallback.getMethod("isCancelled");
                                        final Method methodOnProgress = classPluginDownloadCallback.getMethod("onProgress", int.class);
                                        final Method methodOnCancel = classPluginDownloadCallback.getMethod("onCancel", boolean.class);
                                        final Method methodOnSuccess = classPluginDownloadCallback.getMethod("onSuccess");
                                        final Method methodOnFailed = classPluginDownloadCallback.getMethod("onFailed");

                                        downloadListener.onDownload((File) args[0], (String) args[1], (Long) args[2],
                                                new LocalServerPlugin.PluginDownloadCallback() {
                                                    @Override
                                                    public boolean isCancelled() {
                                                        if (methodIsCancelled != null) {
                                                            try {
                                                                return (boolean) methodIsCancelled.invoke(proxyDownloadCallback);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        return false;
                                                    }

                                                    @Override
                                                    public void onProgress(int progress) {
                                                        if (methodOnProgress != null) {
                                                            try {
                                                                methodOnProgress.invoke(proxyDownloadCallback, progress);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancel(boolean switchDownload) {
                                                        if (methodOnCancel != null) {
                                                            try {
                                                                methodOnCancel.invoke(proxyDownloadCallback, switchDownload);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        if (methodOnSuccess != null) {
                                                            try {
                                                                methodOnSuccess.invoke(proxyDownloadCallback);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailed() {
                                                        if (methodOnFailed != null) {
                                                            try {
                                                                methodOnFailed.invoke(proxyDownloadCallback);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                    }

                                    return null;
                                }
                            }
                    );
                }

                // The library's update check receives the same mNowVersion as the install check.
                // If the call throws, control falls through to ERROR_NO_CLASS.
                return (int) methodCheckUpdatePlugin.invoke(mLiveCloudPlugin, context, mPlugin, mNowVersion, proxyDownloadListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return LocalServerPlugin.ERROR_NO_CLASS;
    }

    /**
     * 取消插件的安装或更新
     */
    public void cancelInstallOrUpdatePlugin() {
        // Without a bound library the call is skipped, and nothing signals it to the caller.
        if (mLiveCloudPlugin != null && methodCancelInstallOrUpdatePlugin != null) {
            try {
                methodCancelInstallOrUpdatePlugin.invoke(mLiveCloudPlugin, mPlugin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 后台安装或更新插件
     */
    public void backgroundInstallOrUpdatePlugin() {
        // Like cancellation, this returns nothing, so a missing library or a failed call is
        // visible only in the printed stack trace.
        if (mLiveCloudPlugin != null && methodBackgroundInstallOrUpdatePlugin != null) {
            try {
                methodBackgroundInstallOrUpdatePlugin.invoke(mLiveCloudPlugin, mPlugin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 去除插件
     */
    public int removePlugin() {
        if (mLiveCloudPlugin != null && methodRemovePlugin != null) {
            try {
                return (int) methodRemovePlugin.invoke(mLiveCloudPlugin, mPlugin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Not a library error code: the library was not bound or the call threw.
        return LocalServerPlugin.ERROR_NO_CLASS;
    }

    /**
     * 获取插件大小
     */
    public long getPluginSize() {
        // Comes from the constructor argument, so it can differ from the Long the library passes
        // to onDownload.
        return mFileSize;
    }
}
