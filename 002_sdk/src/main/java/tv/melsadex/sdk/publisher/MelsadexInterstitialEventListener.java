package tv.melsadex.sdk.publisher;

/**
 * MelsadexInterstitialEventListener
 * Listener to be used to get notified from the ad, and act according to its status.
 */
public interface MelsadexInterstitialEventListener {
    /**
     * This is called for ad server failures, creative loading failures and video playback failures
     * alike.
     */
    void melsadexInterstitialDidFailLoading(MelsadexError melsadexError);

    void melsadexInterstitialWillLoad();

    void melsadexInterstitialDidLoad();

    void melsadexInterstitialWillTakeOverFullScreen();

    void melsadexInterstitialDidTakeOverFullScreen();

    void melsadexInterstitialWillDismissFullScreen();

    void melsadexInterstitialDidDismissFullScreen();

    void melsadexInterstitialRewardUnlocked();
}
