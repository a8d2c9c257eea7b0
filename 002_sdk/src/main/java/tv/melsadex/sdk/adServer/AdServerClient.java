/*
 * Builds and sends an ad request for one placement and turns the server's reply into an
 * AdContentData for a GetAdResponseHandler. The constructor starts a background advertising-ID
 * lookup, whose result lands in a static field that fillParams reads later. getAd checks for a
 * connected network, fills mParams with placement, reward, creative and device details, and posts
 * them. The callback form then parses the body asynchronously, initialises the first returned ad
 * and maps each outcome to onSuccess or a MelsadexError. Most device details are computed once and
 * cached in static fields shared by all instances.
 */
package tv.melsadex.sdk.adServer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;

import tv.melsadex.sdk.Constants;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.adServer.adObject.AdContentDataInitListener;
import tv.melsadex.sdk.adServer.adObject.RewardInfo;
import tv.melsadex.sdk.adServer.parser.json.AsyncJsonParserListener;
import tv.melsadex.sdk.adServer.parser.json.JsonAdResponse;
import tv.melsadex.sdk.adServer.parser.json.JsonParser;
import tv.melsadex.sdk.publisher.MelsadexError;
import tv.melsadex.sdk.publisher.MelsadexLog;

public class AdServerClient {

    private static String LOG_TAG = AdServerClient.class.getSimpleName();
    ////////////////////////
    // MELSADEX URL VARIABLE //
    ////////////////////////
    public static final String MELSADEX_BASE_URL_PROD = "https://adserver.example";
    public static final String MELSADEX_BASE_URL_DEV = "https://mock-adserver.example/xml";
    private static final String MELSADEX_URL_PATH = "/rich/";

    /**
     * Static, so setBaseUrl changes the target of later requests from every instance, for example
     * to MELSADEX_BASE_URL_DEV.
     */
    private static String mCurrentBaseUrl = MELSADEX_BASE_URL_PROD;
    /**
     * One client is shared by all instances, so the timeout set in getAd applies to every request
     * it sends.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();
    private Context mContext;
    /**
     * Kept for the life of the instance, and fillParams writes its keys into it again on each
     * send.
     */
    private RequestParams mParams;
    private AdContent.PlacementAdType mPlacementAdType;
    private String mPlacementId;
    private String mCreativeId = null;
    private boolean mRewarded = false;
    private RewardInfo mRewardInfo = null;
    private JsonAdResponse mJsonAdResponse;
    private JsonParser mJsonParser;
    private static String mAppId;
    private static DisplayMetrics mDisplayMetrics;

    private static String mSDKVersion;
    private static String mAppVersion;
    private static String mDeviceLocale;
    private static String mDeviceModel;
    private static String mDeviceType = "Android";
    private static String mAppDeviceFamily = "mobile";
    private static String mPlatformVersion;
    private static String mAdvertisingId;
    /**
     * Unlike most device details, this is per instance and recomputed by getNetwork on every
     * request.
     */
    private String mNetwork;
    private static String mSupportedOrientations;
    private static String mCountry;
    private static String mCarrier;
    private String[] mKeywords;
    private static String mLocation;

    /**
     * Each construction launches another RetrieveAdvertisingId task. Its result is written to the
     * static mAdvertisingId, not to this instance.
     */
    public AdServerClient(Context context, String placementId, AdContent.PlacementAdType placementAdType) {
        mParams = new RequestParams();
        mContext = context;
        mPlacementAdType = placementAdType;
        mPlacementId = placementId;
        mCreativeId = null;

        mJsonParser = new JsonParser();
        RetrieveAdvertisingId retrieveAdvertisingId = new RetrieveAdvertisingId();
        retrieveAdvertisingId.execute();
    }

    public void setPlacementId(String mPlacementId) {
        this.mPlacementId = mPlacementId;
    }

    /**
     * Sent as "cid" on the next request while it is non-null.
     */
    public void forceCreativeId(String creativeId) {
        mCreativeId = creativeId;
    }

    public static void setBaseUrl(String baseUrl) {
        mCurrentBaseUrl = baseUrl;
    }

    public static String getBaseUrl() {
        return mCurrentBaseUrl;
    }

    /**
     * getAppId fills mAppId only while it is null, so a forced id replaces the package name
     * whether it is set before or after the first request.
     */
    public static void forceAppId(String appId) {
        mAppId = appId;
    }

    public void setRewarded(boolean rewarded) {
        mRewarded = rewarded;
    }

    public void setRewardInfo(String userId) {
        setRewardInfo(userId, false);
    }

    public void setRewardInfo(String userId, boolean isTest) {
        mRewardInfo = new RewardInfo(userId, isTest);
    }

    public void setKeywords(String[] mKeywords) {
        this.mKeywords = mKeywords;
    }

    private String getServerUrl() {
        // The placement id is appended after MELSADEX_URL_PATH, so placement "p1" posts to the
        // current base URL followed by "/rich/p1".
        return mCurrentBaseUrl + MELSADEX_URL_PATH + mPlacementId;
    }

