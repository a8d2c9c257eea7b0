/*
 * Callbacks from NativeWebViewProxy to the native ad view: placeholder geometry and scroll, show
 * and hide, script readiness, scale or URL changes, and no available slot.
 */
package tv.melsadex.sdk.adContent.ui.view.webview;

public interface NativeViewProxyListener {

    void onPlaceholderUpdated(int x, int y, int placeholderWidth, int placeholderHeight);

    void onPlaceholderStartShow();

    void onPlaceholderStartHide();

    void onJsReady();

    void onWebViewScroll(int xScroll, int yScroll, int initialWidth, int initialHeight);

    void onScaleChanged();

    void onNoSlotAvailable();

    void onUrlChanged();
}
