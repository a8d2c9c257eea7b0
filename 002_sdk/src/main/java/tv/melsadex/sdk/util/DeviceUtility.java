package tv.melsadex.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Class used to retrieve hosting application and user device values
 */
public class DeviceUtility {
    /**
     * Every value below is cached in an unsynchronized static on first use. The Context passed on
     * that first call decides it for the rest of the process.
     */
    public static final String LOG_TAG = "DeviceUtility";

    private static String mAppId;
    private static DisplayMetrics mDisplayMetrics;
    private static String mSDKVersion;
    private static String mAppVersion;
    private static String mDeviceLocale;
    private static String mDeviceModel;
    private static String sDeviceType = "Android";
    private static String sAppDeviceFamily = "mobile";
    private static String sPlatformVersion;
    private static String sSupportedOrientations;
    private static String sCountry;
    private static String sCarrier;
    private static String mLocation;
    private static String mNetworkType;

    /**
     * Returns the application unique ID
     *
     * @param context The application's context
     * @return The application unique ID
     */
    public static String getAppId(Context context) {
        // Only the first context's package name is kept. Later contexts are ignored.
        if (mAppId == null) {
            mAppId = context.getPackageName();
        }

        return mAppId;
    }

    /**
     * Returns the device screen metrics
     *
     * @param context The application's context
     * @return The device screen metrics
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        if (mDisplayMetrics == null) {
            Resources resources = context.getResources();
            mDisplayMetrics = resources.getDisplayMetrics();
        }

        return mDisplayMetrics;
    }

    /**
     * Returns the SDK version
     *
     * @return The SDK version
     */
    public static String getSDKVersion() {
        if (mSDKVersion == null) {
            mSDKVersion = "1.1.1";
        }

        return mSDKVersion;
    }

    /**
     * Returns the hosting application version
     *
     * @param context The application's context
     * @return The hosting application version
     */
    public static String getAppVersion(Context context) {
        // A missing package caches "" so the lookup is not repeated. A null versionName leaves the
        // cache null, so the next call queries again.
        if (mAppVersion == null) {
            try {
                mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                mAppVersion = "";
                MelsadexLog.e(LOG_TAG, e.toString());
            }
        }

        return mAppVersion;
    }

    /**
     * Returns the device's locale
     *
     * @param context The application's context
     * @return the device's locale
     */
    public static String getDeviceLocale(Context context) {
        // With no locale set, null is returned and nothing is cached, so a later call tries again.
        if (mDeviceLocale == null && context.getResources().getConfiguration().locale != null) {
            mDeviceLocale = context.getResources().getConfiguration().locale.toString();
        }

        return mDeviceLocale;
    }

    /**
     * Returns the device's model name
     *
     * @return the device's manufacturer + model
     */
    public static String getDeviceModel() {
        // For example, MANUFACTURER "M" and MODEL "X1" give "M X1".
        if (mDeviceModel == null) {
            mDeviceModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        }

        return mDeviceModel;
    }

    /**
     * Returns the application device family
     *
     * @return the application device family
     */
    public static String getAppDeviceFamily() {

        return sAppDeviceFamily;
    }

    /**
     * Returns the device type
     *
     * @return the device type
     */
    public static String getDeviceType() {

        return sDeviceType;
    }

    /**
     * Returns the android version
     *
     * @return the android version
     */
    public static String getPlatformVersion() {
        // The API level as text, for example 21 becomes "21".
        if (sPlatformVersion == null) {
            sPlatformVersion = android.os.Build.VERSION.SDK_INT + "";
        }
        return sPlatformVersion;
    }

