/*
 * Wraps a native caching video proxy behind static methods. initialize checks the cache directory,
 * loads the native library and hands the configuration to native code. After that, each public
 * cache call checks sInit and its arguments, then forwards to a private native method;
 * int-returning calls treat a native 0 as success. Static state (init flag, application context,
 * log level, cache and mobile-precache switches, callback proxy) is written by initialize, destroy
 * and the setters. Network changes from NetworkStateMonitor reach checkCurrentNetwork through
 * sNetworkChangeListener. Cache persistence events from native code are reposted to the app on the
 * main thread.
 */
package net.renrira.videocloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.renrira.videocloud.localserver.SslHelper;

public class LocalServer
{
	private static final String TAG = "LocalServer";
	
	/////// log ///////////
	public static final int LOG_NONE = 0;
	public static final int LOG_FATAL = 1;
	public static final int LOG_WARN = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;

	private static final String VERSION = "2.0.3.18042602";
	
	/**
	 * Set only after native Initialize has run and cleared again by destroy; the cache calls below
	 * return a neutral value while it is false.
	 */
	private static boolean sInit = false;
	private static Context sContext = null;
	
	// for test: set when "__DEBUG__" exists in the cache dir, bypasses the local server
	private static boolean sTestClose = false;
	
	/**
	 * Holds the level last accepted by setLogLevel; besides the native setting, any value other
	 * than LOG_NONE turns on the Java logging in this class.
	 */
	private static int sLogLevel = LOG_NONE;
	
	/**
	 * Non-null only while an app callback is registered; destroy and a null
	 * setCachePersistenceCallback both clear it.
	 */
	private static CachePersistenceCallbackProxy sCachePersistenceCallback;
	
	private static boolean sEnablePrecacheInMobileNetwork = false;
	
	/**
	 * Starts true; enableCache reaches native code only when the requested value differs from this
	 * one.
	 */
	private static boolean sEnableCache = true;
	
	public static final String PARAM_CACHE_SIZE = "param_cache_size";
	
	/**
	 * Added by initialize on non-x86 devices to carry the plugin directory to native code.
	 */
	private static final String PARAM_SSL_PATH = "param_ssl_path";

	/**
	 * Tries a loader class found by reflection first, calling its static loadLibrary with the
	 * library name. Any Throwable there (class or method absent, load error) falls back to
	 * System.loadLibrary. A failure of that is only logged, so a missing library shows up later as
	 * an UnsatisfiedLinkError from the first native call.
	 */
	private static void loadLibrary(Context context) {
		try {
			Class<?> loadManagerClazz = Class.forName("com.qihoo.livecloud.tools.LocalSoLoadManager");
			Method loadLibraryMethod = loadManagerClazz.getMethod("loadLibrary", String.class);
			loadLibraryMethod.invoke(null, "localserver");
		} catch (Throwable e) {
			Log.d(TAG, "loadLibrary localserver failed by relinker, e=" + e.getMessage());

			try {
				System.loadLibrary("localserver");
			} catch (Throwable ee) {
				Log.d(TAG, "loadLibrary localserver failed, e=" + ee.getMessage());
			}
		}
	}
	
	/**
	 * Runs when the class is first used, so native methods such as SetLogLevel can link even
	 * before initialize.
	 */
	static 
	{
		loadLibrary(null);
	}
	
