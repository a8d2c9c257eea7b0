/*
 * Drives a fullscreen interstitial video ad from load to dismissal and reports each stage to a
 * host listener and a remote log. The constructor builds an ad server client and an in-flow
 * container, and both call back into this object. load() creates the fullscreen content and starts
 * the container's slot watch. A found slot triggers the ad request, the response is fed to the
 * content, and the content's did-load callback marks the ad loaded so show() can expand the
 * container. The loading and loaded flags are shared by all these paths and decide which calls
 * take effect.
 */
package tv.melsadex.sdk.publisher;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tv.melsadex.adserver.AdServerClient;
import tv.melsadex.adserver.AdServerListener;
import tv.melsadex.adserver.AdServerResponseListener;
import tv.melsadex.adserver.AsynchronousParameterManager;
import tv.melsadex.adserver.FunnelTracker;
import tv.melsadex.adserver.adData.AdContentData;
import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.logger.LogSettingsInterceptor;
import tv.melsadex.logger.MultipartForm;
import tv.melsadex.logger.RemoteLog;
import tv.melsadex.sdk.Constants;
import tv.melsadex.sdk.adContainer.AdContainer;
import tv.melsadex.sdk.adContainer.AdContainerCallbacks;
import tv.melsadex.sdk.adContainer.InFlowAdContainer;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.FullscreenAdContent;
import tv.melsadex.sdk.adContent.NativeVideoAdContentListener;
import tv.melsadex.sdk.util.CompatibilityUtils;
import tv.melsadex.teadsevent.EventTracker;
import tv.melsadex.teadsevent.model.Event;
import tv.melsadex.utils.DeviceUtility;
import tv.melsadex.utils.MelsadexError;
import tv.melsadex.utils.MelsadexRes;

/**
 * Interstitial creative : if you have an interstitial page in your app, you can
 * use this class which contains all needed elements to make your creative video
 * adapted to the right format configuration.
 */