    /**
     * returns the network type
     */
    public static String getNetworkType(Context context) {
        // Every branch stores a non-empty value, so the cache is reused as soon as it is set.
        if (mNetworkType != null && !mNetworkType.isEmpty()) {
            return mNetworkType;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Also caches "none", so a device first seen offline keeps reporting "none".
        if (info == null || !info.isConnected()) {
            mNetworkType = "none";
            return "none"; // not connected
        }
        int infoType = info.getType();
        int infoSubType = info.getSubtype();
        // Wi-Fi is checked first, so its subtype is never examined.
        if (infoType == ConnectivityManager.TYPE_WIFI) {
            mNetworkType = "wifi";
            return "wifi";
        }
        if (infoType == ConnectivityManager.TYPE_MOBILE) {
            switch (infoSubType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:  //~ 50-100 kbps //CDMA
                case TelephonyManager.NETWORK_TYPE_CDMA:   //~ 14-64 kbps //CDMA
                case TelephonyManager.NETWORK_TYPE_EDGE:   //~ 50-100 kbps //GSM //2,75G
                case TelephonyManager.NETWORK_TYPE_GPRS:   //~ 100 kbps //GSM //2G
                case TelephonyManager.NETWORK_TYPE_IDEN:   //~25 kbps
                    mNetworkType = "2g";
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:      //~ 400-1000 kbps //CDMA //3G
                case TelephonyManager.NETWORK_TYPE_EVDO_A:      //~ 600-1400 kbps //CDMA //3G
                case TelephonyManager.NETWORK_TYPE_EVDO_B:      //~ 5 Mbps //CDMA  //3G
                case TelephonyManager.NETWORK_TYPE_HSPA:        //~ 700-1700 kbps //GSM //3G
                case TelephonyManager.NETWORK_TYPE_HSPAP:       //~ 10-20 Mbps //GSM  //3G
                case TelephonyManager.NETWORK_TYPE_HSUPA:      //~ 1-23 Mbps    //GSM       //3G
                case TelephonyManager.NETWORK_TYPE_HSDPA:      //~ 2-14 Mbps    //GSM       //3G
                case TelephonyManager.NETWORK_TYPE_EHRPD:             //~ 1-2 Mbps   //CDMA         //3G
                case TelephonyManager.NETWORK_TYPE_UMTS:             //~ 400-7000 kbps //GSM //3G
                    mNetworkType = "3g";
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:             //~ 10+ Mbps  //4G
                    mNetworkType = "4g";
                    return "4g";
                // Mobile subtypes not listed above, including newer ones, report "unknown".
                default:
                    mNetworkType = "unknown";
                    return "unknown";
            }
        }
        // Connected types that are neither Wi-Fi nor mobile also report "unknown".
        mNetworkType = "unknown";
        return "unknown";
    }

    /**
     * Returns the supported orientations
     *
     * @return the supported orientations
     */
    public static String getSupportedOrientations() {
        if (sSupportedOrientations == null) {
            sSupportedOrientations = "30";
        }
        return sSupportedOrientations;
    }

    /**
     * Returns country
     *
     * @param context The application's context
     * @return the country of the device's locale
     */
    public static String getCountry(Context context) {
        // The country is cached even when it is an empty string.
        if (sCountry == null) {
            sCountry = context.getResources().getConfiguration().locale.getCountry();
        }
        return sCountry;
    }

    /**
     * Returns carrier name
     *
     * @param context The application's context
     * @return the network operator name
     */
    public static String getCarrier(Context context) {
        // The operator name read on the first call is kept, even if the device later changes
        // network.
        if (sCarrier == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sCarrier = telephonyManager.getNetworkOperatorName();
        }
        return sCarrier;
    }

    /**
     * Returns "true" if the fine location permission is granted, "false" otherwise
     *
     * @param c The application's context
     * @return "true" or "false"
     */
    public static String getLocation(Context c) {
        // Returns the strings "true" or "false", not a boolean. The answer is cached, so a
        // permission granted later is not seen.
        if (mLocation == null) {
            if (PackageManager.PERMISSION_GRANTED == c.getPackageManager().checkPermission("android.permission.ACCESS_FINE_LOCATION", c.getPackageName()))
                mLocation = "true";
            else
                mLocation = "false";
        }
        return mLocation;
    }

    /**
     * Not cached. It reads the VM's http.agent property on every call and returns null if the
     * property is unset.
     */
    public static String getDeviceUserAgent() {
        return System.getProperty("http.agent");
    }


}
