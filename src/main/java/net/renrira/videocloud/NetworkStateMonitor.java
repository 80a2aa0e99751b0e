/*
 * Tracks connectivity for LocalServer. A static query sorts the active network into Wi-Fi, other
 * or none. A singleton registers a broadcast receiver for connectivity changes and passes each new
 * type to one stored listener. That listener field is the only state shared between registration,
 * unregistration and the receiver.
 */
package net.renrira.videocloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkStateMonitor
{
	private static final String TAG = NetworkStateMonitor.class.getSimpleName();
	
	public static final int NETWORK_TYPE_UNKNOWN = -1;
	public static final int NETWORK_TYPE_INVALID = 0;
	public static final int NETWORK_TYPE_WIFI = 1;
	public static final int NETWORK_TYPE_NOT_WIFI = 2;
	
	public static interface NetworkChangeListener
	{
		public void onNetworkChange(int networkType);
	}

	private static NetworkStateMonitor instance;
	
	private NetworkChangeListener mNetworkChangeListener;

	private NetworkStateMonitor()
	{
	}
	
	public static synchronized NetworkStateMonitor getInstance()
	{
		if (instance == null)
		{
			instance = new NetworkStateMonitor();
		}
		return instance;
	}
	
	/**
	 * Any connected network whose type name is not WIFI counts as NOT_WIFI, for example mobile; a
	 * missing permission yields INVALID instead of throwing.
	 */
	public static int getNetworkType(Context context) {
        try {
            ConnectivityManager conManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return NETWORK_TYPE_INVALID;
            } else {
                String typeName = networkInfo.getTypeName();// WIFI/MOBILE
                if (!typeName.equalsIgnoreCase("WIFI")) {
                    return NETWORK_TYPE_NOT_WIFI;
                } else {
                    return NETWORK_TYPE_WIFI;
                }
            }
        } catch (SecurityException e) {
            return NETWORK_TYPE_INVALID;
        }
    }

    /**
     * INVALID and UNKNOWN both map to "disconnect".
     */
    public static String getNetworkType(int networkType) {
        switch (networkType) {
            case NETWORK_TYPE_WIFI:
                return "wifi";
            case NETWORK_TYPE_NOT_WIFI:
                return "not wifi";
            default:
                return "disconnect";
        }
    }

	/**
	 * A null context does nothing and leaves any earlier listener in place; otherwise the listener
	 * is replaced before the receiver is registered.
	 */
	public void registerNetReceiver(Context context, NetworkChangeListener networkChangeListener) throws SecurityException  {
		if(null != context) {
			mNetworkChangeListener = networkChangeListener;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.getApplicationContext().registerReceiver(mNetReceiver, filter);
		}
	}
	
	/**
	 * The listener is cleared in finally, so it is dropped even if unregisterReceiver throws for a
	 * receiver that was never registered.
	 */
	public void unRegisterNetReceiver(Context context) {
		if ((null != mNetReceiver)&&(null != context)) {
			try {
				context.getApplicationContext().unregisterReceiver(mNetReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mNetworkChangeListener = null;
			}
		}
	}
	
	private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					ConnectivityManager cm = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getActiveNetworkInfo();
					int networkType = NETWORK_TYPE_INVALID;
					// The connection is checked here and again inside getNetworkType; a
					// disconnected state skips the second query and reports INVALID.
					if (null != ni && ni.isConnected()) {
						networkType = getNetworkType(context);
					} else {
						networkType = NETWORK_TYPE_INVALID;
					}

					if (mNetworkChangeListener != null) {
						mNetworkChangeListener.onNetworkChange(networkType);
					}

				} catch (Exception e) {
					// Failures are printed and swallowed, so the listener simply misses that
					// event.
					e.printStackTrace();
				}
			}
		}
	};
}
