/*
 * Callbacks through which a player reports loading, view attachment, errors, the start and end of
 * playback, progress as a long position, touches, fullscreen changes, muting and skips.
 */
package tv.melsadex.sdk.adContainer.player;

/**
 * Receives the events of a {@link MelsadexVideoPlayer}.
 */
public interface MelsadexVideoPlayerListener {

    void nativeVideoPlayerIsLoaded();

    void nativeVideoPlayerViewAttached();

    void nativeVideoPlayerOnError(Exception e);

    void nativeVideoPlayerWillStartPlaying();

    void nativeVideoPlayerDidStartPlaying();

    void nativeVideoPlayerDidTouch();

    void nativeVideoPlayerDidTouchBackground();

    void nativeVideoPlayerFinishPlaying();

    void nativeVideoPlayerPublishProgress(long position);

    void nativeVideoPlayerWillChangeFullscreenMode();

    void nativeVideoPlayerDidMute();

    void nativeVideoPlayerDidUnmute();

    void nativeVideoPlayerDidSkip();
}
