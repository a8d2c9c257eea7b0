/*
 * Holds the state and default behaviour shared by ad content types: the hosting activity, its
 * application context, the configuration, the ad data, the content id, countdowns and the playback
 * mode. Subclasses supply playback through the abstract methods. They override whichever empty
 * lifecycle, countdown and expand/shrink hooks they need, and cancelCountdowns stops whichever
 * countdowns exist.
 */
package tv.melsadex.sdk.adContent;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import tv.melsadex.adserver.adData.AdContentData;
import tv.melsadex.sdk.adContent.util.CountdownListener;
import tv.melsadex.sdk.adContent.util.CountdownManager;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public abstract class AdContent implements AdContentInterface {
    protected Context context;
    protected Activity activity;
    protected AdContentData adContentData;
    protected MelsadexConfiguration configuration;
    protected CountdownManager countdownManager;
    /**
     * Id set by the caller through setAdContentId; FullNativeVideoAdContent passes it to the
     * browser activity as an intent extra.
     */
    protected int adContentId;
    protected long startTime;
    @Nullable
    protected CountdownManager endScreenCountdown;
    protected int videoDuration;
    protected int videoPosition;
    protected PlaybackControl playbackControl;
    @Nullable
    protected ExternalAdContentListener externalListener;

    public enum PlacementAdType {
        PlacementAdTypeBanner,
        PlacementAdTypeInterstitial,
        PlacementAdTypeTab,
        PlacementAdTypeNativeVideo;

        /**
         * Gives short labels such as "Banner" instead of the constant names.
         */
        @Override
        public String toString() {
            switch (this) {
                case PlacementAdTypeBanner:
                    return "Banner";
                case PlacementAdTypeInterstitial:
                    return "Interstitial";
                case PlacementAdTypeTab:
                    return "Tab";
                case PlacementAdTypeNativeVideo:
                    return "NativeVideo";
                default:
                    return "unknown";
            }
        }
    }

    public enum PlaybackControl {
        EXTERNAL,
        AUTOMATIC
    }

    protected AdContent(Activity activity, @NonNull MelsadexConfiguration configuration) {
        // The application context outlives the activity; subclasses use it for tracking and for
        // starting the browser activity.
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.configuration = configuration;
    }

    public AdContentData getAdContentData() {
        return adContentData;
    }

    public void setAdContentData(AdContentData adContentData) {
        this.adContentData = adContentData;
    }

    @NonNull
    public MelsadexConfiguration getConfiguration() {
        // Never returns null. With no configuration it hands back a new default instance that is
        // not stored, so changes made to it are lost.
        if (configuration == null) {
            return new MelsadexConfiguration();
        }
        return configuration;
    }

    public void setAdContentId(int adContentId) {
        this.adContentId = adContentId;
    }

    public void setPlaybackControl(PlaybackControl playbackControl) {
        this.playbackControl = playbackControl;
    }

    public PlaybackControl getPlaybackControl() {
        return this.playbackControl;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void addCountdown(TextView countdownView, CountdownListener countdownListener) {
    }

    public void addEndScreenCountdown(TextView countdownView, CountdownListener countdownListener) {
    }

    /**
     * Either countdown may be null, for example before a countdown was added or before an end
     * screen was shown.
     */
    public void cancelCountdowns() {
        if (this.countdownManager != null) {
            this.countdownManager.cancel();
        }
        if (this.endScreenCountdown != null) {
            this.endScreenCountdown.cancel();
        }
    }

    //Abstract methods

    public abstract void startPlayback();

    public abstract void setSoundEnabled(boolean enabled);

    public abstract void setFullscreen(boolean fullscreen);

    public abstract void skipPlayback();

    public abstract void onPlaybackStateChanged(boolean playing);

    //Listener methods

    public void onWillExpand() {
    }

    public void onDidExpand() {
    }

    public void onWillShrink() {
    }

    public void onDidShrink() {
    }

    public void onSkipped() {
    }

    public void onEndScreenShown() {
    }

    public void onEndScreenHidden() {
    }
}