	/**
	 * 初始化 LocalServer
	 * @param context 上下文
	 * @param cacheDir 缓存目录
	 * @param deviceId 设备标识
	 * @param businessId 业务标识
	 * @param params
	 * 	  param_cache_size ： 缓存上限，单位：MB
	 */
	public synchronized static boolean initialize(Context context,
			String cacheDir, String deviceId, String businessId, Map<String, Object> params)
	{
		if (sInit)
		{
			return true;
		}

		// Plugin validity is checked before the directory is touched, so an invalid plugin fails
		// with no side effects.
		if (!LocalServerPlugin.getInstance().isPluginValid()) {
			return false;
		}

		if (TextUtils.isEmpty(cacheDir) ||
				TextUtils.isEmpty(deviceId))
		{
			return false;
		}

        File file = new File(cacheDir);
        if (!file.exists()) {

			// The result of mkdirs is not used; existence is checked again instead, which also
			// passes if the directory appeared by other means.
			file.mkdirs();

			if (!file.exists()) {
				return false;
			}
		}

		if (!file.canRead() || !file.canWrite()) {
			return false;
		}

		// The application context is kept so the static field does not pin an Activity; a null
		// context throws here, after the directory checks.
		sContext = context.getApplicationContext();

		loadLibrary(sContext);

		if (params == null)
		{
			// The map is written to below, so a null map is replaced by a new one; a caller's own
			// map is modified in place.
			params = new HashMap<String, Object>();
		}

		if (!SslHelper.isX86()) {
			params.put(PARAM_SSL_PATH, SslHelper.getPluginDir(sContext));
		}
		
		// A null businessId reaches native code as an empty string, together with the possibly
		// extended params map.
		Initialize(cacheDir, deviceId, businessId != null ? businessId : "", params);
		
		// Set before the receiver is registered, so a registration failure still leaves the server
		// initialized.
		sInit = true;
		
		// just for debug
		if (new File(cacheDir, "__DEBUG__").exists())
		{
			sTestClose = true;
		}

		// A registration failure is caught and only logged when logging is on; precaching still
		// gets an initial setting from checkCurrentNetwork below.
		try
		{
			NetworkStateMonitor.getInstance().registerNetReceiver(sContext, sNetworkChangeListener);
		}
		catch (Throwable e)
		{
			if (sLogLevel != LOG_NONE)
			{
				Log.d(TAG, "registerNetReceiver failed, e=" + e.getMessage());
			}
		}

		// Applies the precache rule for the network present right now instead of waiting for the
		// first broadcast.
		checkCurrentNetwork();
		
		return true;
	}
	
	private static native void Initialize(String cacheDir,
			String deviceId, String businessId, Map<String, Object> params);
	
	public synchronized static boolean isInitialized()
	{
		return sInit;
	}
	
	/**
	 * 销毁 LocalServer
	 */
	public synchronized static void destroy()
	{
		if (sInit)
		{
			// The receiver is unregistered before native Destroy, so later connectivity broadcasts
			// no longer call into native code.
			NetworkStateMonitor.getInstance().unRegisterNetReceiver(sContext);
			
			Destroy();
			
			if (sCachePersistenceCallback != null)
			{
				// Clearing the proxy makes runnables already queued on the main thread find a null
				// callback and do nothing.
				sCachePersistenceCallback.destroy();
				sCachePersistenceCallback = null;
			}
			
			sContext = null;
			sInit = false;
		}
	}
	
	private static native void Destroy();
	
	/**
	 * 获取 LocalServer 版本
	 */
	public static String getVersion()
	{
		return VERSION;
	}

