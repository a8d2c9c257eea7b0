/*
 * Contract for ad containers. It covers attaching, reading and dropping the AdContent; opening,
 * closing, resetting and cleaning the container; restoring it into an external view; reporting
 * visibility and reacting to layout, player and skip events. For WebView hosts it also exposes the
 * scroll listener, the client listener and the JavaScript bridge.
 */
package tv.melsadex.sdk.adContainer;

import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.layout.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexWebViewClientListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;

/**
 * Interface of an AdContainer
 *
 */
public interface AdContainerInterface {

    void setAdContent(AdContent adContent);

    AdContent getAdContent();

    void removeAdContent();

    void closeAdContainer();

    void showAdContainer();

    void setFrameLayout();

    void resetAdContainer();

    void cleanAdContainer();

    void externalViewRestore(ViewGroup externalView);

    boolean isVisible();

    void onLayoutChange();

    void onPlayerReady();

    void setSkippable(boolean isSkippable);

    void goFullScreen();

    MelsadexObservableWebView.OnScrollChangedCallback getWebViewScrollListener();

    MelsadexWebViewClientListener getWebViewClientListener();

    MelsadexJavascriptInterface getMelsadexJavascriptInterface();
}
