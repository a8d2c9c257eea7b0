/*
 * Shared compile-time values for the SDK: version identifiers, timeouts, layout ratios, remote
 * asset locations, a tracking action name and string keys named after app and device properties.
 */
package tv.melsadex.sdk;

public class Constants {
    public static final int SDK_VERSION_CODE = 108;
    public static final String SDK_VERSION = "2.1.2";

    // timeout in milliseconds
    public static final int WEBVIEW_TIMEOUT = 5000;
    public static final int REQUEST_TIMEOUT = 7000;

    /**
     * Width over height. ExpandableAdContainer divides a view's width by it to estimate a
     * collapsed height before any content is set, so a 1080-pixel-wide view gives (int)(1080 /
     * 1.777…) = 607.
     */
    public static final float DEFAULT_RATIO = 16f / 9f;
    public static final float DEFAULT_VERTICAL_MIN_RATIO = .95f;
    public static final String ASSET_VERSION = "1.0.1";

    public static final String BOOTSTRAP_INREAD = "https://cdn.adsdk.example/media/sdk/1.0.1/bootstrap.min.js";
    public static final String MELSADEX_SUMO_JSON_URL = "https://cdn.adsdk.example/media/sdk/1.0.1/sumologic.json";
    public static final String TRACKING_ACTION_TIMEOUT = "timeout";

    public static final String APP_ID_KEY = "appId";
    public static final String APP_VERSION_KEY = "appVersion";
    public static final String CARRIER_KEY = "carrier";
    public static final String COUNTRY_KEY = "country";
    public static final String LOCALE_KEY = "locale";
    public static final String NETWORK_KEY = "network";
    public static final String LOCATION_KEY = "location";
    public static final String SDK_VERSION_KEY = "sdkVersion";
    public static final String DEVICE_TYPE_KEY = "deviceType";
    public static final String DEVICE_FAMILY_KEY = "deviceFamily";
    public static final String DEVICE_MODEL_KEY = "deviceModel";
    public static final String OS_VERSION_KEY = "osVersion";
    public static final String SERVICE_KEY = "service";
    public static final String SDK_TYPE_KEY = "sdkType";
    public static final String SUPPORTED_ORIENTATION_KEY = "supportedOrientations";
    public static final String USER_ID_KEY = "userId";
    public static final String SCREEN_WIDTH_KEY = "screenWidth";
    public static final String SCREEN_HEIGHT_KEY = "screenHeight";
    public static final String OS_KEY = "os";
}
