/*
 * Base class for native video ad placements: it sets up device-tagged remote logging, runs a load
 * sequence, asks the ad server for an ad once a slot is reported available, and hands the ad data
 * to the ad content for playback. Construction attaches request interceptors to the remote log and
 * to the ad server client, unless the platform check fails. A load checks the network and resets
 * the container if a previous load is pending reset. It then creates a funnel tracker and a fresh
 * ad content whose events come back into the melsadexVideo* methods. Those methods update the
 * loading, loaded and pendingReset flags, drive the container, notify the optional listener and
 * send remote log events. load dereferences adContainer, so it must be set before load is called.
 */
package tv.melsadex.sdk.publisher;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import tv.melsadex.adserver.AdServerClient;
import tv.melsadex.adserver.AdServerListener;
import tv.melsadex.adserver.AdServerRequestInterceptor;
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
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.NativeVideoAdContent;
import tv.melsadex.sdk.adContent.NativeVideoAdContentListener;
import tv.melsadex.sdk.util.CompatibilityUtils;
import tv.melsadex.teadsevent.EventTracker;
import tv.melsadex.teadsevent.model.Event;
import tv.melsadex.utils.DeviceUtility;
import tv.melsadex.utils.MelsadexError;
import tv.melsadex.utils.MelsadexRes;

/**
 * Base for native video ad placements. It owns the load state flags and routes container and ad
 * content callbacks to the optional MelsadexVideoEventListener and to remote logging. Subclasses only
 * provide the ad content through createAdContent.
 */
