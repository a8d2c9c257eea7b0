package tv.melsadex.sdk.adContent;

/**
 * Listener for {@link NativeVideoAdContent} events
 * @see NativeVideoAdContent
 */
public interface NativeVideoAdContentListener {
    /** The ad is starting to load. The video is not ready to be displayed yet. */
    void melsadexNativeVideoWillLoad();
    /** The ad is loaded. The video can start, pause, resume. */
    void melsadexNativeVideoDidLoad();
    /** The ad is ready to be displayed. The video can be displayed */
    void melsadexNativeVideoIsReady();
    /** The NativeVideo Player Container is requesting to be displayed or shown **/
    void melsadexNativeRequestShowContainer();
    /** The NativeVideo Player Container is requesting to be hidden **/
    void melsadexNativeRequestHideContainer();
    /** The video is about to start. It may be wating to start for a behaviour. */
    void melsadexNativeVideoWillStart();
    /** The video has effectively started */
    void melsadexNativeVideoDidStart();
    /** The video is about to stop and the container will be closed. */
    void melsadexNativeVideoWillStop();
    /** The video has effectively stop and the container is closed. */
    void melsadexNativeVideoDidStop();
    /** The video was paused. */
    void melsadexNativeVideoDidPause();
    /** The video was resumed. */
    void melsadexNativeVideoDidResume();
    /** The video was muted. */
    void melsadexNativeVideoDidMute();
    /** The video was unmuted. */
    void melsadexNativeVideoDidUnmute();
    /** The video was clicked to open a browser. */
    void melsadexNativeVideoDidOpenBrowser();
    /** The browser had been closed from a clic on the video. */
    void melsadexNativeVideoDidCloseBrowser();
    /** The video is about to go to fullscreen from a behaviour. */
    void melsadexNativeVideoWillEnterFullscreen();
    /** The video has effectively gone to fullscreen from a behaviour. */
    void melsadexNativeVideoDidEnterFullscreen();
    /** The fullscreen video is about to go back to in-app player view. */
    void melsadexNativeVideoWillDismissFullscreen();
    /** The fullscreen video has effectively gone back to in-app player view. A boolean is given to inform if video was skipped or not.*/
    void melsadexNativeVideoDidDismissFullscreen(boolean wasSkipped);
    /** The video player is about to expand to its original size. */
    void melsadexNativeVideoWillExpand();
    /** The video player has effectively expanded to its original size. */
    void melsadexNativeVideoDidExpand();
    /** The video player is about to collapse to its original size. */
    void melsadexNativeVideoWillCollapse();
    /** The video player has effectively collapse to its original size.*/
    void melsadexNativeVideoDidCollapse();
    /** The video was skipped by the user. **/
    void melsadexNativeVideoDidSkip();
    /** The NativeVideo Player Contains is requesting skip button to be enabled **/
    void melsadexNativeVideoDidSkipEnable();
    /** The video was stopped for no ad available or error. */
    void melsadexNativeVideoDidFailLoadingCreative();
    /** The video was stopped for no ad available or error. */
    void melsadexNativeVideoDidFailPlayingVideo();
}
