/*
 * Callbacks a FullscreenAdContent sends to its owner as the creative loads, takes over or leaves
 * the screen, fails to play, or unlocks a reward.
 */
package tv.melsadex.sdk.adContent;

public interface FullscreenAdContentListener {

    public void melsadexFullscreenDidFailLoadingCreative();
    public void melsadexFullscreenDidFailPlayingVideo();
    public void melsadexFullscreenWillLoad();
    public void melsadexFullscreenDidLoad();
    public void melsadexFullscreenWillTakeOverFullScreen();
    public void melsadexFullscreenDidTakeOverFullScreen();
    public void melsadexFullscreenWillDismissFullScreen();
    public void melsadexFullscreenDidDismissFullScreen();
    public void melsadexFullscreenRewardUnlocked();

}
