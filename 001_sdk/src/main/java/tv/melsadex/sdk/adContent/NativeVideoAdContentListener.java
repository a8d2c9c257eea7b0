/*
 * Callbacks through which NativeVideoAdContent reports loading, playback, sound, browser,
 * fullscreen, expand, collapse and skip events to its owner. Will and Did pairs come before and
 * after each change.
 */
package tv.melsadex.sdk.adContent;

import android.support.annotation.Nullable;

public interface NativeVideoAdContentListener {

    void melsadexVideoDidFailPlayingVideo(@Nullable Exception e);

    void melsadexVideoWillLoad();

    void melsadexVideoDidLoad();

    void melsadexVideoIsReady();

    void melsadexVideoSurfaceDestroyed();

    void melsadexVideoRequestShowContainer();

    void melsadexVideoRequestHideContainer();

    void melsadexVideoDidStart();

    void melsadexVideoWillStop();

    void melsadexVideoDidStop();

    void melsadexVideoDidPause();

    void melsadexVideoDidResume();

    void melsadexVideoDidMute();

    void melsadexVideoDidUnmute();

    void melsadexVideoDidOpenBrowser();

    void melsadexVideoDidCloseBrowser();

    void melsadexVideoWillEnterFullscreen();

    void melsadexVideoDidEnterFullscreen();

    void melsadexVideoWillDismissFullscreen();

    /**
     * skipped is true when fullscreen closes after a skip; WillStop, DidStop and
     * RequestHideContainer follow.
     */
    void melsadexVideoDidDismissFullscreen(boolean skipped);

    void melsadexVideoWillExpand();

    void melsadexVideoDidExpand();

    void melsadexVideoWillCollapse();

    /**
     * progressPercent is whole seconds played times 100 over the duration in seconds, or 0 once
     * completed.
     */
    void melsadexVideoDidCollapse(int progressPercent);

    void melsadexVideoDidSkip();
}
