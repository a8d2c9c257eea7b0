package tv.melsadex.sdk.adContainer.layout.webview;

import android.webkit.JavascriptInterface;

/**
 * Methods page script calls on the object registered as "MelsadexSDK". They run off the UI thread.
 */
public interface MelsadexJavascriptInterface {

	@JavascriptInterface
	public void onMelsadexJsLibReady();

	@JavascriptInterface
	public void onInitialContainerPosition(final int top, final int left, final int bottom, final int right, final float pixelRatio);

	@JavascriptInterface
	public void onPlaceholderOffsetComputed(final int position);

	@JavascriptInterface
	public void onPlaceholderStartShow();

	@JavascriptInterface
	public void onPlaceholderStartHide();

	@JavascriptInterface
	public void handleNoSlotAvailable();

}
