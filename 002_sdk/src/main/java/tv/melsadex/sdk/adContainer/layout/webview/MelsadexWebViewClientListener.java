package tv.melsadex.sdk.adContainer.layout.webview;

import android.webkit.WebView;

/**
 * Page events forwarded from MelsadexWebViewClient. shouldOverrideUrlLoading returns nothing, so it
 * cannot block navigation.
 */
public interface MelsadexWebViewClientListener {

	public void onPageFinished(WebView view, String url);
	public void shouldOverrideUrlLoading(WebView view, String url);
	public void onScaleChanged();

}
