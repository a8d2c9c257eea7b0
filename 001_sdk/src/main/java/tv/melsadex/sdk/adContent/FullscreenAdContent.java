/*
 * Fullscreen variant of the native video ad. It forces immediate launch and start, prefetches the
 * background image, and starts preparing playback as soon as it is attached. Pause, resume and
 * countdown cancelling take effect only for VAST creatives. Closing, collapsing and end-screen
 * display are reported to the content listener and the external listener, and collapse reports the
 * share of the video watched as a percentage.
 */
package tv.melsadex.sdk.adContent;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import tv.melsadex.adserver.adData.AdContentData;
import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContent.util.CountdownManager;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public class FullscreenAdContent extends FullNativeVideoAdContent {

    private BitmapDrawable backgroundDrawable;

    public FullscreenAdContent(@NonNull Activity activity, @NonNull MelsadexConfiguration configuration) {
        super(activity, configuration);
    }

    @Override
    public void loadVideo(AdContentData data, boolean autoStart) {
        // Threshold launch and start are switched to auto in place on the passed data before the
        // parent loads it, so the caller's object changes too.
        if (data.getContentBehavior().getLaunch().equals("threshold")) {
            data.getContentBehavior().setLaunch("auto");
        }
        if (data.getContentBehavior().getVideoStart().equals("threshold")) {
            data.getContentBehavior().setVideoStart("auto");
        }
        super.loadVideo(data, autoStart);
        // Preload background picture
        if (this.getAdContentData().getBackgroundImage() != null) {
            // fetch() only downloads the image. NO_STORE keeps it out of Picasso's memory cache,
            // and NO_CACHE skips the disk cache and forces the network.
            Picasso.with(context).load(this.getAdContentData().getBackgroundImage()).memoryPolicy(MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_CACHE).fetch();
        }
    }

    @Override
    public void attachToContainer(ViewGroup adContainer) {
        this.onPlaybackStateChanged(true);
        super.attachToContainer(adContainer);
        // Preparation is skipped when the player state already reports prepared.
        if (!this.playerState.isPrepared()) {
            super.prepareStart();
        }
    }

    @Override
    public void resumePlayback() {
        // Only VAST creatives are resumed; for any other creative type this does nothing.
        switch (this.adContentData.getCreativeDataType()) {
            case CreativeDataVast:
                super.resumePlayback();
                break;
        }
    }

    @Override
    public void pausePlayback() {
        // Same rule as resumePlayback: only VAST creatives are paused.
        switch (this.adContentData.getCreativeDataType()) {
            case CreativeDataVast:
                super.pausePlayback();
                break;
        }
    }

    @Override
    public void cancelCountdowns() {
        // The background drawable is released for every creative type, while the parent's
        // countdown and tab cleanup runs only when data exists and is VAST.
        this.setBackgroundDrawable(null);
        if (adContentData != null) {
            switch (this.adContentData.getCreativeDataType()) {
                case CreativeDataVast:
                    super.cancelCountdowns();
                    break;
            }
        }
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    public BitmapDrawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public void setBackgroundDrawable(BitmapDrawable backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
    }

    @Override
    public void requestClose() {
        ConsoleLog.d("FullscrenAdContent", "requestClose");
        // Order: will-dismiss, countdown cleanup, external "collapse" event, then did-dismiss with
        // false.
        if (contentListener != null) {
            contentListener.melsadexVideoWillDismissFullscreen();
        }
        this.cancelCountdowns();
        if (externalListener != null) {
            externalListener.onEvent("collapse");
        }
        if (contentListener != null) {
            contentListener.melsadexVideoDidDismissFullscreen(false);
        }
    }

    @Override
    public void showEndScreen() {
        // The external event is sent even when no video view exists or the end screen is already
        // up.
        if (externalListener != null) {
            externalListener.onEvent("endscreen");
        }
        if (videoView != null) {
            if (!videoView.endScreenIsVisible()) {
                videoView.showEndScreen();
                // An unfinished countdown is reused rather than replaced.
                if (endScreenCountdown == null || endScreenCountdown.isFinished()) {
                    endScreenCountdown = new CountdownManager(videoView.getEndScreen().getCountDown(), videoView.getEndScreen().getDonutProgress(), endScreenCountdownListener);
                }
            }
        }
    }

    @Override
    protected void replay() {
        super.replay();
        if (videoView == null) {
            return;
        }
        // After replay, the sound and close buttons are hidden again.
        if (videoView.getSoundButton() != null) {
            videoView.getSoundButton().setVisibility(View.GONE);
        }
        if (videoView.getCloseButton() != null) {
            videoView.getCloseButton().setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlaybackStateChanged(boolean playing) {

    }

    @Override
    public void onWillExpand() {
        contentListener.melsadexVideoWillExpand();
    }

    @Override
    public void onDidExpand() {
        contentListener.melsadexVideoDidExpand();
    }

    @Override
    public void onWillCollapse() {
        contentListener.melsadexVideoWillCollapse();
    }

    @Override
    public void onDidCollapse() {
        if (videoPlayer != null) {
            int percentWatched;
            // Example: a getDuration of 30000 gives 30, and videoPosition 15 then reports 50
            // percent. Durations under 1000 give 0, which is clamped to 1 so the division cannot
            // fail.
            int videoDuration = (int) videoPlayer.getDuration() / 1000;
            if (videoDuration <= 0) {
                videoDuration = 1;
            }
            percentWatched = videoPosition * 100 / videoDuration;
            contentListener.melsadexVideoDidCollapse(percentWatched);
        } else {
            contentListener.melsadexVideoDidCollapse(0);
        }
        this.cancelCountdowns();
    }

    @Override
    public void onWillShrink() {

    }

    @Override
    public void onDidShrink() {

    }

    @Override
    public void onSkipped() {

    }

    @Override
    public void requestSkip() {
        ConsoleLog.v("FullscrenAdContent", "requestSkip");
        super.requestSkip();
    }

    @Override
    public void onSkipRequested() {

    }

    @Override
    public void onPlaybackStarted() {
        super.onPlaybackStarted();
        // Impression and creative-view tracking fire after the parent's start handling, on each
        // call to onPlaybackStarted.
        this.adContentData.trackImpression(context);
        this.adContentData.trackCreativeView(context);
    }

    @Override
    public void onPlayerLoaded() {
        ConsoleLog.v("FullscrenAdContent", "nativeVideoPlayerIsLoaded");
        if (contentListener != null) {
            contentListener.melsadexVideoDidLoad();
        }
    }

    @Override
    public void onPlayerTouch(boolean touchFromBackground) {
        ConsoleLog.v("FullscrenAdContent", "nativeVideoPlayerDidTouch");
        // Touches are checked in order. They are ignored in fullscreen and only remove the
        // countdown while the end screen shows. They are also ignored unless the player-click
        // behaviour is "click" and a click-through URL exists; only then is playback skipped and
        // the click-through opened.
        if (fullscreen) {
            return;
        }
        if (videoView != null && videoView.endScreenIsVisible()) {
            videoView.getEndScreen().removeCountdown();
            return;
        }
        if (!adContentData.getContentBehavior().getPlayerClick().equals("click")) {
            return;
        }
        if (TextUtils.isEmpty(adContentData.getClickTroughUrl())) {
            return;
        }
        this.skipPlayback();
        this.openClickThrough(this.adContentData.getClickTroughUrl(), touchFromBackground, true);
    }

    @Override
    public void onPlaybackFinished() {
        super.onPlaybackFinished();
    }

    @Override
    public void onPlaybackProgress(long progressTime) {
        super.onPlaybackProgress(progressTime);
    }
}
