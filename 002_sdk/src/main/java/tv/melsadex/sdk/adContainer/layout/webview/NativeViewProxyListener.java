/*
 * Callbacks that NativeWebViewProxy raises for its owner as the page reports readiness,
 * placeholder geometry, scrolling, scale, navigation and missing slots.
 */
package tv.melsadex.sdk.adContainer.layout.webview;

public interface NativeViewProxyListener {

	public void onPlaceholderInserted(int left, int top, int width, int height);
	public void onPlaceholderStartShow();
	public void onJsReady();
	public void onWebViewScroll(int left, int top, int width, int height);
	public void onScaleChanged();
	public void onNoSlotAvailable();
	public void onUrlChanged();

}
