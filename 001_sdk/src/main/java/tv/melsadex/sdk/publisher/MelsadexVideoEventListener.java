package tv.melsadex.sdk.publisher;

import tv.melsadex.utils.MelsadexError;

/**
 * {@link MelsadexVideoEventListener} helps you handle important Ad events for each format type
 * You'll find explanations for :
 * <ul>
 * <li>Ad loading</li>
 * <li>Fill sending</li>
 * <li>Ad Playing</li>
 * <li>Fullscreen</li>
 * <li>Inter formats</li>
 * </ul>
 * <p>
 */

public interface MelsadexVideoEventListener
{

    /**
     * {@link tv.melsadex.sdk.publisher.MelsadexVideo} is now loading an ad.
     * This is the earliest indication of a successful video ad fill.
     */
    void melsadexVideoWillLoad();


    /**
     * {@link tv.melsadex.sdk.publisher.MelsadexVideo} completed loading an ad.
     */
    void melsadexVideoDidLoad();

    /**
     * {@link tv.melsadex.sdk.publisher.MelsadexVideo} fails loading an advertisement
     *
     * @param error MelsadexBase {@link MelsadexError} depending on result from the ad request
     */
    void melsadexVideoDidFailLoading(MelsadexError error);

    /**
     * {@link tv.melsadex.sdk.publisher.MelsadexVideo} notifies Video playback is now starting
     */
    void melsadexVideoWillStart();

    /**
     * {@link tv.melsadex.sdk.publisher.MelsadexVideo} notifies Video playback is now visible
     */
    void melsadexVideoDidStart();

    /**
     * {@link tv.melsadex.sdk.publisher.MelsadexVideo} notifies Video playback will stop
     */
    void melsadexVideoWillStop();


    /**
     * {@link tv.melsadex.sdk.publisher.MelsadexVideo} notifies Video playback has stopped.
     */
    void melsadexVideoDidStop();

    /**
     * Notifies Video playback has resumed
     */
    void melsadexVideoDidResume();

    /**
     * Notifies Video playback has paused
     */
    void melsadexVideoDidPause();

    /**
     * Notifies sound has been muted
     */
    void melsadexVideoDidMute();

    /**
     * Notifies sound has been unmuted
     */
    void melsadexVideoDidUnmute();

    /**
     * Ad initiated opening the internal browser.
     */
    void melsadexVideoDidOpenInternalBrowser();

    /**
     * Ad closed the internal browser.
     */
    void melsadexVideoDidClickBrowserClose();

    /**
     * Called  when video will go to full screen mode.
     */
    void melsadexVideoWillTakerOverFullScreen();

    /**
     * Called when video is in full screen mode.
     */
    void melsadexVideoDidTakeOverFullScreen();

    /**
     * Called when video will close full screen mode.
     */
    void melsadexVideoWillDismissFullscreen();

    /**
     * Called when video closes full screen mode.
     */
    void melsadexVideoDidDismissFullscreen();

    /**
     * Called when the user clicks on Skip button.
     */
    void melsadexVideoSkipButtonTapped();

    /**
     * Triggered when Skip button is displayed.
     */
    void melsadexVideoSkipButtonDidShow();

    /**
     * Called when inread is about to expand to full screen.
     */
    void melsadexVideoWillExpand();

    /**
     * Called when inread expanded to full screen.
     */
    void melsadexVideoDidExpand();

    /**
     * Called when inread is about to collapse to native mode.
     */
    void melsadexVideoWillCollapse();

    /**
     * Called when inread collapsed to native mode.
     */
    void melsadexVideoDidCollapse();

    /**
     * Called when the current SDK instance is cleaned.
     */
    void melsadexVideoDidClean();

    /**
     * Called internally when current pid has no slot available.
     */
    void melsadexVideoNoSlotAvailable();

}
