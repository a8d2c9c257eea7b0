/*
 * Injects an external script into a WebView's current page by loading a javascript: URL. That URL
 * creates a script element and appends it to the document body, so the page needs a body when it
 * runs. Each helper does nothing for a null WebView. Caller-supplied values pass through
 * escapeJsString first, so backslashes and single quotes stay inside the quoted literal.
 */
package tv.melsadex.sdk.util;

import android.webkit.WebView;

public class WebViewUtils {

    private WebViewUtils() {

    }

    /**
     * The escaped client id is placed after a # as the fragment of a fixed script URL.
     */
    public static void injectWeinre(WebView webView, String clientId) {
        if (webView != null) {
            webView.loadUrl(
                    "javascript:(function() { " +
                            "var script = document.createElement('script');" +
                            "script.setAttribute('src', 'https://debug.phonegap.com/target/target-script-min.js#"
                            + escapeJsString(clientId) + "');" +
                            " script.setAttribute('type', 'text/javascript');" +
                            " document.body.appendChild(script);" +
                            "})()");
        }
    }

    public static void injectScript(WebView webView, String src) {
        if (webView != null) {
            webView.loadUrl(
                    "javascript:(function() { " +
                            "var script = document.createElement('script');" +
                            "script.setAttribute('src', '"
                            + escapeJsString(src) + "');" +
                            " script.setAttribute('type', 'text/javascript');" +
                            " document.body.appendChild(script);" +
                            "})()");
        }
    }

    /**
     * Takes no caller input, so unlike the other helpers nothing is escaped.
     */
    public static void injectMelsadexBootstrap(WebView webView) {
        if (webView != null) {
            webView.loadUrl(
                    "javascript:(function() { " +
                            "var script = document.createElement('script');" +
                            "script.setAttribute('src', 'https://assets.sdk-cdn.example/formats/sdk/bootstrap_inRead.js');" +
                            " script.setAttribute('type', 'text/javascript');" +
                            " document.body.appendChild(script);" +
                            "})()");
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Backslashes are doubled before quotes are escaped, because escaping quotes first would
        // then double the backslash added before each quote. For example, it's becomes it\'s. A
        // null value becomes the text null through String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
