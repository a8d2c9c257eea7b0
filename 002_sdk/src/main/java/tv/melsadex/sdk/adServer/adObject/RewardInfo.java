/*
 * Carries a user id and debug flag for a rewarded ad and renders them as a JSON object under the
 * keys "uid" and "debug".
 */
package tv.melsadex.sdk.adServer.adObject;

import org.json.JSONException;
import org.json.JSONObject;

import tv.melsadex.sdk.publisher.MelsadexLog;

public class RewardInfo
{
    private static String LOG_TAG = RewardInfo.class.getSimpleName();

    private String mUserId;
    private boolean mDebug;

    public RewardInfo(String userId, boolean debug)
    {
        this.mUserId = userId;
        this.mDebug = debug;
    }

    public String getUserId()
    {
        return this.mUserId;
    }

    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is logged and the object built so far is returned; a null user id leaves
        // "uid" out, since JSONObject.put with a null value removes the key.
        try {
            jsonObject.put("uid", this.mUserId);
            jsonObject.put("debug", this.mDebug);
        } catch (JSONException e) {
            MelsadexLog.e(LOG_TAG, e.toString());
        }

        return jsonObject;
    }

}
