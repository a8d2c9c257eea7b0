/*
 * Plain JSON bean for one ad tracking event, holding an event name, a URI and an offset, all kept
 * as strings.
 */
package tv.melsadex.sdk.adServer.parser.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson uses the no-argument constructor and the setters, so the JSON names are "event", "uri"
 * and "offset".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonTrackingEvent {
    private String mEvent;
    private String mUri;
    private String mOffset;

    public String getEvent() {
        return mEvent;
    }

    public void setEvent(String event) {
        this.mEvent = event;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }

    public String getOffset() {
        return mOffset;
    }

    public void setOffset(String offset) {
        this.mOffset = offset;
    }

    @Override
    public String toString() {
        return "TrackingEvent{" +
                "mEvent='" + mEvent + '\'' +
                ", mUri='" + mUri + '\'' +
                ", mOffset='" + mOffset + '\'' +
                '}';
    }
}
