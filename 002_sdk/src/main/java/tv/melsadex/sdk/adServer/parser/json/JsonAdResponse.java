package tv.melsadex.sdk.adServer.parser.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonAdResponse {
    private JsonAdSettings mGlobalSettings;
    private List<JsonAdData> mAds;

    /**
     * Unknown keys are ignored; a missing "ads" key leaves the list null.
     */
    @JsonCreator
    public JsonAdResponse(@JsonProperty("settings") JsonAdSettings globalSettings,
                          @JsonProperty("ads") List<JsonAdData> ads) {
        mGlobalSettings = globalSettings;
        mAds = ads;
    }

    /**
     * Returns true if ad is not empty or not null.
     * @return true if there are a valid ad else false
     */
    public boolean hasAd() {
        // Only the first entry is checked; later entries may still be null even when this returns
        // true.
        if (mAds == null || mAds.isEmpty() || mAds.get(0) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Return ads
     * @return ads
     */
    public List<JsonAdData> getAds() {
        return mAds;
    }

    /**
     * Return global settings
     * @return global settings
     */
    public JsonAdSettings getGlobalSettings() {
        return mGlobalSettings;
    }
    @Override
    public String toString() {
        return "JsonAdResponse{" +
                "mGlobalSettings=" + mGlobalSettings +
                ", mAds=" + mAds +
                '}';
    }

}