	/**
	 * 设置 LocalServer 日志级别
	 */
	public static void setLogLevel(int level)
	{
		// Only LOG_NONE..LOG_DEBUG is accepted; other values are silently ignored. This
		// works before initialize, and a missing library is caught.
		if (level >= LOG_NONE && level <= LOG_DEBUG)
		{
			sLogLevel = level;
			
			try
			{
				SetLogLevel(level);
			}
			catch (UnsatisfiedLinkError e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private static native void SetLogLevel(int level);
	
	/**
	 * 设置缓存上限，单位：MB
	 */
	public static boolean setCacheSize(int cacheSize)
	{
		if (!sInit)
		{
			return false;
		}
		
		// Zero and negative sizes are rejected without a native call; the unit is megabytes, as
		// for PARAM_CACHE_SIZE.
		if (cacheSize > 0)
		{
			SetCacheSize(cacheSize);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private static native void SetCacheSize(int cacheSize);
	
	/**
	 * 清除缓存
	 */
	public static void clearCache()
	{
		if (!sInit)
		{
			return;
		}
		
		ClearCache();
	}
	
	private static native void ClearCache();

	/**
	 * 替换源地址
	 * @param rid 资源标识符
	 * @param url 源地址
	 * @return 播放地址
	 *
	 */
	public static String  getPlayUrl(String rid, String url)
	{
		if (!sInit)
		{
			// Each early return hands back the caller's url untouched (untrimmed, possibly null or
			// empty), so playback goes straight to the source whenever the proxy is not used.
			return url;
		}

		if (TextUtils.isEmpty(rid) ||
				TextUtils.isEmpty(url))
		{
			return url;
		}

		if (sTestClose)
		{
			return url;
		}

		// Only the native path trims the url, so surrounding whitespace never reaches native code.
		return GetPlayUrl(rid, url.trim());
	}

	private static native String GetPlayUrl(String rid, String url);
	
	/**
	 * 预缓存一个视频
	 * @param rid 资源标识符
	 * @param url 源地址
	 * @param preCacheSize 预缓存大小
	 */
	public static boolean doPrecache(String rid, String url, int preCacheSize)
	{
		if (!sInit)
		{
			return false;
		}
		
		if (TextUtils.isEmpty(rid) ||
				TextUtils.isEmpty(url) ||
				preCacheSize <= 0)
		{
			return false;
		}
		
		// In test mode, precaching is skipped but reported as successful.
		if (sTestClose)
		{
			return true;
		}
		
		// A native 0 means success; any other return value becomes false.
		return DoPrecache(rid, url.trim(), preCacheSize) == 0;
	}
	
	private static native int DoPrecache(String rid, String url, int preCacheSize);
	
	/**
	 * 取消预缓存
	 * @param rid 资源标识符
	 */
	public static boolean cancelPrecache(String rid)
	{
		if (!sInit)
		{
			return false;
		}
		
		if (TextUtils.isEmpty(rid))
		{
			return false;
		}
		
		return CancelPrecache(rid) == 0;
	}
	
	private static native int CancelPrecache(String rid);
	
	/**
	 * Out-parameter that native GetFileCachedSize fills in; read it only after the call has
	 * returned true.
	 */
	public static class CachedSize
	{
		public long cachedSize;
		public long totalSize;
	}
	
	/**
	 * 获取视频已缓存的大小
	 * @param rid 资源标识符
	 * @param url 源地址
	 * @param cachedSize 存放大小的结构体
	 * @return 是否成功
	 */
	public static boolean getFileCachedSize(String rid, String url, CachedSize cachedSize)
	{
		if (!sInit)
		{
			return false;
		}
		
		if (TextUtils.isEmpty(rid))
		{
			return false;
		}
		
		// Unlike the other calls, url may be null or empty and is passed through as is. The
		// persistence size queries rely on this by passing an empty string.
		return GetFileCachedSize(rid, url != null ? url.trim() : null, cachedSize) == 0;
	}
	
	private static native int GetFileCachedSize(String rid, String url, CachedSize cachedSize);

	/**
	 * 判断视频是否已经完整缓存
	 * @param rId 资源标识符
	 * @param url 待判断的url，也可用播放串
	 */
	public static boolean isCacheFinished(String rId, String url)
	{
		if (!sInit) {
			return false;
		}

		if (TextUtils.isEmpty(rId)) {
			return false;
		}

		boolean isFinished = false;
		CachedSize s = new CachedSize();
		if (getFileCachedSize(rId, url, s)) {
			// A totalSize of 0 never counts as finished, so an entry with no known size is not
			// reported complete.
			if (s.totalSize > 0) {
				isFinished = (s.cachedSize == s.totalSize);
			}
		}

		return isFinished;
	}

	/*
	*  获取百分比视频可用的大小
	* */

	public static int getFileAvailedSize (String rId, String url, int currentPosition, int curritemDuration)
	{
		// -1 means no answer: not initialized, empty rId or url, negative position, non-positive
		// duration, or a failed or zero-size lookup. 0 means the native side reported nothing
		// available.
		if (!sInit) {
			return -1;
		}

		if (TextUtils.isEmpty(rId) || TextUtils.isEmpty(url)) {
			return -1;
		}

		if (currentPosition < 0 || curritemDuration <= 0) {
			return -1;
		}

		CachedSize s = new CachedSize();
		if (getFileCachedSize(rId, url, s)) {
			if (s.totalSize > 0) {
				// Scales the position into the file proportionally, then scales the native answer
				// back by the same ratio. Example: totalSize 1,000,000, position 30, duration 120
				// gives currsize 250,000. A native result of 600,000 then gives 120*600000/1000000
				// = 72. The products are computed in long, so large sizes do not overflow int.
				long currsize = s.totalSize * currentPosition / curritemDuration;
				long result = GetFileAvailedSize(rId, url, currsize);
				if (result <= 0) {
					return 0;
				}
				return (int) (curritemDuration * result / s.totalSize);
			}
			return -1;
		}

		return -1;
	}

	private static native long GetFileAvailedSize(String rid, String url, long currsize);

	
	public static interface CachePersistenceCallback
	{
		// this filed indicates the whole task start
		public void onStart(String rid);
		// return bytes downloaded
		public void onProgress(String rid, long position, long total, double speed);
		// this filed indicates the whole task success
		public void onSuccess(String rid);
		// this filed indicates the whole task failed
		public void onFailed(String rid, int errCode, String errMsg);
	}
	
	/**
	 * Forwards events from native code to the app callback by posting each one to the main looper.
	 * Every runnable reads the field again when it runs, so events queued before destroy are
	 * dropped.
	 */
	private static class CachePersistenceCallbackProxy implements CachePersistenceCallback
	{
		private CachePersistenceCallback mCachePersistenceCallback;
		private Handler mHandler;

		public CachePersistenceCallbackProxy(CachePersistenceCallback cachePersistenceCallback)
		{
			mCachePersistenceCallback = cachePersistenceCallback;
			
			// No handler is created for a null callback, which makes every event method a no-op.
			if (mCachePersistenceCallback != null)
			{
				mHandler = new Handler(Looper.getMainLooper());
			}
		}
		
		public void destroy()
		{
			mCachePersistenceCallback = null;
			mHandler = null;
		}

		@Override
		public void onStart(final String rid)
		{
			// The handler is copied to a local so that a destroy between the check and the post
			// cannot cause a null dereference.
			Handler handler = mHandler;
			if (handler != null &&
					mCachePersistenceCallback != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mCachePersistenceCallback != null)
						{
							mCachePersistenceCallback.onStart(rid);
						}
					}
				});
			}
		}
		
		@Override
		public void onProgress(final String rid, final long position, final long total, final double speed)
		{
			Handler handler = mHandler;
			if (handler != null &&
					mCachePersistenceCallback != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run() {
						if (mCachePersistenceCallback != null) {
							mCachePersistenceCallback.onProgress(rid, position, total, speed);
						}
					}
				});
			}
		}
		