    private void fillParams() {
        mParams.put("tag", mPlacementId);
        mParams.put("tagType", mPlacementAdType.toString());

        // "rewardInfo" is sent as a JSON string only when the request is rewarded and
        // setRewardInfo has been called.
        if (mRewarded) {
            mParams.put("incentivized", "true");
            if (mRewardInfo != null) {
                mParams.put("rewardInfo", mRewardInfo.toJson().toString());
            }
        } else {
            mParams.put("incentivized", "false");
        }

        if (mCreativeId != null) {
            mParams.put("cid", mCreativeId);
        }

        // Parsing device info to params
        mParams.put("appId", getAppId(mContext));
        mParams.put("sdkVersion", getSDKVersion());
        mParams.put("appVersion", getAppVersion(mContext));
        mParams.put("carrier", getCarrier(mContext));
        mParams.put("applicationDeviceFamily", mAppDeviceFamily);
        mParams.put("country", getCountry(mContext));
        mParams.put("locale", getDeviceLocale(mContext));
        mParams.put("deviceType", mDeviceType);
        mParams.put("deviceModel", getDeviceModel());
        mParams.put("supportedOrientations", getSupportedOrientations(mContext));
        // Reads whatever mAdvertisingId holds at this moment. Until a RetrieveAdvertisingId task
        // has posted its result, that is null; after a failed lookup it is an empty string.
        mParams.put("userId", mAdvertisingId);
        mParams.put("osVersion", getPlatformVersion());
        mParams.put("network", getNetwork(mContext));
        mParams.put("location", getLocation(mContext));
        // Width and height come from the DisplayMetrics cached on the first call, so later
        // rotations are not reflected.
        mParams.put("screenWidth", String.valueOf(getDisplayMetrics(mContext).widthPixels));
        mParams.put("screenHeight", String.valueOf(getDisplayMetrics(mContext).heightPixels));
        MelsadexLog.d(LOG_TAG, "Call to fillParams with url: " + getServerUrl() + " & params: " + mParams.toString());
    }

