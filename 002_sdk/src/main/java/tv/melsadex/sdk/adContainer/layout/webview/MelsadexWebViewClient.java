/*
 * Wraps an optional publisher WebViewClient. Page-finished, URL-override and scale events go to
 * the SDK's listener first, then each event goes on to the publisher's client when one was given.
 * The listener is required. When the publisher's client is null, this class supplies the WebView's
 * default answers.
 */
package tv.melsadex.sdk.adContainer.layout.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells the SDK about the page's events, and hands each one on to the publisher's own client.
 */
public class MelsadexWebViewClient extends WebViewClient {

    private final MelsadexWebViewClientListener mListener;
    private final WebViewClient mExternalWebViewClient;

    public MelsadexWebViewClient(MelsadexWebViewClientListener listener, WebViewClient externalWebViewClient) {
        mListener = listener;
        mExternalWebViewClient = externalWebViewClient;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mExternalWebViewClient != null) {
            mExternalWebViewClient.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mListener.onPageFinished(view, url);
        if (mExternalWebViewClient != null) {
            mExternalWebViewClient.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The listener is told of every navigation, but its return value plays no part. Only the
        // publisher's client decides, and with no client false lets the WebView load the URL
        // itself.
        mListener.shouldOverrideUrlLoading(view, url);
        return mExternalWebViewClient != null && mExternalWebViewClient.shouldOverrideUrlLoading(view, url);
    }

    // From API 24 the page's navigations come here; the publisher's client may answer in either form.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request's Uri is turned into a string so the listener gets the same form as from the
        // older callback.
        mListener.shouldOverrideUrlLoading(view, request.getUrl().toString());
        return mExternalWebViewClient != null && mExternalWebViewClient.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        mListener.onScaleChanged();
        if (mExternalWebViewClient != null) {
            mExternalWebViewClient.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mExternalWebViewClient != null) {
            mExternalWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