		@Override
		public void onSuccess(final String rid)
		{
			Handler handler = mHandler;
			if (handler != null &&
					mCachePersistenceCallback != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run() {
						if (mCachePersistenceCallback != null) {
							mCachePersistenceCallback.onSuccess(rid);
						}
					}
				});
			}
		}
		
		@Override
		public void onFailed(final String rid, final int errCode, final String errMsg)
		{
			Handler handler = mHandler;
			if (handler != null &&
					mCachePersistenceCallback != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run() {
						if (mCachePersistenceCallback != null) {
							mCachePersistenceCallback.onFailed(rid, errCode, errMsg);
						}
					}
				});
			}
		}
	}
	
	/**
	 * 设置离线缓存事件回调
	 */
	public static void setCachePersistenceCallback(CachePersistenceCallback cachePersistenceCallback)
	{
		if (!sInit)
		{
			return;
		}
		
		if (cachePersistenceCallback != null)
		{
			// An existing proxy is kept, so a second non-null callback does not replace the first;
			// only passing null clears it.
			if (sCachePersistenceCallback == null)
			{
				sCachePersistenceCallback = new CachePersistenceCallbackProxy(cachePersistenceCallback);
			}
		}
		else if (sCachePersistenceCallback != null)
		{
			sCachePersistenceCallback.destroy();
			sCachePersistenceCallback = null;
		}

		// Native code always receives the current proxy, or null after clearing, never the app's
		// callback directly.
		SetCachePersistenceCB(sCachePersistenceCallback);
	}
	
	private static native void SetCachePersistenceCB(CachePersistenceCallback cachePersistenceCallback);
	
	/**
	 * 重建一个离线缓存任务
	 * @param rid 资源标识符
	 * @param url 源地址
	 * @param cacheFilePath 缓存文件路径
	 */
	public static boolean rebuildPersistence(String rid, String url, String cacheFilePath)
	{
		if (!sInit)
		{
			return false;
		}
		
		if (TextUtils.isEmpty(rid) ||
				TextUtils.isEmpty(url) ||
				TextUtils.isEmpty(cacheFilePath))
		{
			return false;
		}
		
		// Mode 1 rebuilds a task from an existing cache file; cachePersistence below uses mode 0
		// to start a new one.
		return CachePersistence(rid, url.trim(), cacheFilePath, 1) == 0;
	}
	
	/**
	 * 启动一个离线缓存任务
	 * @param rid 资源标识符
	 * @param url 源地址
	 * @param cacheFilePath 缓存文件路径
	 */
	public static boolean cachePersistence(String rid, String url, String cacheFilePath)
	{
		if (!sInit)
		{
			return false;
		}
		
		if (TextUtils.isEmpty(rid) ||
				TextUtils.isEmpty(url) ||
				TextUtils.isEmpty(cacheFilePath))
		{
			return false;
		}
		
		return CachePersistence(rid, url.trim(), cacheFilePath, 0) == 0;
	}
	
	private static native int CachePersistence(String rid, String url, String cacheFilePath, int mode);
	
	/**
	 * 取消一个离线缓存任务
	 * @param rid 离线缓存的资源标识符
	 * @param removeData 是否删除缓存的视频
	 */
	public static boolean cancelCachePersistence(String rid, boolean removeData)
	{
		if (!sInit)
		{
			return false;
		}
		
		if (TextUtils.isEmpty(rid))
		{
			return false;
		}
		
		// The flag reaches native code as 1 to delete cached data or 0 to keep it.
		return CancelCachePersistence(rid, removeData ? 1 : 0) == 0;
	}
	
	private static native int CancelCachePersistence(String rid, int removeData);

	/*
	* 暂停离线缓存任务
	* boolean
	* */
	public static boolean pauseCachePersistence(String rid)
	{
		if (!sInit)
		{
			return false;
		}

		if (TextUtils.isEmpty(rid))
		{
			return false;
		}

		// Pause and resume share one native call: 1 pauses and 0 resumes.
		return PauseCachePersistence(rid, 1) == 0;

	}

	/*
	* 恢复离线缓存任务
	* boolean
	* */
	public static boolean resumeCachePersistence (String rid)
	{
		if (!sInit)
		{
			return false;
		}

		if (TextUtils.isEmpty(rid))
		{
			return false;
		}

		return PauseCachePersistence(rid, 0) == 0;
	}

	private static native int PauseCachePersistence(String rid, int pause);
	
	/**
	 * 获取离线缓存视频已缓存的大小
	 * @param rid 离线缓存的资源标识符
	 * @param cachedSize 存放大小的结构体
	 * @return 是否成功
	 */
	public static boolean getCachePersistenceSize(String rid, CachedSize cachedSize)
	{
		// Passes an empty url rather than null; getFileCachedSize forwards it unchanged.
		return getFileCachedSize(rid, "", cachedSize);
	}
	
	/**
	 * 判断离线缓存视频是否已经缓存完整
	 * @param rid 离线缓存的资源标识符
	 * @return 是否完整
	 */
	public static boolean isCachePersistenceFinished(String rid)
	{
		return isCacheFinished(rid, "");
	}
	
	/**
	 * 是否允许使用缓存
	 * @param enableCache
	 */
	public static void enableCache(boolean enableCache)
	{
		if (!sInit)
		{
			return;
		}
		
		// A repeated call with the same value skips the native call.
		if (sEnableCache == enableCache)
		{
			return;
		}
		
		sEnableCache = enableCache;

		EnableNetwork(sEnableCache ? 1 : 0);
	}
	
	/**
	 * 是否允许使用缓存
	 */
	public static boolean isEnableCache()
	{
		if (!sInit)
		{
			return false;
		}
		
		return sEnableCache;
	}
	
	private static native void EnableNetwork(int enable);
	
	/**
	 * 是否允许在移动网络中预缓存视频
	 * @param enable
	 */
	public static void enablePrecacheInMobileNetwork(boolean enable)
	{
		if (!sInit)
		{
			return;
		}
		
		sEnablePrecacheInMobileNetwork = enable;
		
		// Applies the new setting at once; while on Wi-Fi it has no effect until the device moves
		// to another network.
		checkCurrentNetwork();
	}
	
	/**
	 * 是否允许在移动网络中预缓存视频
	 * @return 是否允许
	 */
	public static boolean isEnablePrecacheInMobileNetwork()
	{
		if (!sInit)
		{
			return false;
		}
		
		return sEnablePrecacheInMobileNetwork;
	}
	
	private static native void EnablePrecache(int enable);

	private static native void ClearDNSCache();
	
	private static void checkCurrentNetwork()
	{
		// Wi-Fi always enables precaching; any other type, including no connection, follows the
		// mobile-network switch.
		int type = NetworkStateMonitor.getNetworkType(sContext);
		
		if (type == NetworkStateMonitor.NETWORK_TYPE_WIFI)
		{
			EnablePrecache(1);
			
			if (sLogLevel != LOG_NONE)
			{
				Log.d(TAG, "enablePrecache network=wifi, enable=true");
			}
		}
		else
		{
			EnablePrecache(sEnablePrecacheInMobileNetwork ? 1 : 0);
			
			if (sLogLevel != LOG_NONE)
			{
				Log.d(TAG, "enablePrecache network=not wifi, enable=" + sEnablePrecacheInMobileNetwork);
			}
		}
	}
	
	private static NetworkStateMonitor.NetworkChangeListener sNetworkChangeListener = new NetworkStateMonitor.NetworkChangeListener()
	{
		// Unknown until the first event, so the first event does not clear the DNS cache.
		private int mLastNetworkType = NetworkStateMonitor.NETWORK_TYPE_UNKNOWN;
		
		@Override
		public void onNetworkChange(int networkType)
		{
			if (sLogLevel != LOG_NONE)
			{
				Log.d(TAG, "onNetworkChange type=" + NetworkStateMonitor.getNetworkType(networkType));
			}
			
			// Repeated broadcasts for the same type are ignored. A real change after the first
			// event, such as Wi-Fi to mobile, clears native DNS entries before the precache rule
			// is applied again.
			if (mLastNetworkType != networkType)
			{
				if (mLastNetworkType != NetworkStateMonitor.NETWORK_TYPE_UNKNOWN)
				{
					ClearDNSCache();
				}
				
				mLastNetworkType = networkType;
				
				checkCurrentNetwork();
			}
		}
	};

	public static final int E_NOT_VIDEO        = -1;  // 源地址文件不是视频文件
	public static final int E_FILE_IO_FAILED   = -2;  // 文件读写失败
	public static final int E_FILE_INVALID     = -3;  // 文件格式错误
	public static final int E_ACCESS_DENIED    = -4;  // 没有访问权限
	public static final int E_NO_SPACE         = -5;  // 本地空间不够
}
