/*
 * Holds one ad's creative (HTML text, a VAST object or a URL) together with its display settings
 * and a map of tracking events, and carries all of it across Android Parcels. init receives parsed
 * JSON ad data, rebuilds the tracking map from its JSON events, then branches on the type string.
 * HTML is stored and the listener told at once. VAST goes through VastRequestHandler, whose
 * success callback stores the VAST object, applies settings, merges the VAST tracking events and
 * then notifies the listener. The track methods afterwards look up a key in that shared map and
 * pass each of its URLs to EventTracker.
 */
package tv.melsadex.sdk.adServer.adObject;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.melsadex.sdk.adServer.events.Event;
import tv.melsadex.sdk.adServer.events.EventTracker;
import tv.melsadex.sdk.adServer.parser.json.JsonAdData;
import tv.melsadex.sdk.adServer.parser.json.JsonAdSettings;
import tv.melsadex.sdk.adServer.parser.json.JsonTrackingEvent;
import tv.melsadex.sdk.adServer.parser.vastParser.EventVastTracking;
import tv.melsadex.sdk.adServer.parser.vastParser.VastRequestHandler;
import tv.melsadex.sdk.adServer.parser.vastParser.VastRequestListener;
import tv.melsadex.sdk.publisher.MelsadexError;
import tv.melsadex.sdk.publisher.MelsadexLog;

public class AdContentData implements Parcelable
{
    private static String LOG_TAG = AdContentData.class.getSimpleName();
    /**
     * Set by init and called from both the HTML path and the VAST callbacks, so it must be
     * non-null whenever init is used.
     */
    private AdContentDataInitListener mAdContentDataInitListener;

    /**
     * Kept after init because the VAST callbacks read its VAST object and settings through
     * AdContentData.this rather than through parameters.
     */
    private JsonAdData mJsonAdData;

    /**
     * Tells which of mHtml, mUrl or mVast holds the creative; only setHtml, setUrl and setVast
     * assign it outside the parcel constructor, each pairing it with its content field, and it
     * stays null until one of them runs.
     */
    private CreativeDataType mCreativeDataType;
    private String mHtml;
    private URL mUrl;
    private Vast mVast;
    /**
     * Seconds before skip is offered, copied unchanged from the settings skip value; 0 by default.
     */
    protected Integer mSkipCountdown;
    protected boolean mStartMuted;
    protected NativeVideoClickMode mClickMode;
    protected NativeVideoStartMode mStartMode;
    protected NativeVideoEndSceenType mEndSceenType;
    protected NativeVideoSoundMode mSoundMode;
    protected boolean mProgressBarEnabled;
    /**
     * Defaults to an empty string; loadSettings sets it to null when the settings mention is "0".
     */
    protected String mMention;
    protected String mBackgroundImage;
    protected String mBackgroundClick;

    /**
     * Keys are event names, with "-" plus whole seconds appended for events that carry an offset,
     * for example "progress-5". Created by init, forceInit or the parcel constructor, so the track
     * methods need one of these to have run first.
     */
    private HashMap<String, TrackingEvent> mTrackingEventHashMap;

    /**
     * Sets the playback defaults that loadSettings may later override; the creative type and
     * tracking map stay null, and mProgressBarEnabled keeps Java's default of false.
     */
    public AdContentData()
    {
        super();
        this.mSkipCountdown = 0;
        this.mStartMuted = false;
        this.mMention = "";
        this.mBackgroundImage = null;
        this.mBackgroundClick = null;
        this.mClickMode = NativeVideoClickMode.NativeVideoClickModeFullscreen;
        this.mStartMode = NativeVideoStartMode.NativeVideoStartModeViewToPlay;
        this.mEndSceenType = NativeVideoEndSceenType.NativeVideoEndscreenTypeNone;
        this.mSoundMode = NativeVideoSoundMode.NativeVideoSoundModeOnWithControl;
    }

