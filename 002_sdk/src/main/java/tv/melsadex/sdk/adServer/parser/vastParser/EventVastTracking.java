/*
 * Represents one VAST tracking entry. The name-taking constructor turns the event name into its
 * index in EVENT_MAPPING and keeps the URL to ping. As a Parcelable, the object hands field
 * copying in both directions to VastSerialization.
 */
package tv.melsadex.sdk.adServer.parser.vastParser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Vast tracking events
 */
public class EventVastTracking implements Parcelable {
    /**
     * Each constant equals the position of its VAST name in EVENT_MAPPING, so getEventName can
     * index the array with it directly; for example EVENT_MIDPOINT is 5 and EVENT_MAPPING[5] is
     * "midpoint".
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_PAUSE = 1;
    public static final int EVENT_RESUME = 2;

    /**
     * Index 3 maps to the name "finalReturn" in EVENT_MAPPING.
     */
    public static final int EVENT_CLOSED = 3;
    public static final int EVENT_FIRST_QUARTER = 4;

    public static final int EVENT_MIDPOINT = 5;
    public static final int EVENT_THIRD_QUARTER = 6;
    public static final int EVENT_COMPLETE = 7;

    public static final int EVENT_MUTE = 8;
    public static final int EVENT_UNMUTE = 9;
    public static final int EVENT_FULLSCREEN = 10;
    public static final int EVENT_COLLAPSE = 11;

    public static final int EVENT_IMPRESSION = 12;
    public static final int EVENT_SKIP = 13;

    /**
     * No constant is declared for 14, the "error" entry, which is why progress and reward sit at
     * 15 and 16.
     */
    public static final int EVENT_PROGRESS = 15;
    public static final int EVENT_REWARD = 16;

    public final String[] EVENT_MAPPING = {"start", "pause", "resume", "finalReturn", "firstQuartile", "midpoint",
            "thirdQuartile", "complete", "mute", "unmute", "fullscreen", "collapse", "impression", "skip", "error", "progress", "reward",};
    public int event;
    public String url;
    public String offset;

    public EventVastTracking(String eventName, String url) {
        // An unknown or null name gives -1, because the loop calls equals on the array entries and
        // never on the argument.
        this.event = findEvent(eventName);
        this.url = url;
        // This constructor always leaves offset null.
        this.offset = null;
    }

    private int findEvent(String event) {
        for (int i = 0; i < EVENT_MAPPING.length; i++) {
            if (EVENT_MAPPING[i].equals(event)) {
                return i;
            }
        }

        return -1;
    }

    public int getEvent() {
        return event;
    }

    public String getEventName() {
        // A -1 event would throw on the array read, so the literal string "null" is returned
        // instead.
        if (event < 0) {
            return "null";
        }
        return EVENT_MAPPING[event];
    }

    public String getUrl() {
        return url;
    }

    public String getOffset() {
        return offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        VastSerialization.writeToParcel(this, dest);
    }

    public EventVastTracking(Parcel in) {
        // EVENT_MAPPING is set by an instance initializer, so it is already filled when
        // VastSerialization populates the fields.
        VastSerialization.readFromParcel(this, in);
    }

    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public EventVastTracking createFromParcel(Parcel in) {
            return new EventVastTracking(in);
        }

        @Override
        public EventVastTracking[] newArray(int size) {
            return new EventVastTracking[size];
        }
    };
}
