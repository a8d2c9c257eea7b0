package tv.melsadex.sdk.publisher;

/**
 * Implemented by the publisher. All calls come from MelsadexNativeVideo, which skips them while no
 * listener is set. nativeVideoDidFailLoading also reports playback failures, with InternalError,
 * and nativeVideoDidCollapse marks the point where a new load can start.
 */
public interface MelsadexNativeVideoEventListener {
	/**
	 * Called when the inRead fails to load
	 * @param error The error that caused the loading failure
     */
	void nativeVideoDidFailLoading(MelsadexError error);

	/**
	 * Called when the inRead will start loading
     */
	void nativeVideoWillLoad();

	/**
	 * Called when the inRead has loaded
     */
	void nativeVideoDidLoad();

	/**
	 * Called when the inRead player will start
     */
	void nativeVideoWillStart();

	/**
	 * Called when the inRead player is started
     */
	void nativeVideoDidStart();

	/**
	 * Called when the inRead will stop
     */
	void nativeVideoWillStop();

	/**
	 * Called when the inRead has stopped
     */
	void nativeVideoDidStop();

	/**
	 * Called when the inRead player did resume after a pause
     */
	void nativeVideoDidResume();

	/**
	 * Called when the inRead player was paused
     */
	void nativeVideoDidPause();

	/**
	 * Called when the video is muted
     */
	void nativeVideoDidMute();

	/**
	 * Called when the video is unmuted
     */
	void nativeVideoDidUnmute();

	/**
	 * Called when an internal browser was opened
     */
	void nativeVideoDidOpenInternalBrowser();

	/**
	 * Called when an internal browser was closed
     */
	void nativeVideoDidClickBrowserClose();

	/**
	 * Called when the inRead will takeover in fullscreen
     */
	void nativeVideoWillTakerOverFullScreen();

	/**
	 * Called when the inRead did takeover fullscreen
     */
	void nativeVideoDidTakeOverFullScreen();

	/**
	 * Called when the inRead will dismiss fullscreen
     */
	void nativeVideoWillDismissFullscreen();

	/**
	 * Called when the inRead did dismiss fullscreen
     */
	void nativeVideoDidDismissFullscreen();

	/**
	 * Called when Skip Button is tapped by the user
     */
	void nativeVideoSkipButtonTapped();

	/**
	 * Called when Skip Button has started to show
     */
	void nativeVideoSkipButtonDidShow();

	/**
	 * Called when the ad will expand
     */
	void nativeVideoWillExpand();

	/**
	 * Called when the ad did expand
     */
	void nativeVideoDidExpand();

	/**
	 * Called when the ad will collapse
     */
	void nativeVideoWillCollapse();

	/**
	 * Called when the ad did collapse
     */
	void nativeVideoDidCollapse();
}