public abstract class BaseMelsadexVideo
    implements AdServerListener, AdContainerCallbacks, NativeVideoAdContentListener, PublicInterface {

  /**
   * Tag used by every ConsoleLog call in this class.
   */
  public static final String LOG_TAG = BaseMelsadexVideo.class.getSimpleName();

  protected Activity activity;
  protected AdContainer adContainer;

  /**
   * Set true only by melsadexVideoDidLoad and cleared by load failures, playback failure,
   * collapse, reset and clean; load and requestAd both return early while it is true.
   */
  protected boolean loaded;
  /**
   * True from load until melsadexVideoDidLoad, a failure, reset or clean clears it; a second load
   * call in that window is ignored.
   */
  protected boolean loading;
  /**
   * Read only when ad data arrives, where it is passed to loadVideo.
   */
  protected boolean soundEnabled;
  protected String placementId;

  /**
   * Replaced on each successful load and set to null by reset and clean, which is why callbacks
   * check it before use.
   */
  @Nullable protected NativeVideoAdContent nativeVideoAdContent;

  @NonNull protected MelsadexConfiguration configuration;
  /**
   * Null before the first load and after reset or clean, so every use below is null-guarded.
   */
  protected FunnelTracker funnelTracker;

  /**
   * Stays null when the platform check in the constructor fails; reset and clean check it before
   * cancelling.
   */
  private AdServerClient adServerClient;

  @Nullable private MelsadexVideoEventListener eventListener;

  /**
   * Set after any load outcome, success or failure; the next load resets the container first and
   * clears it. reset and clean leave it unchanged.
   */
  protected boolean pendingReset;

  protected BaseMelsadexVideo(Activity activity, String placementId,
      @Nullable MelsadexVideoEventListener eventListener,
      @NonNull MelsadexConfiguration configuration) {
    this.activity = activity;
    this.placementId = placementId;
    this.configuration = configuration;
    this.eventListener = eventListener;


    // The application context is used for the resource lookup and for the ad server client.
    final Context applicationContext = activity.getApplicationContext();

    // Resolves the flavor string resource by name at runtime; both interceptors below capture
    // flavorName.
    int stringId = MelsadexRes.getResId(applicationContext, "string", "melsadex_flavor_name");
    final String flavorName = applicationContext.getString(stringId);

    // The interceptor runs for each log post and calls the DeviceUtility getters then, so values
    // such as network type and country reflect the moment of sending, not construction time.
    RemoteLog.getInstance(activity, Constants.MELSADEX_SUMO_JSON_URL)
        .setInterceptor(new LogSettingsInterceptor() {
          @Override public void interceptPostRequest(MultipartForm multipartForm) {
            multipartForm.map.put("appId", DeviceUtility.getAppId(BaseMelsadexVideo.this.activity));
            multipartForm.map.put("appVersion", DeviceUtility.getAppVersion(BaseMelsadexVideo.this.activity));
            multipartForm.map.put("carrier", DeviceUtility.getCarrier(BaseMelsadexVideo.this.activity));
            multipartForm.map.put("country", DeviceUtility.getCountry(BaseMelsadexVideo.this.activity));
            multipartForm.map.put("locale", DeviceUtility.getDeviceLocale(BaseMelsadexVideo.this.activity));
            multipartForm.map.put("network", DeviceUtility.getNetworkType(BaseMelsadexVideo.this.activity));
            multipartForm.map.put("sdkVersion", Constants.SDK_VERSION);
            multipartForm.map.put("location", AsynchronousParameterManager.getLocation());
            multipartForm.map.put("deviceType", DeviceUtility.getDeviceType());
            multipartForm.map.put("deviceFamily", DeviceUtility.getAppDeviceFamily(BaseMelsadexVideo.this.activity));
            multipartForm.map.put("deviceModel", DeviceUtility.getDeviceModel());
            multipartForm.map.put("osVersion", DeviceUtility.getPlatformVersion());
            multipartForm.map.put("service", "sdk");
            multipartForm.map.put("sdkType", flavorName);
          }
        });

    // On unsupported versions the constructor returns here and adServerClient stays null. Every
    // public entry point checks isCompatible before touching it.
    if (!CompatibilityUtils.isCompatible()) {
      // The identity hash ties this event to the instance, as in every other event this class
      // sends.
      RemoteLog.getInstance(activity.getApplicationContext(),
          Constants.MELSADEX_SUMO_JSON_URL)
          .sendEvent("unsupported", "pid", this.placementId, "type", getClass().getSimpleName(),
              "instanceId", System.identityHashCode(this));
      ConsoleLog.w(LOG_TAG, "This android version is not supported by Sample Android SDK (<16)");
      return;
    }

    // Initialise ad server
    adServerClient = new AdServerClient(applicationContext, this, Constants.REQUEST_TIMEOUT);
    // Adds the same device fields as the log interceptor, plus supported orientations, the
    // advertising id, the OS name and the screen size, to every ad server request.
    adServerClient.setInterceptor(new AdServerRequestInterceptor() {
      @Override public void interceptPostRequest(Map<String, String> params) {

        params.put("appId", DeviceUtility.getAppId(BaseMelsadexVideo.this.activity));
        params.put("appVersion", DeviceUtility.getAppVersion(BaseMelsadexVideo.this.activity));
        params.put("carrier", DeviceUtility.getCarrier(BaseMelsadexVideo.this.activity));
        params.put("country", DeviceUtility.getCountry(BaseMelsadexVideo.this.activity));
        params.put("locale", DeviceUtility.getDeviceLocale(BaseMelsadexVideo.this.activity));
        params.put("network", DeviceUtility.getNetworkType(BaseMelsadexVideo.this.activity));
        // Unlike the log interceptor, which calls getLocation(), this reads the static location
        // field directly.
        params.put("location", AsynchronousParameterManager.sLocation);
        params.put("sdkVersion", Constants.SDK_VERSION);
        params.put("deviceType", DeviceUtility.getDeviceType());
        params.put("deviceFamily", DeviceUtility.getAppDeviceFamily(BaseMelsadexVideo.this.activity));
        params.put("deviceModel", DeviceUtility.getDeviceModel());
        params.put("osVersion", DeviceUtility.getPlatformVersion());
        params.put("service", "sdk");
        params.put("sdkType", flavorName);
        params.put("supportedOrientations", DeviceUtility.getSupportedOrientations());
        params.put("userId", AsynchronousParameterManager.sAdvertisingId);
        params.put("os", "Android");
        // Display metrics are read per request, so a rotation between two requests swaps the
        // height and width values sent.
        params.put("screenHeight",
            String.valueOf(DeviceUtility.getDisplayMetrics(BaseMelsadexVideo.this.activity).heightPixels));
        params.put("screenWidth",
            String.valueOf(DeviceUtility.getDisplayMetrics(BaseMelsadexVideo.this.activity).widthPixels));
      }
    });

    // Placement and ad type are fixed for this instance; only the native video type is ever sent.
    adServerClient.setPlacement(this.placementId,
        AdContent.PlacementAdType.PlacementAdTypeNativeVideo.toString());
  }

  /**
   * Reached only from onSlotAvailability with value 1; load never calls the ad server directly.
   */
  private void requestAd() {
    if (loaded || !CompatibilityUtils.isCompatible()) {
      return;
    }
    ConsoleLog.i(LOG_TAG, "requestAd");
    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("requestAd", "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this));

    // The request is asynchronous; loaded is not set here but later, when the content reports
    // melsadexVideoDidLoad.
    adServerClient.getAd(new AdServerResponseListener() {

      @Override public void onSuccess(AdContentData adContentData) {

        // A response that arrives after reset or clean finds nativeVideoAdContent null and is
        // dropped without logging or tracking.
        if (nativeVideoAdContent != null) {
          nativeVideoAdContent.loadVideo(adContentData, soundEnabled);
          // Availability is tracked only when a funnel tracker exists, that is, after load and
          // before reset or clean.
          if (activity != null && funnelTracker != null) {
            funnelTracker.trackAdAvailable(activity, placementId);
          }
          RemoteLog.getInstance(activity.getApplicationContext(),
              Constants.MELSADEX_SUMO_JSON_URL)
              .sendEvent("adRequestResult",
              "pid", placementId,
              "type", BaseMelsadexVideo.this.getClass().getSimpleName(),
              "container", adContainer.getClass().getSimpleName(),
              "instanceId", System.identityHashCode(BaseMelsadexVideo.this),
              "success", true,
              "mediafile", adContentData.getMediaFile());
        }
      }

      // The flags are cleared here and again inside melsadexVideoDidFailLoading. The container is
      // told first, then the funnel, then the listener.
      @Override public void onFailure(MelsadexError e) {
        ConsoleLog.i(LOG_TAG, "Fail to load the Ad : " + e.toString());
        loading = false;
        loaded = false;
        adContainer.onAdRequestFailed();
        if (activity != null && funnelTracker != null) {
          funnelTracker.trackError(activity, placementId, e);
        }
        melsadexVideoDidFailLoading(e);
      }
    });
  }

  /**
   * Sets the listener that handles events
   *
   * @param eventListener the user implementation
   */
  public void setMelsadexVideoEventListener(@Nullable MelsadexVideoEventListener eventListener) {
    // Callbacks read the field at call time, so replacing or clearing the listener takes effect on
    // the next event.
    this.eventListener = eventListener;
  }

  /**
   * You should call this callback from the {@link Activity#onPause()} android lifecycle
   */
  public void onPause() {
    // Before the first load, or after reset or clean, there is no content, so the container is not
    // told about the pause.
    if (nativeVideoAdContent == null || adContainer == null) {
      return;
    }
    adContainer.onActivityPause();
  }

  /**
   * You should call this callback from the {@link Activity#onResume()} android lifecycle
   */
  public void onResume() {
    // Only the content is checked here; the container is then told the activity resumed.
    if (nativeVideoAdContent == null) {
      return;
    }
    adContainer.onActivityResume();
  }

  /**
   * Request to load the video view, in background
   */
  @Override public void load() {
    // Repeated calls while loading or already loaded are ignored, as are calls on unsupported
    // platforms or without an activity.
    if (loading || loaded || !CompatibilityUtils.isCompatible() || activity == null) {
      return;
    }
    ConnectivityManager cm =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    // getActiveNetworkInfo can return null when no network is active, which counts as not
    // connected.
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

    if (!isConnected) {
      // The offline case goes through melsadexVideoDidFailLoading, so the listener gets
      // ConnectionError and pendingReset becomes true even though loading was never set.
      melsadexVideoDidFailLoading(MelsadexError.ConnectionError);

      return;
    }

    ConsoleLog.i(LOG_TAG, "Load...");

    // The container still holds state from the last load attempt, so it is reset before reuse.
    if (pendingReset) {
      adContainer.reset();
      pendingReset = false;
    }

    // A new tracker per load keeps funnel events tied to this attempt.
    funnelTracker = new FunnelTracker(this);

    loading = true;
    // The first funnel step is recorded right after loading is set.
    funnelTracker.trackPlacementCallSDK(activity, placementId);

    adContainer.addViewListener();

    // The subclass must return a non-null content, because the next line calls a method on it.
    nativeVideoAdContent = createAdContent(activity, configuration);

    // Routes the content's events back into the melsadexVideo* methods of this class.
    nativeVideoAdContent.setContentListener(this);

    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("load", "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this));
  }

  /**
   * Called once per load; the result becomes nativeVideoAdContent and its listener is set to this.
   */
  protected abstract NativeVideoAdContent createAdContent(Activity activity,
      MelsadexConfiguration melsadexConfiguration);

  /**
   * Switches playback to automatic control; playback starts right away only if the container is
   * visible at this moment.
   */
  @Override public void requestResume() {
    if (!CompatibilityUtils.isCompatible()) {
      return;
    }
    ConsoleLog.d(LOG_TAG, "requestResume");
    if (adContainer.getAdContent() == null || !CompatibilityUtils.isCompatible()) {
      return;
    }
    adContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.AUTOMATIC);
    if (adContainer.isVisible()) {
      adContainer.getAdContent().startPlayback();
    }
  }

  /**
   * Hands playback to external control and then skips the current playback.
   */
  @Override public void requestPause() {
    if (!CompatibilityUtils.isCompatible()) {
      return;
    }
    ConsoleLog.d(LOG_TAG, "requestPause");
    if (adContainer.getAdContent() == null || !CompatibilityUtils.isCompatible()) {
      return;
    }
    adContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.EXTERNAL);
    adContainer.getAdContent().skipPlayback();
  }

  /**
   * Tears down the current load: cancels the server request and content countdowns, resets the
   * container, then drops the content and tracker and clears both flags.
   */
  @Override public void reset() {
    if (!CompatibilityUtils.isCompatible()) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    // Builds a message such as "reset # hash 12345 #not in registry" when the container has no
    // content id.
    sb.append("reset # hash ").append(hashCode());
    if (adContainer.getAdContentId() == null) {
      sb.append(" #not in registry");
    } else {
      sb.append(" #").append(adContainer.getAdContentId());
    }
    ConsoleLog.d(LOG_TAG, sb.toString());
    if (adServerClient != null) {
      adServerClient.cancel();
    }

    if (nativeVideoAdContent != null) {
      // Countdowns are cancelled before the reference is dropped, because after nulling nothing
      // here can reach them.
      nativeVideoAdContent.cancelCountdowns();
    }

    adContainer.reset();

    nativeVideoAdContent = null;
    funnelTracker = null;
    loading = false;
    loaded = false;
  }

  /**
   * Like reset(), but it empties the container with cleanContainer, keeps funnelTracker only until
   * the first check passes, and notifies the listener through melsadexVideoDidClean.
   */
  @Override public void clean() {
    if (!CompatibilityUtils.isCompatible()) {
      return;
    }
    // The debug line is logged only when the container holds content.
    if (adContainer.getAdContent() != null) {
      ConsoleLog.d(LOG_TAG, "clean hash #" + hashCode());
    }
    funnelTracker = null;
    if (!CompatibilityUtils.isCompatible()) {
      return;
    }
    if (adServerClient != null) {
      adServerClient.cancel();
    }

    if (nativeVideoAdContent != null) {
      nativeVideoAdContent.cancelCountdowns();
    }

    // Uses cleanContainer rather than reset, which is the difference from reset().
    adContainer.cleanContainer();

    nativeVideoAdContent = null;
    loading = false;
    loaded = false;
    // The listener is told last, after the flags are cleared, so isLoaded() returns false inside
    // its callback.
    melsadexVideoDidClean();
  }

  /**
   * Check if the ad is loading
   *
   * @return true if it's loading
   */
  @Override public boolean isLoading() {
    return loading;
  }

  /**
   * Check if the ad is loaded
   *
   * @return true if it's loaded
   */
  @Override public boolean isLoaded() {
    return loaded;
  }

  /**
   * Check if the sound is enabled: true while a loaded video has not ended
   */
  @Override public boolean isSoundEnable() {
    // The null check comes before isEnded so that isEnded is never called on a missing content.
    return CompatibilityUtils.isCompatible()
        && nativeVideoAdContent != null
        && !nativeVideoAdContent.isEnded()
        && loaded;
  }

  /**
   * Shared failure path for the server failure callback, the offline case in load and the no-slot
   * case; setting pendingReset makes the next load reset the container.
   */
  public void melsadexVideoDidFailLoading(MelsadexError melsadexError) {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidFailLoading");
    loading = false;
    loaded = false;
    pendingReset = true;
    // The listener is told before the remote log event is sent.
    if (eventListener != null) {
      eventListener.melsadexVideoDidFailLoading(melsadexError);
    }

    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("adRequestResult",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this),
            "success", false,
            "error", melsadexError.getName(),
            "desc", melsadexError);
  }

  /**
   * A playback failure collapses the container and reaches the listener as
   * melsadexVideoDidFailLoading with InternalError, so publishers handle it on the same path as
   * load failures.
   */
  @Override public void melsadexVideoDidFailPlayingVideo(@Nullable Exception e) {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidFailPlayingVideo");
    adContainer.collapse();
    loading = false;
    loaded = false;
    pendingReset = true;
    if (eventListener != null) {
      eventListener.melsadexVideoDidFailLoading(MelsadexError.InternalError);
    }

    // A null exception is logged with an empty message.
    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("error",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this),
            "method", "melsadexVideoDidFailPlayingVideo",
            "message", (e != null ? e.getMessage() : ""));
  }

  @Override public void melsadexVideoWillLoad() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoWillLoad");
    if (eventListener != null) {
      eventListener.melsadexVideoWillLoad();
    }
  }

  /**
   * The flags change even when nativeVideoAdContent is null and the method returns early.
   */
  @Override public void melsadexVideoDidLoad() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidLoad");
    loading = false;
    pendingReset = true;
    loaded = true;

    if (nativeVideoAdContent == null) {
      return;
    }

    // Content already set on the container is kept; the new content is attached only when the slot
    // is empty.
    if (adContainer.getAdContent() == null) {
      adContainer.setAdContent(nativeVideoAdContent);
    }

    ConsoleLog.d(LOG_TAG, "didLoad registry #" + adContainer.getAdContentId() + " hash:" + hashCode());

    if (eventListener != null) eventListener.melsadexVideoDidLoad();
  }

  /**
   * Reports the surface as available to the container.
   */
  @Override public void melsadexVideoIsReady() {
    adContainer.onSurfaceChanged(true);
  }

  @Override public void melsadexVideoSurfaceDestroyed() {
    // Filter this event when the Ad is not loaded
    if (!loaded || adContainer == null || nativeVideoAdContent == null) {
      return;
    }
    adContainer.onSurfaceChanged(false);
  }

  /**
   * The container is null-checked here, unlike in most other callbacks.
   */
  @Override public void melsadexVideoRequestShowContainer() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoRequestShowContainer");
    if (adContainer != null) {
      adContainer.expand();
    }
  }

  @Override public void melsadexVideoRequestHideContainer() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoRequestHideContainer");
    if (adContainer != null) {
      adContainer.collapse();
    }
  }

  public void melsadexVideoWillStart() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoWillStart");
    if (eventListener != null) {
      eventListener.melsadexVideoWillStart();
    }
  }

  /**
   * This and the following simple callbacks log and forward to the listener of the same or a
   * renamed event, and do nothing when no listener is set.
   */
  @Override public void melsadexVideoDidStart() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidStart");
    if (eventListener != null) {
      eventListener.melsadexVideoDidStart();
    }
  }

  @Override public void melsadexVideoWillStop() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoWillStop");
    if (eventListener != null) {
      eventListener.melsadexVideoWillStop();
    }
  }

  @Override public void melsadexVideoDidStop() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidStop");
    if (eventListener != null) {
      eventListener.melsadexVideoDidStop();
    }
  }

  @Override public void melsadexVideoDidPause() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidPause");
    if (eventListener != null) {
      eventListener.melsadexVideoDidPause();
    }
  }

  @Override public void melsadexVideoDidResume() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidResume");
    if (eventListener != null) {
      eventListener.melsadexVideoDidResume();
    }
  }

  @Override public void melsadexVideoDidMute() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidMute");
    if (eventListener != null) {
      eventListener.melsadexVideoDidMute();
    }
  }

  @Override public void melsadexVideoDidUnmute() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidUnmute");
    if (eventListener != null) {
      eventListener.melsadexVideoDidUnmute();
    }
  }

  /**
   * The browser here is reported to the listener as the internal browser.
   */
  @Override public void melsadexVideoDidOpenBrowser() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidOpenBrowser");
    if (eventListener != null) {
      eventListener.melsadexVideoDidOpenInternalBrowser();
    }

    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("browser",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this), "state", "open");
  }

  @Override public void melsadexVideoDidCloseBrowser() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidCloseBrowser");
    // In fullscreen the view is not reattached here; melsadexVideoDidDismissFullscreen reattaches
    // it when fullscreen closes without a skip.
    if (nativeVideoAdContent != null && !nativeVideoAdContent.isFullscreen()) {
      adContainer.attachAdContentView();
    }
    if (eventListener != null) {
      eventListener.melsadexVideoDidClickBrowserClose();
    }

    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("browser",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this), "state", "close");
  }

  @Override public void melsadexVideoWillEnterFullscreen() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoWillEnterFullscreen");
    // The container opens fullscreen before the listener hears that the video will take over the
    // screen.
    adContainer.openFullscreen();
    if (eventListener != null) {
      eventListener.melsadexVideoWillTakerOverFullScreen();
    }
  }

  @Override public void melsadexVideoDidEnterFullscreen() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidEnterFullscreen");
    if (eventListener != null) {
      eventListener.melsadexVideoDidTakeOverFullScreen();
    }

    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("fullscreen",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this), "state", "open");
  }

  @Override public void melsadexVideoWillDismissFullscreen() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoWillDismissFullscreen");
    if (eventListener != null) {
      eventListener.melsadexVideoWillDismissFullscreen();
    }
  }

  /**
   * When the ad was skipped in fullscreen, the view is not reattached here.
   */
  @Override public void melsadexVideoDidDismissFullscreen(boolean skipped) {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidDismissFullscreen");
    if (!skipped) {
      // The view is reattached to the container only when the ad was not skipped.
      adContainer.attachAdContentView();
    }
    if (eventListener != null) {
      eventListener.melsadexVideoDidDismissFullscreen();
    }

    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("fullscreen",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this), "state", "close");
  }

  @Override public void melsadexVideoWillExpand() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoWillExpand");
    if (eventListener != null) {
      eventListener.melsadexVideoWillExpand();
    }
  }

  @Override public void melsadexVideoDidExpand() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidExpand");
    if (eventListener != null) {
      eventListener.melsadexVideoDidExpand();
    }

    // Expansion is logged as a "show" event.
    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("show",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this));
  }

  @Override public void melsadexVideoWillCollapse() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoWillCollapse");
    if (eventListener != null) {
      eventListener.melsadexVideoWillCollapse();
    }
  }

  /**
   * Resets the container and clears loaded, but leaves loading, the content reference and the
   * tracker as they are.
   */
  @Override public void melsadexVideoDidCollapse(int progressPercent) {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidCollapse");

    adContainer.reset();

    loaded = false;
    if (eventListener != null) {
      eventListener.melsadexVideoDidCollapse();
    }

    // The collapse is logged as "hide", with progressPercent sent as playbackTime.
    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("hide",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this),
            "playbackTime", progressPercent);
  }

  /**
   * A skip reaches the listener as a skip button tap.
   */
  @Override public void melsadexVideoDidSkip() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidSkip");
    if (eventListener != null) {
      eventListener.melsadexVideoSkipButtonTapped();
    }
  }

  /**
   * Tells the listener the skip button has appeared.
   */
  public void melsadexVideoDidSkipEnable() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidSkipEnable");
    if (eventListener != null) {
      eventListener.melsadexVideoSkipButtonDidShow();
    }
  }

  public void melsadexVideoDidClean() {
    ConsoleLog.i(LOG_TAG, "melsadexVideoDidClean");
    if (eventListener != null) {
      eventListener.melsadexVideoDidClean();
    }
  }

  /**
   * Container errors are only logged; the flags and the listener are not touched.
   */
  @Override public void onContainerError(MelsadexError melsadexError) {
    ConsoleLog.w(LOG_TAG, "onContainerError: " + melsadexError);
    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("error",
            "pid", placementId,
            "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "error", melsadexError);
  }

  // availability: 1 = slot available, 0 = slot will be requested, -1 = no slot available
  @Override public void onSlotAvailability(int availability) {
    // Example: availability 5 gives SLOT_NOT_AVAILABLE and a "found" event with found=false, yet
    // neither branch at the end runs, so no failure is reported.
    String message = "onSlotAvailability";
    if (availability == 1) {
      message += " SLOT_AVAILABLE";
    } else if (availability == 0) {
      message += " SLOT_WILL_REQUEST";
    } else {
      message += " SLOT_NOT_AVAILABLE";
    }
    ConsoleLog.d(LOG_TAG, message);
    // A pending slot request is only logged; the method returns before any ad request or funnel
    // tracking.
    if (availability == 0) {
      RemoteLog.getInstance(activity.getApplicationContext(),
          Constants.MELSADEX_SUMO_JSON_URL)
          .sendEvent("requestSlot",
              "pid", placementId,
              "type", getClass().getSimpleName(),
              "container", adContainer.getClass().getSimpleName(),
              "instanceId", System.identityHashCode(this));

      return;
    } else {
      RemoteLog.getInstance(activity.getApplicationContext(),
          Constants.MELSADEX_SUMO_JSON_URL)
          .sendEvent("found",
              "pid", placementId, "type", getClass().getSimpleName(),
              "container", adContainer.getClass().getSimpleName(),
              "instanceId", System.identityHashCode(this), "found",
              availability == 1);
    }
    if (availability == 1) {
      // The ad request starts before the slot availability is tracked, and only a value of exactly
      // 1 leads here.
      requestAd();
      if (funnelTracker != null) {
        funnelTracker.trackSlotSDKAvailability(activity, placementId, true);
      }
    } else if (availability == -1) {
      // The listener first receives melsadexVideoDidFailLoading(NoSlotAvailable), then
      // melsadexVideoNoSlotAvailable.
      melsadexVideoDidFailLoading(MelsadexError.NoSlotAvailable);
      if (eventListener != null) {
        eventListener.melsadexVideoNoSlotAvailable();
      }
      if (funnelTracker != null) {
        funnelTracker.trackSlotSDKAvailability(activity, placementId, false);
      }
    }
  }

  /**
   * Records the ad call funnel step when a tracker exists, then logs the event.
   */
  @Override public void onSlotReached() {
    if (funnelTracker != null) {
      funnelTracker.trackAdCallSDK(activity, placementId);
    }
    RemoteLog.getInstance(activity.getApplicationContext(),
        Constants.MELSADEX_SUMO_JSON_URL)
        .sendEvent("slotReached",
            "pid", placementId, "type", getClass().getSimpleName(),
            "container", adContainer.getClass().getSimpleName(),
            "instanceId", System.identityHashCode(this));
  }

  /**
   * Wraps the URL in an Event and sends it through the shared EventTracker with this activity.
   */
  public void onTrackUrl(String url) {
    EventTracker.getInstance().sendEvent(activity, new Event(url));
  }
}