    /**
     * Lets Parcel rebuild an AdContentData through the private Parcel constructor.
     */
    public static final Creator CREATOR = new Creator()
    {
        public AdContentData createFromParcel(Parcel in)
        {
            return new AdContentData(in);
        }

        public AdContentData[] newArray(int size)
        {
            return new AdContentData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added to one must
     * be added at the same spot in the other. The creative type comes first because it decides
     * what follows: a string for HTML, a Vast parcelable for VAST, and nothing for any other type.
     */
    private AdContentData(Parcel in)
    {
        this.mCreativeDataType = in.readParcelable(CreativeDataType.class.getClassLoader());
        switch (this.mCreativeDataType) {
            case CreativeDataHtml:
                this.mHtml = in.readString();
                break;
            case CreativeDataVast:
                this.mVast = in
                        .readParcelable(Vast.class.getClassLoader());
                break;

            default:
                break;
        }

        this.mSkipCountdown=in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false, matching writeToParcel.
        this.mStartMuted = in.readByte() != 0;
        this.mClickMode = in.readParcelable(NativeVideoClickMode.class.getClassLoader());
        this.mStartMode = in.readParcelable(NativeVideoStartMode.class.getClassLoader());
        this.mEndSceenType = in.readParcelable(NativeVideoEndSceenType.class.getClassLoader());
        this.mSoundMode = in.readParcelable(NativeVideoSoundMode.class.getClassLoader());
        this.mProgressBarEnabled = in.readByte() != 0;
        this.mMention = in.readString();
        this.mBackgroundImage = in.readString();
        this.mBackgroundClick = in.readString();

        // Create new hashmap
        this.mTrackingEventHashMap = new HashMap<String, TrackingEvent>();
        // Read Map <Event,TrackingEvent>
        // Read lenght
        int N = in.readInt();
        // The count is followed by that many key/value pairs; a count of 0 leaves the map empty
        // but non-null, so track calls on the copy simply find nothing.
        if (N != 0) {
            for (int i = 0; i < N; ++i) {
                String key = in.readString();
                TrackingEvent value = in.readParcelable(TrackingEvent.class.getClassLoader());
                this.mTrackingEventHashMap.put(key, value);
            }
        }

    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Written first so the reader can pick which content field to expect; every write below
        // mirrors the order of reads in the Parcel constructor.
        dest.writeParcelable(this.mCreativeDataType, flags);

        switch (this.mCreativeDataType) {
            case CreativeDataHtml:
                dest.writeString(this.mHtml);

                break;
            case CreativeDataVast:
                dest.writeParcelable(this.mVast, flags);
                break;
            default:
                break;
        }

        dest.writeInt(this.mSkipCountdown);
        dest.writeByte((byte) (this.mStartMuted ? 1 : 0));
        dest.writeParcelable(this.mClickMode, flags);
        dest.writeParcelable(this.mStartMode, flags);
        dest.writeParcelable(this.mEndSceenType, flags);
        dest.writeParcelable(this.mSoundMode, flags);
        dest.writeByte((byte) (this.mProgressBarEnabled ? 1 : 0));
        dest.writeString(this.mMention);
        dest.writeString(this.mBackgroundImage);
        dest.writeString(this.mBackgroundClick);

        // Write the number of trackingEvents
        if (mTrackingEventHashMap != null) {
            // The count precedes the entries so the reader knows how many key/value pairs to
            // consume.
            int N = this.mTrackingEventHashMap.size();
            dest.writeInt(N);
            // Write each event
            if(N>0) {
                // Each entry writes its key before its value, matching the reader's loop; HashMap
                // iteration order does not matter because each key travels with its value.
                for (Map.Entry<String, TrackingEvent> entry : mTrackingEventHashMap.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeParcelable(entry.getValue(), flags);
                }
            }
        }
    }

    /********************************************************************************/
    /*** Init ***********************************************************************/
    /********************************************************************************/


    public void forceInit(URL url) {
        // Goes around init: no listener call, settings or tracking events. Only the creative
        // becomes a URL, with an empty tracking map so that track calls send nothing.
        this.mTrackingEventHashMap = new HashMap<String, TrackingEvent>();
        setUrl(url);
    }

    /**
     * Resets the tracking map, so calling init again drops earlier events. Type strings are
     * matched case-sensitively: "VastXml" parses VAST and reports through the listener, "RichHtml"
     * loads HTML and settings and reports the ad available, and anything else reports InternalError.
     */
    public void init(JsonAdData jsonAdData, AdContentDataInitListener adContentDataInitListener)
    {
        // Both fields are stored before branching because the VAST callbacks read them later
        // through AdContentData.this.
        this.mJsonAdData = jsonAdData;
        this.mAdContentDataInitListener = adContentDataInitListener;
        // Init Event Trakcing List
        this.mTrackingEventHashMap = new HashMap<String, TrackingEvent>();
        // Load Json Tracking Events
        if (jsonAdData != null) this.loadJsonEvents(jsonAdData.getEvents());

        // JSON events are already loaded at this point, so the VAST path merges its events on top
        // of them. Missing data or a missing type reports AdServerBadResponse, an unrecognised
        // type reports InternalError, and in both cases the creative type is left as it was.
        if (this.mJsonAdData == null || this.mJsonAdData.getType() == null) {
            this.mAdContentDataInitListener.onFailure(MelsadexError.AdServerBadResponse);
        } else if (this.mJsonAdData.getType().equals("VastXml")) {
            this.initWithVast();
        } else if (jsonAdData.getType().equals("RichHtml")) {
            this.initWithHtml();

        } else {
            this.mAdContentDataInitListener.onFailure(MelsadexError.InternalError);
        }
    }


    /**
     * The outcome reaches the init listener only through the three callbacks below: failure maps
     * to AdServerBadResponse, no ad to onAdNotAvailable, and success to onAdAvailable after the
     * VAST object, settings and VAST events are stored.
     */
    private void initWithVast() {
        // Create and start parser
        VastRequestHandler vastRequestHandler = new VastRequestHandler(new VastRequestListener() {
            @Override
            public void onVASTFailed(int status, String vastUrl) {
                MelsadexLog.e(LOG_TAG, "Failed to parse VAST");
                // Every parse failure reaches the listener as AdServerBadResponse, whatever its
                // status code.
                AdContentData.this.mAdContentDataInitListener.onFailure(MelsadexError.AdServerBadResponse);
            }

            @Override
            public void onVASTAdAvailable() {
                // The VAST object is taken from mJsonAdData, the same object handed to handleVast,
                // rather than from callback arguments.
                MelsadexLog.i(LOG_TAG, "VAST Parser : ad available");
                //Get vast ad from JsonObject
                AdContentData.this.setVast(AdContentData.this.mJsonAdData.getVast());
                // Load JsonSettings
                if (AdContentData.this.mJsonAdData.getSettings() != null) {
                    // Runs after setVast so the default click-mode branch of loadSettings can see
                    // mVast.clickThroughUrl.
                    AdContentData.this.loadSettings(AdContentData.this.mJsonAdData.getSettings());
                }

                // Load Vast Event tracking
                loadVastEvents(AdContentData.this.mJsonAdData.getVast().getEventVastTrackingList());

                // Called last, so by now the creative type is VAST and the tracking map holds both
                // JSON and VAST events.
                AdContentData.this.mAdContentDataInitListener.onAdAvailable();
            }

            @Override
            public void onVASTAdNotAvailable(boolean hadOnceTimeout) {
                MelsadexLog.e(LOG_TAG, "Vast Parser : no ads");
                // No ad is reported through its own listener method, kept apart from onFailure.
                AdContentData.this.mAdContentDataInitListener.onAdNotAvailable();
            }

        });
        // Hands over the whole JSON ad data; results come back only through the listener above.
        vastRequestHandler.handleVast(mJsonAdData);
    }

    /**
     * Runs entirely within init: the JSON content becomes the HTML creative, settings apply if
     * present, and the listener hears onAdAvailable before init returns. Only JSON tracking events
     * exist on this path.
     */
    private void initWithHtml() {

        // Load Html content
        setHtml(this.mJsonAdData.getContent());

        // Load JsonSettings
        if(this.mJsonAdData.getSettings()!=null) {
            this.loadSettings(this.mJsonAdData.getSettings());
        }

        this.mAdContentDataInitListener.onAdAvailable();
    }


    /**
     * Merges JSON tracking entries into mTrackingEventHashMap. An entry whose key already exists
     * only adds its URI to that event, so two "impression" entries give one event with two URLs. A
     * null list is ignored.
     */
    private void loadJsonEvents(List<JsonTrackingEvent> list) {

        // Check if null
        if(list==null) {return;}

        // Add all events to the hashmap
        for (JsonTrackingEvent trackingEvent : list) {
            // Get the name
            String eventNameToCheck = trackingEvent.getEvent();
            // If progress event - get offest
            if(trackingEvent.getOffset()!=null && !trackingEvent.getOffset().isEmpty()){
                // Offset events get a key such as "progress-5" when secondForTimeString yields 5,
                // so the same name at different offsets stays separate.
                eventNameToCheck+="-"+TrackingEvent.secondForTimeString(trackingEvent.getOffset());
            }
            // check if event already exist
            TrackingEvent savedTrackingEvent = mTrackingEventHashMap.get(eventNameToCheck);
            if(savedTrackingEvent!=null){

                // Modify savedTrackingEvent if event already exist
                savedTrackingEvent.addUrl(trackingEvent.getUri());
            }else{

                // New trackingEvent
                TrackingEvent tmpTrackingEvent  = new TrackingEvent();

                // A NullPointerException from setEvent skips only this entry; the remaining
                // entries are still loaded.
                try {
                    tmpTrackingEvent.setEvent(trackingEvent.getEvent());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    continue;
                }
                // Add List of Urls
                List<String> urls = new ArrayList<>();
                // Add urls
                if(trackingEvent.getUri()!=null && !trackingEvent.getUri().isEmpty()){
                    // A null or empty URI leaves the URL list empty; sendEvent then logs and sends
                    // nothing for this event.
                    urls.add(trackingEvent.getUri());
                }

                tmpTrackingEvent.setUrls(urls);
                // Offset Time from start if exist
                if(trackingEvent.getOffset()!=null && !trackingEvent.getOffset().isEmpty()){
                    // Any event name containing "reward" is flagged as a reward rather than a
                    // progress event; trackRewardEvent later looks up the exact key "reward" and
                    // compares its offset itself.
                    tmpTrackingEvent.setOffset(trackingEvent.getOffset());
                    // Reward Event can't be tracked in progress so need to set isProgress to false
                    if(trackingEvent.getEvent().contains("reward")){
                        tmpTrackingEvent.setIsReward(true);
                    }else {
                        tmpTrackingEvent.setIsProgress(true);
                    }
                }

                // Add in the hashmap
                mTrackingEventHashMap.put(tmpTrackingEvent.getEvent(), tmpTrackingEvent);
            }

        }
    }

    /**
     * Same merge rules as loadJsonEvents, applied to the VAST list after the JSON events are in
     * the map, so a VAST URL for an event already named in JSON is appended to that event. The
     * list must not be null, since there is no null check here.
     */
    private void loadVastEvents(List<EventVastTracking> list) {

        // Add all events to the hashmap
        for (EventVastTracking trackingEvent : list) {
            // Get the name
           String eventNameToCheck = trackingEvent.getEventName();
            // If progress event - get offest
            if(trackingEvent.getOffset()!=null && !trackingEvent.getOffset().isEmpty()){
                eventNameToCheck+="-"+TrackingEvent.secondForTimeString(trackingEvent.getOffset());
            }
            // check if event already exist
            TrackingEvent savedTrackingEvent = mTrackingEventHashMap.get(eventNameToCheck);
            if(savedTrackingEvent!=null){

                    // Modify savedTrackingEvent if event already exist
                    savedTrackingEvent.addUrl(trackingEvent.getUrl());
            }else{

                // New trackingEvent
                TrackingEvent tmpTrackingEvent  = new TrackingEvent();
                try {
                    // Entries whose numeric event code is negative are skipped before any
                    // TrackingEvent is stored.
                    if(trackingEvent.getEvent()<0) continue;
                    tmpTrackingEvent.setEvent(trackingEvent.getEventName());
                } catch (NullPointerException e) {
                    e.printStackTrace();

                    continue;
                }
                // Add List of Urls
                List<String> urls = new ArrayList<String>();
                // As in loadJsonEvents, a null or empty URL yields an event with no URLs.
                if(trackingEvent.getUrl()!=null && !trackingEvent.getUrl().isEmpty()){
                    urls.add(trackingEvent.getUrl());
                }
                tmpTrackingEvent.setUrls(urls);
                // Offset Time from start if exist
                if(trackingEvent.getOffset()!=null && !trackingEvent.getOffset().isEmpty()){
                    // The reward test here reads the name stored by setEvent rather than the raw
                    // VAST entry.
                    tmpTrackingEvent.setOffset(trackingEvent.getOffset());
                    // Reward Event can't be tracked in progress so need to set isProgress to false
                    if(tmpTrackingEvent.getEvent().contains("reward")){
                        tmpTrackingEvent.setIsReward(true);
                    }else {
                        tmpTrackingEvent.setIsProgress(true);
                    }
                }
                // Add in the hashmap
                mTrackingEventHashMap.put(tmpTrackingEvent.getEvent(),tmpTrackingEvent);
            }

        }
    }

    /**
     * Maps numeric settings codes onto the playback fields. A null settings object changes
     * nothing; otherwise click mode, sound mode, skip and progress bar are always rewritten, while
     * mention, background image and background click change only for the values described below.
     */
    private void loadSettings(JsonAdSettings jsonAdSettings) {

        if (jsonAdSettings == null) {return;}
        // Click mode can be overriden with vast options
        switch (jsonAdSettings.getClickMode()) {
            // Click code 1 means browser and 2 fullscreen; any other code, such as 0, chooses
            // browser when mVast has a non-empty clickThroughUrl and fullscreen otherwise.
            case 1:
                this.mClickMode = NativeVideoClickMode.NativeVideoClickModeBrowser;
                break;
            case 2:
                this.mClickMode = NativeVideoClickMode.NativeVideoClickModeFullscreen;
                break;
            default:
                // Override with Vast Options
                if(mVast!=null && mVast.clickThroughUrl!=null && !mVast.clickThroughUrl.isEmpty()){
                    this.mClickMode = NativeVideoClickMode.NativeVideoClickModeBrowser;
                }else{
                    this.mClickMode = NativeVideoClickMode.NativeVideoClickModeFullscreen;
                }
                break;
        }

        // Any other value play with sound by default
        switch (jsonAdSettings.getSoundMode()) {
            // Sound code 1 keeps sound on without control, 2 sets sound off with control, and
            // anything else, including 0, falls back to sound on with control.
            case 1:
                this.mSoundMode = NativeVideoSoundMode.NativeVideoSoundModeOnWithoutControl;
                break;
            case 2:
                this.mSoundMode = NativeVideoSoundMode.NativeVideoSoundModeOffWithControl;
                break;
            default:
                this.mSoundMode = NativeVideoSoundMode.NativeVideoSoundModeOnWithControl;
                break;
        }

        // Skip delay in seconds
        this.mSkipCountdown = jsonAdSettings.getSkip();

        // Enable progressBar
        if(jsonAdSettings.getProgressBar()==1) {
            this.mProgressBarEnabled = true;
        }else{
            this.mProgressBarEnabled = false;
        }

        // Mention

        if(jsonAdSettings.getMention()!=null && jsonAdSettings.getMention().equals("0")) {
            // A mention of "0" clears it to null, a null mention leaves the current value ("" by
            // default) untouched, and any other string is copied.
            this.mMention = null;
        }else if(jsonAdSettings.getMention()!=null){
            this.mMention = jsonAdSettings.getMention();
        }

        // Backgroundn Image
        if(jsonAdSettings.getBackgroundImage()!=null && !jsonAdSettings.getBackgroundImage().equals("0") && !jsonAdSettings.getBackgroundImage().isEmpty()) {
            // Values that are null, empty or "0" keep the previous image, which is null by
            // default.
            mBackgroundImage = jsonAdSettings.getBackgroundImage();
        }

        // Background Url
        if(jsonAdSettings.getBackgroundClick()!=null && !jsonAdSettings.getBackgroundClick().equals("0") && !jsonAdSettings.getBackgroundClick().isEmpty()) {
            // Same rule as the image: null, empty or "0" keep the previous click URL.
            mBackgroundClick = jsonAdSettings.getBackgroundClick();
        }

        // Hero Unit : Click mode is PLAY-PAUSE and Start mode is CLICK-to-Play
        if(mStartMode==NativeVideoStartMode.NativeVideoStartModeClickToPlay){
            // Applied last so it overrides whatever click code the settings gave whenever the
            // start mode is click-to-play.
            mClickMode = NativeVideoClickMode.NativeVideoClickModePlayPause;
        }
    }

    /********************************************************************************/
    /*** Getters ********************************************************************/
    /********************************************************************************/

    public CreativeDataType getCreativeDataType()
    {
        // Null until setHtml, setUrl or setVast has run, for example after init reported a
        // failure.
        return this.mCreativeDataType;
    }


    public String getHtml()
    {
        return this.mHtml;
    }

    /**
     * Set only through setUrl, which forceInit uses.
     */
    public URL getUrl() {
        return this.mUrl;
    }

    public Vast getVast()
    {
        // Set by setVast in the VAST success callback, or by the parcel constructor.
        return this.mVast;
    }

    public boolean isStartMuted()
    {
        return mStartMuted;
    }

    public NativeVideoClickMode getClickMode()
    {
        return mClickMode;
    }

    public NativeVideoStartMode getStartMode()
    {
        return mStartMode;
    }

    /** Skip countdown start after x sec. */
    public Integer getSkipCountdown() {
        return this.mSkipCountdown;
    }


    public NativeVideoSoundMode getSoundMode() {
        return this.mSoundMode;
    }

    /**
     * Overrides the mode chosen by loadSettings; if init runs afterwards with settings,
     * loadSettings replaces it again.
     */
    public void setSoundMode(NativeVideoSoundMode nvsm){
        this.mSoundMode = nvsm;
    }

    /** Is ProgressBar enabled default False. */
    public boolean isProgressBarEnabled() {
        return this.mProgressBarEnabled;
    }

    /** Progress bar enabled. */
    public void setProgressBarEnabled(boolean PBE) {this.mProgressBarEnabled = PBE;}

    /** String to display above video. */
    public String getMention()
    {
        return this.mMention;
    }

    /** String to display above video. */
    public void setMention(String mention) {this.mMention = mention;}

    /** Url of the BackgroundImage. */
    public String getBackgroundImage()
    {
        return this.mBackgroundImage;
    }

    /** Url of the BackgroundImage. */
    public void setBackgroundImage(String bckIm) {this.mBackgroundImage = bckIm;}

    /** Url of the BackgroundClick. */
    public String getBackgroundClick()
    {
        return this.mBackgroundClick;
    }

    /** Url of the BackgroundClick. */
    public void setBackgroundClick(String clickUrl) {this.mBackgroundClick = clickUrl;}


    /********************************************************************************/
    /*** Setters ********************************************************************/
    /********************************************************************************/

    public void setHtml(String html)
    {
        // Also switches the creative type to HTML, which decides what writeToParcel writes and
        // what getCreativeDataType reports.
        this.mHtml = html;
        this.mCreativeDataType = CreativeDataType.CreativeDataHtml;
    }


    public void setUrl(URL url)
    {
        // Switches the creative type to URL; mHtml and mVast keep their values, but the type no
        // longer points at them.
        this.mUrl = url;
        this.mCreativeDataType = CreativeDataType.CreativeDataUrl;
    }

    private void setVast(Vast vast) {
        this.mVast = vast;
        this.mCreativeDataType = CreativeDataType.CreativeDataVast;
    }

    /********************************************************************************/
    /*** Events *********************************************************************/
    /********************************************************************************/

    private void sendEvent(Context context, String event){

        // Get Tracking event -Return null if doesn't exist
        TrackingEvent eventToSend = mTrackingEventHashMap.get(event);
        // Unknown keys, including every key when the map is empty after forceInit, are ignored
        // without logging.
        if(null==eventToSend) return;
        // Progress and time events fire at most once; other events such as impression or click are
        // sent again on every call, because the processed flag only blocks these two kinds here.
        if(eventToSend.isProcessed() && (eventToSend.isProgress() || eventToSend.isTime())) {

            MelsadexLog.v(LOG_TAG,"Progress Event "+event+" already processed.");
            return;
        }
        // Send only if the event has urls
        if(!eventToSend.getUrls().isEmpty()){

            // Don't send a progress event if already tracked
            eventToSend.setIsProcessed(true);
            MelsadexLog.v(LOG_TAG, "sendEvent: " + eventToSend.getEvent()+" "+ eventToSend.getUrls().toString());

            EventTracker eventTracker = EventTracker.getInstance(context);
            // One Event per URL, so an event merged from JSON and VAST entries pings every
            // collected URL.
            for (String url : eventToSend.getUrls()) {
                eventTracker.sendEvent(new Event(url));
            }

        }else{ // Log When Fails
            // Reached when the event exists but has no URLs; it is not marked processed, so a
            // later call reaches this branch again.
            MelsadexLog.v(LOG_TAG,"sendEvent: event "+ eventToSend.getEvent()+" does not exist ");

        }
    }

    public void trackImpression(Context context)
    {
        // Keys are matched case-sensitively against the event names loaded from JSON and VAST, so
        // each track method only sends if that exact name was in the ad data.
        String EVENT_IMPRESSION="impression";
        sendEvent(context, EVENT_IMPRESSION);
    }

    public void trackCreativeView(Context context)
    {
        String EVENT_CREATIVE = "creativeView";
        sendEvent(context, EVENT_CREATIVE);
    }

    public void trackStart(Context context)
    {
        String EVENT_START="start";
        sendEvent(context, EVENT_START);
    }

    public void trackVastExpand(Context context)
    {
        String EVENT_EXPAND="expand";
        sendEvent(context, EVENT_EXPAND);
    }

    public void trackVastCollapse(Context context)
    {
        String EVENT_COLLAPSE="collapse";
        sendEvent(context, EVENT_COLLAPSE);
    }

    public void trackFirstQuartile(Context context)
    {
        String EVENT_FIRST_Q="firstQuartile";
        sendEvent(context, EVENT_FIRST_Q);
    }

    public void trackMidPoint(Context context)
    {
        String EVENT_MIDPOINT="midpoint";
        sendEvent(context, EVENT_MIDPOINT);
    }

    public void trackThirdQuartile(Context context)
    {
        String EVENT_THIRD_Q="thirdQuartile";
        sendEvent(context, EVENT_THIRD_Q);
    }

    public void trackComplete(Context context)
    {
        String EVENT_COMPLETE="complete";
        sendEvent(context, EVENT_COMPLETE);
    }

    public void trackMute(Context context)
    {
        String EVENT_MUTE="mute";
        sendEvent(context, EVENT_MUTE);
    }

    public void trackUnmute(Context context)
    {
        String EVENT_UNMUTE="unmute";
        sendEvent(context, EVENT_UNMUTE);
    }

    public void trackSkip(Context context) {
        String EVENT_SKIP="skip";
        sendEvent(context,EVENT_SKIP);
    }


    public void trackClick(Context context)
    {
        // Clicks use the key "clickTracking", not "click".
        String EVENT_CLICK="clickTracking";
        sendEvent(context,EVENT_CLICK);
    }


    public void trackBackgroundClick(Context context)
    {
        // Sends only if the ad data named an event "backgroundClickTracking".
        String EVENT_CLICK_BACKGROUND="backgroundClickTracking";
        sendEvent(context,EVENT_CLICK_BACKGROUND);

    }

    /**
     * Playback time is truncated to whole seconds: 5999 ms and 5000 ms both look up "progress-5",
     * while 4999 ms looks up "progress-4". Calling this on every position update therefore fires
     * each progress key during the first call inside its second.
     */
    public void trackProgressEvent(Context context, long playbackTimeMilliseconds) {

            // Build progress name event
            String eventName = "progress";
            // Add offset
            eventName += "-" + Integer.toString((int) (playbackTimeMilliseconds / 1000));

            // check if an event with this offset exist
            TrackingEvent  savedTrackingEventTime = this.mTrackingEventHashMap.get(eventName);

            // This processed check and the one in sendEvent both stop a second send; a progress
            // event with no URLs is never marked processed and is looked up again on each call.
            if (savedTrackingEventTime != null && !savedTrackingEventTime.isProcessed()) {
                // Send Progress tracking
                sendEvent(context,eventName);
            }


    }

    /**
     * Returns true when the reward fires: the stored "reward" event must be unprocessed and its
     * offset in seconds must equal playback time divided by 1000. With an offset of 30 seconds,
     * 30400 ms gives 30 and returns true, while 31000 ms gives 31 and returns false.
     */
    public boolean trackRewardEvent(Context context,long playbackTime) {

        String eventName = "reward";
        TrackingEvent  rewardEvent = this.mTrackingEventHashMap.get(eventName);

        // Test if reward time
        if(rewardEvent!=null && rewardEvent.getOffset()!=null) {

            long rewardTimeToCheck = TrackingEvent.secondForTimeString(rewardEvent.getOffset());
            // Only this processed check stops repeats, since sendEvent does not block reward
            // events; a reward with no URLs is never marked processed, so every call within its
            // second returns true.
            if (!rewardEvent.isProcessed() && rewardTimeToCheck == playbackTime / 1000) {
                sendEvent(context, "reward");
                return true;
            }
        }
        return false;
    }

    /********************************************************************************/
    /*** Enums **********************************************************************/
    /********************************************************************************/

    public enum CreativeDataType implements Parcelable
    {
        CreativeDataHtml,
        CreativeDataVast,
        CreativeDataUrl;

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes only the ordinal, so reordering or inserting constants changes how existing
            // parcels are read.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<CreativeDataType> CREATOR = new Parcelable.Creator<CreativeDataType>()
        {
            public CreativeDataType createFromParcel(Parcel in)
            {
                // Indexes values() by the stored ordinal; an int outside that range throws
                // ArrayIndexOutOfBoundsException.
                return CreativeDataType.values()[in.readInt()];
            }

            public CreativeDataType[] newArray(int size)
            {
                return new CreativeDataType[size];
            }
        };
    }

    /** Specifies how a click on the video should be handled. */
    public enum NativeVideoClickMode implements Parcelable
    {
        /** Clicks on the video are treated like clicks on the HTML ad. */
        NativeVideoClickModeBrowser,
        /** The video ad view is expanded to fullscreen, showing a close button only. */
        NativeVideoClickModeFullscreen,
        /** Video start playing. Clicking on it will make it pause or resume. */
        NativeVideoClickModePlayPause;

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Same ordinal scheme as CreativeDataType, so constant order is part of the parcel
            // format.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<NativeVideoClickMode> CREATOR = new Parcelable.Creator<NativeVideoClickMode>()
        {
            public NativeVideoClickMode createFromParcel(Parcel in)
            {
                return NativeVideoClickMode.values()[in.readInt()];
            }

            public NativeVideoClickMode[] newArray(int size)
            {
                return new NativeVideoClickMode[size];
            }
        };
    }


    /** Specifies sound behaviour. */
    public enum NativeVideoSoundMode implements Parcelable
    {
        /** Sound is on, with control */
        NativeVideoSoundModeOnWithControl,
        /** Sound is on, without control */
        NativeVideoSoundModeOnWithoutControl,
        /** Sound is off, with control */
        NativeVideoSoundModeOffWithControl;

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<NativeVideoSoundMode> CREATOR = new Parcelable.Creator<NativeVideoSoundMode>()
        {
            public NativeVideoSoundMode createFromParcel(Parcel in)
            {
                return NativeVideoSoundMode.values()[in.readInt()];
            }

            public NativeVideoSoundMode[] newArray(int size)
            {
                return new NativeVideoSoundMode[size];
            }
        };
    }

    /** Specifies video start mode. */
    public enum NativeVideoStartMode implements Parcelable
    {
        /** Video will be started when view is seen */
        NativeVideoStartModeViewToPlay,
        /** Need a first click to start video */
        NativeVideoStartModeClickToPlay;

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<NativeVideoStartMode> CREATOR = new Parcelable.Creator<NativeVideoStartMode>()
        {
            public NativeVideoStartMode createFromParcel(Parcel in)
            {
                return NativeVideoStartMode.values()[in.readInt()];
            }

            public NativeVideoStartMode[] newArray(int size)
            {
                return new NativeVideoStartMode[size];
            }
        };
    }

    /**
     * Serialized by ordinal like the other enums; its value comes from the constructor default or
     * a parcel.
     */
    public enum NativeVideoEndSceenType implements Parcelable
    {
        // Nothing is displayed at the end of the video
        NativeVideoEndscreenTypeNone,
        // Display an image
        NativeVideoEndscreenTypeImage,
        // Display a website
        NativeVideoEndscreenTypeWebsite,
        // Display a playlist
        NativeVideoEndscreenTypePlaylist;

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<NativeVideoEndSceenType> CREATOR = new Parcelable.Creator<NativeVideoEndSceenType>()
        {
            public NativeVideoEndSceenType createFromParcel(Parcel in)
            {
                return NativeVideoEndSceenType.values()[in.readInt()];
            }

            public NativeVideoEndSceenType[] newArray(int size)
            {
                return new NativeVideoEndSceenType[size];
            }
        };
    }

}
