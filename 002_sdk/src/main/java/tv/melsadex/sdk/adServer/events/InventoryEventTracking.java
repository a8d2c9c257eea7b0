/*
 * Builds the tracking URL for one inventory or fill-rate event. The integer code picks a short
 * action name from MELSADEX_EVENT_MAPPING. The constructor then joins the base URL, the publisher
 * id, that name and the current time in milliseconds.
 */
package tv.melsadex.sdk.adServer.events;

/**
 * Tracking of events sent to our backend for inventory or fill rate purpose
 */

public class InventoryEventTracking {

    public static final int EVENT_MELSADEX_INVENTORY_AD = 0;
    public static final int EVENT_MELSADEX_INVENTORY_NO_AD = 1;
    public static final int EVENT_MELSADEX_NO_BANDWIDTH = 2;
    public static final int EVENT_MELSADEX_TIMEOUT = 3;
    public static final int EVENT_MELSADEX_NO_SLOT_BTF = 4;
    public static final int EVENT_MELSADEX_NO_SLOT_FILTER = 5;
    public static final int EVENT_MELSADEX_VSTART= 6;


    /**
     * Indexed by the EVENT_MELSADEX_* constants, so entry order must match their values 0 to 6.
     */
    public static final String[] MELSADEX_EVENT_MAPPING = {
            "ad",
            "noAd",
            "noBW",
            "timeout",
            "noSlot-BTF",
            "noSlot-filter",
            "vStart"
    };

    public int event;
    public String eventName;

    public String url;
    /**
     * Static and mutable; each instance copies it into url when constructed, so a change affects
     * only instances built afterwards.
     */
    public static String ADEVENT_CALL_URL = "http://t.adtracker.example/track";


    public InventoryEventTracking(int event,int pid) {
        this.event = event;
        this.eventName = findEventName(event);

        // For example, event 2 and pid 42 give the base URL followed by "?pid=42&action=noBW&" and
        // the current millisecond time.
        url = ADEVENT_CALL_URL+"?pid="+pid+"&action="+eventName+"&"+System.currentTimeMillis();
    }

    public static String findEventName(int event){
        // Codes outside 0 to 6 throw ArrayIndexOutOfBoundsException.
        return MELSADEX_EVENT_MAPPING[event];
    }

    public int getEvent() {
        return event;
    }

    public String getUrl() {
        return url;
    }

    private static void setNewInventoryEventsUrl(String newInventoryEventsURL){
        ADEVENT_CALL_URL = newInventoryEventsURL;
    }

}
