/*
 * Holds one ad entry of a Jackson-parsed ad response: its settings, tracking events, type and
 * content, plus a Vast object set separately. Unknown JSON properties are ignored.
 */
package tv.melsadex.sdk.adServer.parser.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import tv.melsadex.sdk.adServer.adObject.Vast;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonAdData {
    private JsonAdSettings mSettings;
    private List<JsonTrackingEvent> mEvents;
    private String mType;
    private String mContent;
    private Vast mVast;

    /**
     * Jackson builds the object through this constructor, passing the JSON fields "settings",
     * "events", "type" and "content"; any field absent from the JSON arrives as null.
     */
    @JsonCreator
    public JsonAdData(@JsonProperty("settings") JsonAdSettings settings,
                      @JsonProperty("events") List<JsonTrackingEvent> events,
                      @JsonProperty("type") String type,
                      @JsonProperty("content") String content) {
        mSettings = settings;
        mEvents = events;
        mType = type;
        mContent = content;
    }

    /**
     * Returns ad settings
     * @return settings
     */
    public JsonAdSettings getSettings() {
        return mSettings;
    }

    /**
     * set ad settings
     * @param settings
     */
    public void setSettings(JsonAdSettings settings) {
        this.mSettings = settings;
    }

    /**
     * Return ad tracking events
     * @return events
     */
    public List<JsonTrackingEvent> getEvents() {
        return mEvents;
    }

    /**
     * Set ad tracking events
     * @param events
     */
    public void setEvents(List<JsonTrackingEvent> events) {
        this.mEvents = events;
    }


    /**
     * Return ad type
     * @return type
     */
    public String getType() {
        return mType;
    }

    /**
     * Set ad type
     * @param type
     */
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Return ad content
     * @return content
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Set ad content
     * @param content
     */
    public void setContent(String content) {
        this.mContent = content;
    }

    /**
     * mVast is not a constructor argument, so it stays null until setVast is called.
     */
    public Vast getVast() {
        return mVast;
    }

    public void setVast(Vast vast) {
        this.mVast = vast;
    }

    /**
     * Prints the four constructor fields; mVast is not included.
     */
    @Override
    public String toString() {
        return "JsonAdData{" +
                "mSettings=" + mSettings +
                ", mEvents=" + mEvents +
                ", mType='" + mType + '\'' +
                ", mContent='" + mContent + '\'' +
                '}';
    }
}
