/*
 * Immutable set of per-ad display options that Jackson reads from JSON through the annotated
 * constructor. The values are exposed through getters only, and unknown properties are ignored.
 */
package tv.melsadex.sdk.adServer.parser.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonAdSettings {
    /**
     * Each field is assigned once, in the constructor; the class has no setters.
     */
    private int mId;
    private int mSkip;
    private int mSoundMode;
    private int mProgressBar;

    public int getId() {
        return mId;
    }

    public int getSkip() {
        return mSkip;
    }

    public int getSoundMode() {
        return mSoundMode;
    }

    public int getProgressBar() {
        return mProgressBar;
    }

    public int getClickMode() {
        return mClickMode;
    }

    public int getEndscreenType() {
        return mEndscreenType;
    }

    public int getEndscreenContent() {
        return mEndscreenContent;
    }

    public int getStartMode() {
        return mStartMode;
    }

    public String getMention() {
        return mMention;
    }

    public String getBackgroundImage() {
        return mBackgroundImage;
    }

    public String getBackgroundClick() {
        return mBackgroundClick;
    }

    private int mClickMode;
    private int mEndscreenType;
    private int mEndscreenContent;

    private int mStartMode;
    private String mMention;
    private String mBackgroundImage;
    private String mBackgroundClick;

    /**
     * Each JSON name is passed to the matching argument. With default ObjectMapper settings, a
     * missing int property arrives as 0 and a missing string as null. The numeric codes are stored
     * as given, with no range checks.
     */
    @JsonCreator
    public JsonAdSettings(@JsonProperty("id") int id, @JsonProperty("skip") int skip,
                          @JsonProperty("soundMode") int soundMode, @JsonProperty("progressBar") int progressBar,
                          @JsonProperty("clickMode") int clickMode, @JsonProperty("endscreenType") int endscreenType,
                          @JsonProperty("endscreenContent") int endscreenContent, @JsonProperty("startMode") int startMode,
                          @JsonProperty("mention") String mention, @JsonProperty("backgroundImage") String backgroundImage,
                          @JsonProperty("backgroundClick") String backgroundClick) {
        mId = id;
        mSkip = skip;
        mSoundMode = soundMode;
        mProgressBar = progressBar;
        mClickMode = clickMode;
        mEndscreenType = endscreenType;
        mEndscreenContent = endscreenContent;
        mStartMode = startMode;
        mMention = mention;
        mBackgroundImage = backgroundImage;
        mBackgroundClick = backgroundClick;
    }


    @Override
    public String toString() {
        return "JsonAdSettings{" +
                "mId=" + mId +
                ", mSkip=" + mSkip +
                ", mSoundMode=" + mSoundMode +
                ", mProgressBar=" + mProgressBar +
                ", mClickMode=" + mClickMode +
                ", mEndscreenType=" + mEndscreenType +
                ", mEndscreenContent=" + mEndscreenContent +
                ", mStartMode=" + mStartMode +
                ", mMention='" + mMention + '\'' +
                ", mBackgroundImage='" + mBackgroundImage + '\'' +
                ", mBackgroundClick=" + mBackgroundClick +
                '}';
    }
}
