package tv.melsadex.sdk.adContent.ui.view.webview;

import android.webkit.JavascriptInterface;

/**
 * Methods the page script calls on the object NativeWebViewProxy registers under the name
 * MelsadexSDK.
 */
public interface MelsadexJavascriptInterface {

    @JavascriptInterface
    void onMelsadexJsLibReady();

    @JavascriptInterface
    void updatePlaceholderPosition(int topInPixel, int leftInPixel, int bottomInPixel, int rightInPixel, float pixelRatio);

    @JavascriptInterface
    void onPlaceholderStartShow();

    @JavascriptInterface
    void onPlaceholderStartHide();

    @JavascriptInterface
    void handleError(String errorCode);

    /**
     * The only error code handleError acts on. Other codes are just logged.
     */
    String ERROR_NOT_SLOT_AVAILABLE = "noSlotAvailable";
}