@Deprecated
public class MelsadexInterstitial implements AdServerListener, AdContainerCallbacks,
        NativeVideoAdContentListener, PublicInterface {

    // Private
    private Activity activity;
    /**
     * Never null after a compatible construction, since a null argument is replaced by a default
     * instance.
     */
    private MelsadexConfiguration configuration;
    private AdContainer adContainer;
    /**
     * Created anew by each load() and set to null by reset() and clean(). The response and
     * did-load callbacks use that null to drop late results.
     */
    private FullscreenAdContent fullscreenAdContent;
    private AdServerClient adServerClient;
    private FunnelTracker funnelTracker;
    private String placementId;

    /**
     * loading is true from load() until the did-load callback or any failure path. loaded is true
     * from the did-load callback until collapse, a failure, reset() or clean().
     */
    private boolean loading;
    private boolean loaded;

    /**
     * May stay null. Every notification checks it first.
     */
    private @Nullable
    MelsadexInterstitialEventListener eventListener;

    //Private Constructor
    private MelsadexInterstitial(final Activity activity, String pid, @Nullable MelsadexInterstitialEventListener listener,
                              MelsadexConfiguration configuration) {
        this.placementId = pid;
        this.loading = false;
        this.loaded = false;
        this.activity = activity;

        // Looks up the string resource named melsadex_flavor_name by name. It is read once here
        // and captured by the interceptor below as sdkType.
        final String flavorName = this.activity.getString(MelsadexRes.getResId(this.activity,
                "string", "melsadex_flavor_name"));

        // The interceptor adds app, device, carrier, locale, network, location and SDK fields,
        // plus service sdk, to the multipart form of a remote log post request.
        RemoteLog.getInstance(this.activity,
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json").setInterceptor(new LogSettingsInterceptor() {

            @Override
            public void interceptPostRequest(MultipartForm form) {
                form.map.put("appId", DeviceUtility.getAppId(activity));
                form.map.put("appVersion", DeviceUtility.getAppVersion(activity));

                form.map.put("carrier", DeviceUtility.getCarrier(activity));
                form.map.put("country", DeviceUtility.getCountry(activity));
                form.map.put("locale", DeviceUtility.getDeviceLocale(activity));
                form.map.put("network", DeviceUtility.getNetworkType(activity));
                form.map.put("sdkVersion", Constants.SDK_VERSION);

                form.map.put("location", AsynchronousParameterManager.getLocation());

                form.map.put("deviceType", DeviceUtility.getDeviceType());
                form.map.put("deviceFamily", DeviceUtility.getAppDeviceFamily(activity));
                form.map.put("deviceModel", DeviceUtility.getDeviceModel());
                form.map.put("osVersion", DeviceUtility.getPlatformVersion());
                form.map.put("service", "sdk");
                form.map.put("sdkType", flavorName);
            }
        });

        // On an unsupported platform the constructor stops here and leaves configuration,
        // adServerClient and adContainer null. The public controls check isCompatible first, so
        // they return before touching these fields.
        if (!CompatibilityUtils.isCompatible()) {
            RemoteLog.getInstance(activity.getApplicationContext(),
                    "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                    .sendEvent("unsupported", "pid", placementId, "type", this.getClass().getSimpleName(), "instanceId",
                            System.identityHashCode(this));
            ConsoleLog.w("MelsadexInterstitial", "This android version is not supported by Vidora Android SDK (<16)");
            return;
        }

        // Fixed to inFlow, the only enum constant, so the switch below always builds an
        // InFlowAdContainer.
        InterstitialContainerType containerType = InterstitialContainerType.inFlow;

        this.eventListener = listener;

        // Add configuration
        if (configuration != null) {
            this.configuration = configuration;
        } else {
            this.configuration = new MelsadexConfiguration();
        }

        // The client gets the application context, this object as its AdServerListener, and the
        // request timeout from Constants.
        adServerClient = new AdServerClient(this.activity.getApplicationContext(), this, Constants.REQUEST_TIMEOUT);

        adServerClient.setPlacement(pid, AdContent.PlacementAdType.PlacementAdTypeInterstitial.toString());

        switch (containerType) {
            case inFlow:
                ConsoleLog.i("MelsadexInterstitial", "New inFlowAdContainer");
                // The container gets this object as its AdContainerCallbacks, so slot results come
                // back to onSlotAvailability and onSlotReached. It also shares the resolved
                // configuration.
                adContainer = new InFlowAdContainer(this.activity, this, this.configuration);
                break;
            default:
                ConsoleLog.e("MelsadexInterstitial", "Not supported container type");
                break;
        }

        if (adContainer != null) {
            RemoteLog.getInstance(activity.getApplicationContext(),
                    "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                    .sendEvent("init", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                            adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this));
        }
    }

    //Different Builders
    public static class MelsadexInterstitialBuilder {
        private Activity activity;
        private String placementId;
        private MelsadexInterstitialEventListener eventListener;
        private MelsadexConfiguration configuration;

        /**
         * Starts from a default configuration, so build() works when configuration() is never
         * called.
         */
        public MelsadexInterstitialBuilder(Activity activity, String placementId) {
            this.activity = activity;
            this.placementId = placementId;
            this.configuration = new MelsadexConfiguration();
        }

        public MelsadexInterstitialBuilder configuration(@NonNull MelsadexConfiguration conf) {
            this.configuration = conf;
            return this;
        }

        public MelsadexInterstitialBuilder eventListener(MelsadexInterstitialEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        public MelsadexInterstitial build() {
            return new MelsadexInterstitial(activity, placementId, eventListener, configuration);
        }
    }

    public enum InterstitialContainerType {
        inFlow
    }

    @Nullable
    public MelsadexInterstitialEventListener getMelsadexInterstitialEventListener() {
        return eventListener;
    }

    public void setMelsadexInterstitialEventListener(@Nullable MelsadexInterstitialEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Request content :
     */
    public void load() {

        // A second call while a load is in progress is ignored. A call after a completed load is
        // not ignored: it clears loaded and loads again.
        if (!CompatibilityUtils.isCompatible() || this.loading || activity == null) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // When there is no connected network, failure is reported at once through
        // melsadexVideoDidFailLoading. That method clears the flags, notifies the listener and
        // logs ConnectionError.
        if (networkInfo == null || !networkInfo.isConnected()) {
            melsadexVideoDidFailLoading(MelsadexError.ConnectionError);
            return;
        }

        // Each load gets a fresh FunnelTracker. The flags are set before the container's view
        // listener is added, so the slot callbacks that follow see loading true.
        this.funnelTracker = new FunnelTracker(this);
        this.loading = true;
        this.loaded = false;
        this.funnelTracker.trackPlacementCallSDK(activity, placementId);
        this.adContainer.addViewListener();

        // The content must exist before the ad response arrives, because onSuccess drops any
        // response that finds it null. Its external listener is this object, which receives the
        // did-load and failure callbacks.
        fullscreenAdContent = new FullscreenAdContent(activity, this.configuration);
        fullscreenAdContent.setExternalListener(this);

        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("load", "pid", this.placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this));
    }

    /**
     * Sends the ad request unless an ad is already loaded. The loaded flag is set later in
     * melsadexVideoDidLoad, not when the response arrives.
     */
    private void requestAd() {

        if (this.loaded) {
            return;
        }

        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("requestAd", "pid", this.placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this));

        adServerClient.getAd(new AdServerResponseListener() {

            @Override
            public void onSuccess(AdContentData adContentData) {
                // Null here means reset() or clean() ran while the request was in flight, so the
                // response is discarded.
                if (fullscreenAdContent == null) {
                    return;
                }
                // Hands the ad data to the content. Success or failure comes back later through
                // melsadexVideoDidLoad or the fail callbacks, not from this call.
                fullscreenAdContent.loadVideo(adContentData, true);

                if (activity != null && funnelTracker != null) {
                    funnelTracker.trackAdAvailable(activity, placementId);
                }

                RemoteLog.getInstance(activity.getApplicationContext(),
                        "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                        .sendEvent("adRequestResult", "pid", placementId, "type",
                                MelsadexInterstitial.this.getClass().getSimpleName(),
                                "container", adContainer.getClass().getSimpleName(), "instanceId",
                                System.identityHashCode(MelsadexInterstitial.this), "success", true, "mediafile",
                                adContentData.getMediaFile());
            }

            @Override
            public void onFailure(MelsadexError error) {
                // Clears both flags so load() is accepted again, then tracks and reports the
                // error. Unlike melsadexVideoDidFailLoading, this path sends no remote log event.
                loaded = loading = false;
                if (activity != null && funnelTracker != null) {
                    funnelTracker.trackError(activity, placementId, error);
                }

                if (eventListener != null) {
                    eventListener.melsadexInterstitialDidFailLoading(error);
                }
            }
        });
    }

    /**
     * Controls
     */
    public void requestPause() {
        if (!CompatibilityUtils.isCompatible()) {
            return;
        }

        // Switching the content to external control before skipping stops it from playing again on
        // its own until a resume restores automatic control.
        if (adContainer.getAdContent() != null) {
            adContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.EXTERNAL);
            adContainer.getAdContent().skipPlayback();
        }

    }

    public void requestResume() {
        if (!CompatibilityUtils.isCompatible()) {
            return;
        }

        if (adContainer.getAdContent() != null) {
            adContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.AUTOMATIC);
            // Playback restarts only while the container is visible. Otherwise automatic control
            // is set and playback is left to the content.
            if (adContainer.isVisible()) {
                adContainer.getAdContent().startPlayback();
            }
        }
    }

    public void show() {
        if (!CompatibilityUtils.isCompatible()) {
            return;
        }

        if (adContainer == null) {
            ConsoleLog.e("MelsadexInterstitial", "Unable to show the Interstitial : null AdContainer");
            return;
        }

        // Requires a completed load. Calling it while still loading only logs an error, and the
        // host should wait for melsadexInterstitialDidLoad.
        if (this.loaded) {
            adContainer.expand();
        } else {
            ConsoleLog.e("MelsadexInterstitial", "Interstitial Ad is not loaded");
        }
    }

    /**
     * Same steps as requestPause().
     */
    public void pause() {
        if (!CompatibilityUtils.isCompatible()) {
            return;
        }

        // Same steps as requestPause, including the unconditional use of adContainer.
        if (adContainer.getAdContent() != null) {
            adContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.EXTERNAL);
            adContainer.getAdContent().skipPlayback();
        }
    }

    /**
     * Same steps as requestResume: automatic control, and playback starts only when the container
     * is visible.
     */
    public void resume() {
        if (!CompatibilityUtils.isCompatible()) {
            return;
        }

        if (adContainer.getAdContent() != null) {
            adContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.AUTOMATIC);
            if (adContainer.isVisible()) {
                adContainer.getAdContent().startPlayback();
            }
        }
    }

    /**
     * Cancels any pending ad request and drops the content, so a late response or did-load
     * callback is ignored. The container and funnel tracker are kept.
     */
    public void reset() {
        if (!CompatibilityUtils.isCompatible()) {
            return;
        }
        ConsoleLog.d("MelsadexInterstitial", "reset");
        if (adServerClient != null) {
            adServerClient.cancel();
        }
        fullscreenAdContent = null;
        this.loading = false;
        this.loaded = false;
    }

    /**
     * Does everything reset() does, and also stops the content's countdowns and cleans the
     * container. It drops the funnel tracker, so later slot callbacks skip funnel tracking until
     * the next load().
     */
    public void clean() {
        if (!CompatibilityUtils.isCompatible()) {
            return;
        }

        ConsoleLog.d("MelsadexInterstitial", "clean");
        if (adServerClient != null) {
            adServerClient.cancel();
        }
        if (fullscreenAdContent != null) {
            fullscreenAdContent.cancelCountdowns();
        }
        if (adContainer != null) {
            adContainer.cleanContainer();
        }
        fullscreenAdContent = null;
        funnelTracker = null;
        this.loading = false;
        this.loaded = false;
    }

    /**
     * State
     */
    public boolean isLoading() {
        return this.loading;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean isSoundEnable() {
        // True only while content exists, has not ended and the ad is loaded. After collapse
        // clears loaded it returns false even if the content object remains.
        return fullscreenAdContent != null && !fullscreenAdContent.isEnded() && this.loaded;
    }

    /**
     * Interface NativeVideoAdContentListener
     */

    public void melsadexVideoDidFailLoading(MelsadexError error) {
        // Shared failure path for the no-network check, a -1 slot result and content load errors.
        // It always clears both flags, notifies the listener if set and logs the error name and
        // description.
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoDidFailLoadingCreative");
        loading = loaded = false;
        if (eventListener != null) {
            eventListener.melsadexInterstitialDidFailLoading(error);
        }

        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("adRequestResult", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this),
                        "success", false, "error", error.getName(), "desc", error);
    }

    @Override
    public void melsadexVideoDidFailPlayingVideo(Exception exception) {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoDidFailPlayingVideo");
        // A playback exception is reported to the host as a load failure with InternalError, while
        // the remote log keeps the exception message.
        loading = loaded = false;
        if (eventListener != null) {
            eventListener.melsadexInterstitialDidFailLoading(MelsadexError.InternalError);
        }

        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("error", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this),
                        "method", "melsadexVideoDidFailPlayingVideo", "message", exception.getMessage());
    }

    @Override
    public void melsadexVideoWillLoad() {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoWillLoad");
        if (eventListener != null) {
            eventListener.melsadexInterstitialWillLoad();
        }
    }

    @Override
    public void melsadexVideoDidLoad() {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoDidLoad");
        // Skips the update when reset() or clean() dropped the content while it was loading, so
        // loaded stays false.
        if (fullscreenAdContent == null) {
            return;
        }

        loaded = true;
        loading = false;

        // The container only gets the content here, after loading succeeded. show() relies on this
        // when it expands.
        adContainer.setAdContent(fullscreenAdContent);

        if (eventListener != null) {
            eventListener.melsadexInterstitialDidLoad();
        }

    }

    @Override
    public void melsadexVideoWillDismissFullscreen() {

    }

    @Override
    public void melsadexVideoDidDismissFullscreen(boolean skipped) {

    }

    @Override
    public void melsadexVideoWillExpand() {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoWillExpand willTakeOverFullScreen");
        if (eventListener != null) {
            eventListener.melsadexInterstitialWillTakeOverFullScreen();
        }
    }

    @Override
    public void melsadexVideoDidExpand() {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoDidExpand didTakeOverFullScreen");
        // The remote show event is sent after the listener is notified, only on the did-expand
        // step.
        if (eventListener != null) {
            eventListener.melsadexInterstitialDidTakeOverFullScreen();
        }

        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("show", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this));
    }

    @Override
    public void melsadexVideoWillCollapse() {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoWillCollapse willDismissFullScreen");
        if (eventListener != null) {
            eventListener.melsadexInterstitialWillDismissFullScreen();
        }
    }

    @Override
    public void melsadexVideoDidCollapse(int progressPercent) {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoDidCollapse didDismissFullScreen");
        // Dismissal resets the container and clears loaded, so load() must run again before the
        // next show(). The progress percent is logged as the playback time.
        adContainer.reset();
        loaded = false;

        if (eventListener != null) {
            eventListener.melsadexInterstitialDidDismissFullScreen();
        }
        // Logged after the listener call, with the progress percent passed as playbackTime.
        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("hide", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this),
                        "playbackTime", progressPercent);
    }

    @Override
    public void melsadexVideoDidSkip() {

    }

    public void melsadexVideoDidSkipEnable() {

    }

    public void melsadexVideoDidClean() {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoDidClean");
        if (eventListener != null) {
            // Reported to the host as a full-screen dismissal and not through
            // melsadexInterstitialDidClean. The flags are left unchanged.
            eventListener.melsadexInterstitialDidDismissFullScreen();
        }
    }

    @Override
    public void melsadexVideoIsReady() {

    }

    @Override
    public void melsadexVideoSurfaceDestroyed() {

    }

    @Override
    public void melsadexVideoRequestShowContainer() {

    }

    @Override
    public void melsadexVideoRequestHideContainer() {

    }

    public void melsadexVideoWillStart() {

    }

    @Override
    public void melsadexVideoDidStart() {

    }

    @Override
    public void melsadexVideoWillStop() {

    }

    @Override
    public void melsadexVideoDidStop() {

    }

    @Override
    public void melsadexVideoDidPause() {

    }

    @Override
    public void melsadexVideoDidResume() {

    }

    @Override
    public void melsadexVideoDidMute() {

    }

    @Override
    public void melsadexVideoDidUnmute() {

    }

    @Override
    public void melsadexVideoDidOpenBrowser() {
        ConsoleLog.i("MelsadexInterstitial", "melsadexVideoDidOpenBrowser");

        // Browser opening and closing share one event name and differ only in the state field,
        // open or close.
        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("browser", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this),
                        "state", "open");
    }

    @Override
    public void melsadexVideoDidCloseBrowser() {

        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("browser", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this),
                        "state", "close");
    }

    @Override
    public void melsadexVideoWillEnterFullscreen() {

    }

    @Override
    public void melsadexVideoDidEnterFullscreen() {

    }

    @Override
    public void onContainerError(MelsadexError error) {
        // Only logs the error. The flags stay as they are and the listener is not told.
        ConsoleLog.w("MelsadexInterstitial", "onContainerError: " + error);

        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("error", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId",
                        System.identityHashCode(this), "message", error);
    }

    /**
     * Interface AdContainerCallbacks
     */

    @Override
    public void onSlotAvailability(int slotAvailability) {

        // The container reports an int. 0 only logs a slot request. Any other value logs a found
        // event, with found true only for 1. Then 1 requests the ad and -1 fails with
        // NoSlotAvailable, while other values do nothing further.
        if (slotAvailability == 0) {
            RemoteLog.getInstance(activity.getApplicationContext(),
                    "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                    .sendEvent("requestSlot", "pid", placementId, "type", this.getClass().getSimpleName(),
                            "container", this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this));
        } else {
            RemoteLog.getInstance(activity.getApplicationContext(),
                    "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                    .sendEvent("found", "pid", placementId, "type", this.getClass().getSimpleName(),
                            "container", this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this),
                            "found", slotAvailability == 1);

            if (slotAvailability == 1) {
                // requestAd itself returns early when an ad is already loaded, so a repeated 1
                // after a successful load sends no second request.
                this.requestAd();
                if (funnelTracker != null) {
                    funnelTracker.trackSlotSDKAvailability(activity, placementId, true);
                }
            } else if (slotAvailability == -1) {
                this.melsadexVideoDidFailLoading(MelsadexError.NoSlotAvailable);
                if (funnelTracker != null) {
                    funnelTracker.trackSlotSDKAvailability(activity, placementId, false);
                }
            }
        }
    }

    @Override
    public void onSlotReached() {
        // The tracker is null before the first load() and after clean(), and then this funnel step
        // is skipped.
        if (funnelTracker != null) {
            funnelTracker.trackAdCallSDK(activity, placementId);
        }

        RemoteLog.getInstance(activity.getApplicationContext(),
                "https://cdn.vidora.example/media/sdk/1.0.1/sumologic.json")
                .sendEvent("slotReached", "pid", placementId, "type", this.getClass().getSimpleName(), "container",
                        this.adContainer.getClass().getSimpleName(), "instanceId", System.identityHashCode(this));
    }

    public void onTrackUrl(String url) {
        // Each tracking URL is wrapped in its own Event and passed to the shared EventTracker with
        // the activity.
        EventTracker.getInstance().sendEvent(activity, new Event(url));
    }

}
