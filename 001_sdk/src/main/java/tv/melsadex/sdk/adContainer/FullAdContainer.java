/*
 * Passes context, callbacks and configuration straight to AdContainer and adds only three web view
 * accessors that subclasses may override.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.support.annotation.NonNull;

import tv.melsadex.sdk.adContent.ui.view.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.publisher.MelsadexWebViewClientListener;

/**
 * Base container for full ads; the web view hooks return null by default
 */
public abstract class FullAdContainer extends AdContainer {

    protected FullAdContainer(@NonNull Context context, @NonNull AdContainerCallbacks callbacks, @NonNull MelsadexConfiguration melsadexConfiguration) {
        super(context, callbacks, melsadexConfiguration);
    }

    /**
     * Callers must treat a null result as no scroll callback; the client listener and JavaScript
     * interface below follow the same rule.
     */
    public MelsadexObservableWebView.OnScrollChangedCallback getScrollChangedCallback() {
        return null;
    }

    public MelsadexWebViewClientListener getWebViewClientListener() {
        return null;
    }

    public MelsadexJavascriptInterface getJavascriptInterface() {
        return null;
    }

}
