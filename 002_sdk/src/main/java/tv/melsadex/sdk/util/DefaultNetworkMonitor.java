/*
 * Answers connectivity questions from the system connectivity service: whether any connection is
 * active, whether it is Wi-Fi, and whether a cellular connection is non-LTE or LTE. The two
 * cellular checks first call the two general checks. They then create the telephony manager on
 * first use and keep it in a field that both of them share. The Wi-Fi MAC address is read
 * separately from the Wi-Fi service on each call.
 */
package tv.melsadex.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DefaultNetworkMonitor implements NetworkMonitorInterface {

    private static final String TAG = "DefaultNetworkMonitor";

    private ConnectivityManager connectivityManager;
    private Context ctx;
    /**
     * Stays null until is3GNetworkAvailable or is4GNetworkAvailable first needs it, then is
     * reused.
     */
    private TelephonyManager telephonyManager;

    public DefaultNetworkMonitor(Context context) {
        super();
        ctx = context;
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * If reading the active network throws, the exception is logged and the method reports online
     * instead of failing.
     */
    public boolean isNetworkAvailable() {
        try {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            Log.w(TAG, "Exception in getNetworkInfo - assuming ONLINE.");
        }
        return true;
    }

    /**
     * Uses the same fallback as isNetworkAvailable, so an exception makes this return true. The
     * cellular checks then return false.
     */
    public boolean isWifiNetworkAvailable() {
        try {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            Log.w(TAG, "Exception in getNetworkInfo - assuming ONLINE.");
        }
        return true;
    }

    public boolean is3GNetworkAvailable() {
        // Cellular type is read only when a connection is active and it is not Wi-Fi.
        if (isNetworkAvailable() && !isWifiNetworkAvailable()) {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) this.ctx.getSystemService(Context.TELEPHONY_SERVICE);
            }

            // LTE is excluded here so that only is4GNetworkAvailable reports it. Below Honeycomb
            // the LTE comparison is skipped because of the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                return false;
            }

            // EDGE, GPRS and unknown types give false. Any other cellular type, for example UMTS,
            // gives true. The network type is read again here rather than reused from the check
            // above.
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_EDGE: {
                    return false;
                }
                case TelephonyManager.NETWORK_TYPE_GPRS: {
                    return false;
                }
                case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                    return false;
                }
                default:
                    return true;
            }
        }
        return false;
    }

    public boolean is4GNetworkAvailable() {
        // Below Honeycomb this always returns false, so LTE is never reported there. Offline or on
        // Wi-Fi it is false too.
        if (!isNetworkAvailable() || isWifiNetworkAvailable() || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return false;
        } else {
            if (telephonyManager == null) {
                this.telephonyManager = (TelephonyManager) this.ctx.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // True only for an active non-Wi-Fi connection whose telephony network type is exactly
            // LTE.
            return telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
        }
    }

    public String getMacAddress() {
        WifiManager mWifiManager;
        // The Wi-Fi service is looked up on every call rather than cached like the telephony
        // manager.
        mWifiManager = (WifiManager) this.ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info.getMacAddress();
    }
}
