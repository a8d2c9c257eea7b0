package tv.melsadex.sdk.publisher;

import tv.melsadex.utils.MelsadexError;

/**
 * Receives the interstitial's load, fullscreen and dismissal events. Every load failure, including
 * network, slot and playback errors, arrives through melsadexInterstitialDidFailLoading.
 */
public interface MelsadexInterstitialEventListener {

	void melsadexInterstitialDidFailLoading(MelsadexError error);

	void melsadexInterstitialWillLoad();

	void melsadexInterstitialDidLoad();

	void melsadexInterstitialWillTakeOverFullScreen();

	void melsadexInterstitialDidTakeOverFullScreen();

	void melsadexInterstitialWillDismissFullScreen();

	void melsadexInterstitialDidDismissFullScreen();

	void melsadexInterstitialDidClean();
}
