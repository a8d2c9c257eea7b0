/*
 * Answers connectivity questions from the active network that ConnectivityManager reports: any
 * connection, Wi-Fi, 3G, 4G, and the Wi-Fi MAC address. The 3G and 4G checks first call the two
 * basic checks, and consult TelephonyManager only for a connection that is up and is not Wi-Fi.
 * The TelephonyManager is fetched on first use and kept in a field that both mobile checks share.
 */
package tv.melsadex.sdk.adServer.events.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DefaultNetworkMonitor implements NetworkMonitorInterface {

    private static final String TAG = "DefaultNetworkMonitor";

    private ConnectivityManager connectivityManager;
    private Context ctx;
    /**
     * Stays null until is3GNetworkAvailable or is4GNetworkAvailable first needs it.
     */
    private TelephonyManager telephonyManager;

    public DefaultNetworkMonitor(Context ctx) {
        this.ctx = ctx;
        this.connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isNetworkAvailable() {
        try {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            // If the query throws, the method logs a warning and reports connected, so callers go
            // on as if online instead of failing.
            Log.w(TAG, "Exception in getNetworkInfo - assuming ONLINE.");
            return true;
        }
    }

    @Override
    public boolean isWifiNetworkAvailable() {
        try {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            // Same fallback as isNetworkAvailable. If both checks throw, Wi-Fi is reported as up,
            // so the 3G and 4G checks return false.
            Log.w(TAG, "Exception in getNetworkInfo - assuming ONLINE.");
            return true;
        }
    }

    /**
     * Returns false whenever Wi-Fi is up or no connection is. On mobile, any type other than LTE,
     * unknown, GPRS or EDGE counts as 3G.
     */
    public boolean is3GNetworkAvailable(){
        if(isNetworkAvailable() && !isWifiNetworkAvailable()){
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // LTE is ruled out first, and this comparison runs only on API 11 and above.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE){
                return false;
            }
            // Example: HSPA is neither LTE nor one of the listed types, so it reaches default and
            // returns true, while EDGE returns false.
            switch (telephonyManager.getNetworkType()) {
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                case TelephonyManager.NETWORK_TYPE_GPRS: //~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE: //~ 50-100 kbps
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Only LTE on API 11+ counts as 4G. Wi-Fi, no connection, or an older API level, always gives false.
     */
    public boolean is4GNetworkAvailable(){
        if(isNetworkAvailable() && !isWifiNetworkAvailable()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                }
                return telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
            }
        }
        return false;
    }

    /**
     * Asks the Wi-Fi service for the current connection info on each call; nothing is cached,
     * unlike the TelephonyManager.
     */
    public String getMacAddress(){
        WifiManager mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.getConnectionInfo().getMacAddress();
    }

}
