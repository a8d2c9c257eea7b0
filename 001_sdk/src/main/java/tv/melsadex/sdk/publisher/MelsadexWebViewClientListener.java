package tv.melsadex.sdk.publisher;

import android.webkit.WebView;

/**
 * Helper class to interact with external {@link android.webkit.WebViewClient}
 * <p>
 * You can retrieve it inside an advertisement using {@link MelsadexVideo#getWebViewClientListener()}
 */
public interface MelsadexWebViewClientListener {

    /**
     * @param view {@link android.webkit.WebView} associated with this {@link android.webkit.WebViewClient}
     * @param url  {@link java.lang.String} that just started loading
     */
    public void onPageStarted(WebView view, String url);

    /**
     * Called with {@link android.webkit.WebViewClient#onPageFinished(WebView, String)}
     *
     * @param url  {@link java.lang.String} that just finished  loading
     * @param view {@link android.webkit.WebView} associated with this {@link android.webkit.WebViewClient}
     */
    public void onPageFinished(WebView view, String url);

    /**
     * Called with {@link android.webkit.WebViewClient#shouldOverrideUrlLoading(WebView, String)}
     *
     * @param view {@link android.webkit.WebView}
     * @param url  {@link java.lang.String}
     */
    public void shouldOverrideUrlLoading(WebView view, String url);

    /**
     * Called with {@link android.webkit.WebViewClient#onScaleChanged(WebView, float, float)}
     */
    public void onScaleChanged();
}
