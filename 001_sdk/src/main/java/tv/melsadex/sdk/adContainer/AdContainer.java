/*
 * Abstract base that holds the context, callbacks and configuration for one ad slot, plus the
 * current AdContent and the id AdContentRegistry gave it. Subclasses report visibility changes
 * through updatePlayerState, which forwards a play state to the content only when it changes or is
 * forced. A resumed flag set by onResume and onPause decides whether newly set content is told to
 * skip playback at once.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.WindowManager;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public abstract class AdContainer implements AdContainerInterface, TouchEventListener {

    protected Context context;
    /**
     * Reference to the {@link WindowManager} Display
     */
    protected Display display;
    /**
     * Reference to the {@link WindowManager}
     */
    protected WindowManager windowManager;
    /**
     * Configuration needed to build {@link AdContainer}
     */
    @NonNull
    protected MelsadexConfiguration configuration;
    @NonNull
    protected AdContainerCallbacks callbacks;

    /**
     * Pixel height that subclasses compute and pass to their visibility checks.
     */
    protected int containerHeight;
    // automatically assigned in setAdContent
    protected Integer adContentId;
    private AdContent adContent;
    /**
     * True between onResume and onPause; setAdContent reads it to skip playback on content set
     * while resumed.
     */
    private boolean resumed = false;
    /**
     * Ad slot scrolled by the user
     */
    protected boolean slotReached;

    /**
     * Ad slot available
     */
    protected boolean slotAvailable;

    /**
     * Playing state of the video
     */
    protected boolean playing;

    protected AdContainer(@NonNull Context context, @NonNull AdContainerCallbacks callbacks, @NonNull MelsadexConfiguration configuration) {
        this.context = context;
        this.callbacks = callbacks;
        this.configuration = configuration;
    }

    /**
     * Registers the content to obtain its id and stores that id on both sides. Clearing playing
     * means the next updatePlayerState(true, false) reaches the new content.
     */
    public void setAdContent(@NonNull AdContent adContent) {
        adContentId = AdContentRegistry.register(adContent);
        adContent.setAdContentId(adContentId);
        this.adContent = adContent;
        playing = false;
        if (resumed) {
            this.adContent.skipPlayback();
        }
    }

    @Nullable
    public AdContent getAdContent() {
        return adContent;
    }

    /**
     * Unregisters by the stored id when there is one; adContentId itself keeps its last value, so
     * getAdContentId still returns it afterwards.
     */
    public void removeAdContent() {
        if (adContentId != null) {
            ConsoleLog.d("AdContainer", "registry removeAdContent #" + Integer.toString(adContentId));
            AdContentRegistry.unregister(adContentId);
        } else {
            ConsoleLog.d("AdContainer", "registry removeAdContent null mAdContentId. mAdContent:" + adContent);
        }
        adContent = null;
    }

    public Integer getAdContentId() {
        return adContentId;
    }


    public abstract void addViewListener();

    private boolean differsFromPlaying(boolean playing) {
        return this.playing != playing;
    }

    /**
     * Example: with playing false, (false, false) does nothing, (true, false) calls
     * onPlaybackStateChanged(true) and sets playing to true, and (false, true) re-sends false.
     * With no content, nothing is sent and playing stays unchanged.
     */
    protected void updatePlayerState(boolean playing, boolean forced) {
        if ((differsFromPlaying(playing) || forced) && getAdContent() != null) {
            getAdContent().onPlaybackStateChanged(playing);
            this.playing = playing;
        }
    }

    public void cleanContainer() {
    }

    /**
     * Only content outside fullscreen is told to skip playback.
     */
    public void onResume() {
        resumed = true;
        if (getAdContent() != null) {
            if (!getAdContent().isFullscreen()) {
                getAdContent().skipPlayback();
            }
        }
    }

    /**
     * Re-sends the current playing value with forced set, so the content receives the last known
     * state again even though it did not change.
     */
    public void onPause() {
        resumed = false;
        if (getAdContent() != null) {
            updatePlayerState(playing, true);
        }
    }
}