    /**
     * Returns false without filling params or sending anything when there is no connected active
     * network. A true result only means the post was queued; the reply arrives through the
     * handler.
     */
    public boolean getAd(AsyncHttpResponseHandler asyncHttpResponseHandler) {
        ConnectivityManager connMgr =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            fillParams();
            MelsadexLog.d(LOG_TAG, "getAd : endpoint=" + getServerUrl() + " params=" + mParams.toString());
            // The timeout is applied to the shared client before every post.
            httpClient.setTimeout(Constants.TIMEOUT);
            httpClient.post(getServerUrl(), mParams, asyncHttpResponseHandler);
            return true;
        } else {
            MelsadexLog.e(LOG_TAG, "No network connection");
            return false;
        }
    }


    /**
     * Wraps the raw HTTP handler and reports exactly one outcome to getAdResponseHandler on each
     * path: an AdContentData on success, or a MelsadexError.
     */
    public void getAd(final GetAdResponseHandler getAdResponseHandler) {
        boolean requestSent = this.getAd(new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] content) {

                // Parsing runs through the parser's asynchronous call, and the remaining steps
                // continue in its onFinish.
                mJsonParser.asyncJsonParse(content, new AsyncJsonParserListener() {
                    @Override
                    public void onFinish(JsonAdResponse parserJsonAdResponse) {
                        mJsonAdResponse = parserJsonAdResponse;

                        // A null parse result, or one without an ad, is reported as
                        // NoAdsAvailable.
                        if (null != mJsonAdResponse && mJsonAdResponse.hasAd()) {
                            MelsadexLog.d(LOG_TAG, "adResponse parsed : " + mJsonAdResponse.toString());

                            final AdContentData adContentData = new AdContentData();

                            // Only the first ad in the response is used. init reports back through
                            // one of three callbacks, each mapped to a handler call.
                            adContentData.init(mJsonAdResponse.getAds().get(0), new AdContentDataInitListener() {
                                @Override
                                public void onFailure(MelsadexError error) {
                                    // Whatever error init passes, the handler receives
                                    // AdServerBadResponse.
                                    getAdResponseHandler.onFailure(MelsadexError.AdServerBadResponse);
                                }

                                @Override
                                public void onAdAvailable() {

                                    getAdResponseHandler.onSuccess(adContentData);
                                }

                                @Override
                                public void onAdNotAvailable() {
                                    getAdResponseHandler.onFailure(MelsadexError.NoAdsAvailable);
                                }
                            });
                        } else {
                            MelsadexLog.e(LOG_TAG, "Empty JsonVast after parsing");
                            getAdResponseHandler.onFailure(MelsadexError.NoAdsAvailable);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
                MelsadexLog.e(LOG_TAG, "Ad server fail to respond");
                // Timeouts are reported separately so callers can tell a slow server from any
                // other HTTP failure.
                if (error instanceof SocketTimeoutException) {
                    getAdResponseHandler.onFailure(MelsadexError.TimeoutError);
                } else {
                    getAdResponseHandler.onFailure(MelsadexError.AdServerError);
                }

            }
        });

        // With no network, the failure is reported synchronously, before this method returns.
        if (!requestSent) {
            MelsadexLog.e(LOG_TAG, "Server not reachable");
            getAdResponseHandler.onFailure(MelsadexError.NetworkError);
        }

    }

    /**
     * Falls back to the package name and caches it for the process. For example, a package
     * "com.app.demo" is sent as appId "com.app.demo" unless forceAppId was used.
     */
    public static String getAppId(Context context) {
        if (mAppId == null) {
            mAppId = context.getPackageName();
        }
        return mAppId;
    }

    /**
     * Looks up the advertising ID off the main thread, because the Play services call blocks.
     */
    protected class RetrieveAdvertisingId extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            // Any of the three caught exceptions leaves adInfo null, so the lookup yields an empty
            // string rather than null.
            String advertisingDID = "";
            if (adInfo != null) {
                advertisingDID = adInfo.getId();
            }

            MelsadexLog.i(LOG_TAG, "Advertising ID retrieved: " + advertisingDID);

            return advertisingDID;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            AdServerClient.mAdvertisingId = s;
        }
    }

    /**
     * Cached from the first context passed in and shared by all instances afterwards.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = context.getResources().getDisplayMetrics();
        }

        return mDisplayMetrics;
    }

    private static String getSDKVersion() {
        if (mSDKVersion == null) {
            mSDKVersion = Constants.SDK_VERSION;
        }
        return mSDKVersion;
    }

    private static String getAppVersion(Context context) {
        if (mAppVersion == null) {
            try {
                // If the package is not found, an empty string is cached, so the lookup is not
                // retried.
                mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                mAppVersion = "";
                MelsadexLog.e(LOG_TAG, e.toString());
            }
        }

        return mAppVersion;
    }


    public boolean isRewarded() {
        return mRewarded;
    }

    public RewardInfo getRewardInfo() {
        return mRewardInfo;
    }

    private static String getDeviceLocale(Context context) {
        // If the configuration has no locale, the field stays null and the lookup is tried again
        // on the next call.
        if (mDeviceLocale == null && context.getResources().getConfiguration().locale != null) {
            mDeviceLocale = context.getResources().getConfiguration().locale.toString();
        }
        return mDeviceLocale;
    }

    private static String getDeviceModel() {
        if (mDeviceModel == null) {
            // Manufacturer and model are joined with a single space and cached for the process.
            mDeviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        }

        return mDeviceModel;
    }

    private static String getPlatformVersion() {
        if (mPlatformVersion == null) {
            // The API level as text; for example, level 28 gives "28".
            mPlatformVersion = "" + Build.VERSION.SDK_INT;
        }

        return mPlatformVersion;
    }

    private String getNetwork(Context context) {
        String permission = "android.permission.ACCESS_NETWORK_STATE";
        PackageManager packageManager = context.getPackageManager();
        // Without the ACCESS_NETWORK_STATE permission, nothing is computed and the previous
        // mNetwork is returned, which is null on a fresh instance.
        if (packageManager != null &&
                packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {

            try {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                connectivityManager.getActiveNetworkInfo();
                // Mobile is checked first, so a device that is connected or connecting on both
                // mobile and Wi-Fi reports "mobile".
                if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
                    mNetwork = "mobile";
                } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
                        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
                    mNetwork = "wifi";
                } else {
                    mNetwork = "unknown";
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                mNetwork = "unknown";
            }
        } else {
            MelsadexLog.e(LOG_TAG, "checkPermission ACCESS_NETWORK_STATE : Permission denied");
        }

        return mNetwork;
    }

    private static String getSupportedOrientations(Context context) {
        if (mSupportedOrientations == null) {
            // A fixed value, sent as is in every request.
            mSupportedOrientations = "30";
        }
        return mSupportedOrientations;
    }

    private static String getCountry(Context context) {
        if (mCountry == null) {
            // The country code comes from the configuration locale and is cached for the process;
            // it can be an empty string.
            mCountry = context.getResources().getConfiguration().locale.getCountry();
        }

        return mCountry;
    }

    private static String getCarrier(Context context) {
        if (mCarrier == null) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The network operator name is read once per process.
            mCarrier = manager.getNetworkOperatorName();
        }

        return mCarrier;
    }

    private static String getLocation(Context context) {
        if (mLocation == null) {
            // "true" or "false" only reflects whether ACCESS_FINE_LOCATION is granted; no position
            // is sent. The result is cached, so a permission change later in the process is not
            // picked up.
            if (context.getPackageManager()
                    .checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED) {
                mLocation = "true";
            } else {
                mLocation = "false";
            }
        }

        return mLocation;
    }

    /**
     * Joins the strings with commas, so {"a", "b"} gives "a,b"; null gives "". The context
     * argument is not used.
     */
    private static String getKeywords(Context context, String[] strings) {

        if (strings == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String n : strings) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(n);
        }

        return builder.toString();
    }

}
