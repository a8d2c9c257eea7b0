/*
 * Connects a web page to a native ad view by registering itself as the page's MelsadexSDK
 * JavaScript object and installing its own WebViewClient. When the page finishes loading it
 * injects a bootstrap script, then waits for the script to report readiness and, after
 * insertPlaceholder, the placeholder's position. Each wait is bounded by one shared countdown; on
 * timeout or a noSlotAvailable error it reports no slot and resets. Native commands reach the page
 * as javascript: URLs calling window.utils. Placeholder geometry is combined with the scroll
 * offset and sent to the listener, which must be set before the page calls back. Every call into
 * the page or the listener goes through the WebView's context, which must be an Activity.
 */
package tv.melsadex.sdk.adContent.ui.view.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.publisher.MelsadexWebViewClientListener;
import tv.melsadex.sdk.util.WebViewUtils;
import tv.melsadex.utils.TimeoutCountdownTimer;

public class NativeWebViewProxy implements MelsadexJavascriptInterface,
        MelsadexObservableWebView.OnScrollChangedCallback, MelsadexWebViewClientListener {

    private static final String LOG_TAG = "NativeWebViewProxy";
    public static final String JAVASCRIPT_INTERFACE_TAG = "MelsadexSDK";
    /**
     * Set once the page script reports readiness; show, hide and remove placeholder commands are
     * only sent while it is true, and it blocks a second bootstrap injection.
     */
    private boolean mIsBootstrapJsReady = false;
    @Nullable
    private final MelsadexConfiguration mMelsadexConfiguration;
    private NativeViewProxyListener mProxyListener;
    @Nullable
    private WebView mWebView;
    @Nullable
    private MelsadexWebViewClient mMelsadexWebViewClient;

    private WebViewClient mExternalWebViewClient;

    private ViewGroup mViewGroup;
    /**
     * Set by onPageFinished for any URL other than about:blank, so setup can inject the bootstrap
     * if the page loaded before setup ran.
     */
    private boolean mPageLoadFinished;
    /**
     * Volatile because page callbacks write it on a WebView background thread while scroll
     * callbacks read it on another thread.
     */
    private volatile boolean mPlaceholderReceived = false;
    private float mRatio = 16 / 9f;
    @Nullable
    private Integer mViewOffsetHeight;
    private int mMaxHeight;
    private String mSelector;

    /**
     * Placeholder origin and size in device pixels, already multiplied by the page's pixel ratio.
     */
    private int initialX;
    private int initialY;
    private int initialWidth;
    private int initialHeight;
    /**
     * Latest parallax scroll offset, subtracted from initialY so the placeholder's position is
     * reported relative to what is currently scrolled into view.
     */
    private int mLastTop;

    @Nullable
    private TimeoutCountdownTimer mTimeoutCountdownTimer;

    @SuppressLint("SetJavaScriptEnabled")
    public NativeWebViewProxy(@Nullable final WebView webView,
                              final ViewGroup viewGroup,
                              @Nullable final MelsadexConfiguration melsadexConfiguration,
                              final WebViewClient externalWebViewClient) {
        mWebView = webView;
        mViewGroup = viewGroup;
        mMelsadexConfiguration = melsadexConfiguration;
        mLastTop = 0;
        mExternalWebViewClient = externalWebViewClient;
        // The internal client wraps the external one and reports page events back here through the
        // client listener methods.
        mMelsadexWebViewClient = new MelsadexWebViewClient(this, mExternalWebViewClient);
        initTimeoutCountdown();
        if (mWebView != null) {
            // JavaScript must be on for both the injected bootstrap script and the MelsadexSDK
            // interface to run.
            mWebView.getSettings().setJavaScriptEnabled(true);
        }
    }

    @SuppressLint("addJavascriptInterface")
    public void setup() {
        if (this.mWebView != null) {
            String message = "setup proxy on " + this.mWebView.getUrl();
            maybeAttachWebViewClient();
            // Once registered, the page script can call the @JavascriptInterface methods below by
            // this name.
            this.mWebView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE_TAG);
            if (this.mWebView instanceof MelsadexObservableWebView) {
                ((MelsadexObservableWebView) this.mWebView).setOnScrollChangedCallback(this);
            }

            // If the page finished before setup, onPageFinished already ran and skipped nothing
            // for us, so the bootstrap is injected here instead.
            if (mPageLoadFinished && !mIsBootstrapJsReady) {
                message += " injectMelsadexBootstrap";
                WebViewUtils.injectBootstrapScript(this.mWebView);
            }
            ConsoleLog.i(LOG_TAG, message);
        } else {
            ConsoleLog.w(LOG_TAG, "Unable to setup proxy, null WebView.");
        }
    }

    private void maybeAttachWebViewClient() {
        // The isAttached flag stops the client from being set twice; clean clears it.
        if (mMelsadexWebViewClient != null
                && !mMelsadexWebViewClient.isAttached()) {
            try {
                if (this.mWebView != null) {
                    this.mWebView.setWebViewClient(mMelsadexWebViewClient);
                    mMelsadexWebViewClient.setIsAttached(true);
                } else {
                    ConsoleLog.w(LOG_TAG, "Null WebView, unable to setWebViewClient");
                }
            } catch (final ClassCastException exception) {
                // A ClassCastException from setWebViewClient is only logged, and the client stays
                // marked as not attached.
                ConsoleLog.w(LOG_TAG, "Unable to set internal WebViewClient, you should call"
                        + " MelsadexVideo.getWebViewClientListener() from your own"
                        + " specific WebViewClient object");
            }
        }
    }

    public void setMaxHeight(final int maxHeight) {
        mMaxHeight = maxHeight;
    }

    @Override
    public void onScroll(final int top, final int topParallax) {
        mLastTop = topParallax;

        // mLastTop is stored before this check, so scrolling that happens before the placeholder
        // arrives still shifts the first position reported.
        if (mViewGroup == null || !mPlaceholderReceived) {
            return;
        }

        if (this.mProxyListener != null && this.mWebView != null
                && this.mWebView.getContext() != null) {
            ((Activity) this.mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The y offset is the placeholder origin minus the scroll. With initialY 800
                    // and topParallax 300, y is 500.
                    NativeWebViewProxy.this.mProxyListener.onWebViewScroll(initialX,
                            initialY - topParallax,
                            initialWidth,
                            initialHeight);
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void onMelsadexJsLibReady() {
        ConsoleLog.d(LOG_TAG, "js -> onMelsadexJsLibReady");
        // Prevent calling onJsReady if already timed out
        if (mTimeoutCountdownTimer == null || mTimeoutCountdownTimer.isTimeout()) {
            return;
        }
        // Cancelling the countdown here keeps it from reporting no slot once the script has
        // answered.
        mTimeoutCountdownTimer.cancel();
        if (mIsBootstrapJsReady) {
            // Already ready, ignore repeated calls
            return;
        }
        mIsBootstrapJsReady = true;
        mProxyListener.onJsReady();
    }

    /**
     * Refresh the position and size of the placeholder
     */
    @Override
    @JavascriptInterface
    public void updatePlaceholderPosition(final int topInPixel,
                                          final int leftInPixel,
                                          final int bottomInPixel,
                                          final int rightInPixel,
                                          final float pixelRatio) {
        // Ignore if already timed out
        if (mTimeoutCountdownTimer == null || mTimeoutCountdownTimer.isTimeout()) {
            return;
        }
        mTimeoutCountdownTimer.cancel();

        initialX = (int) (pixelRatio * leftInPixel);
        // Example: top 100, left 10, bottom 280, right 330 at ratio 2.5 give x 25, y 250, height
        // 450, width 800.
        initialY = (int) (pixelRatio * topInPixel);
        initialHeight = (int) (pixelRatio * (bottomInPixel - topInPixel));
        initialWidth = (int) (pixelRatio * (rightInPixel - leftInPixel));

        String message = "js -> updatePlaceholderPosition: "
                        + "top:" + topInPixel
                        + " left:" + leftInPixel
                        + " right:" + rightInPixel
                        + " bottom:" + bottomInPixel
                        + " right:" + rightInPixel
                        + " pixelRatio:" + pixelRatio
                        + "\n Output Position: top:" + initialY
                        + " left:" + initialX
                        + " height:" + initialHeight
                        + " width:" + initialWidth
                        + " pixelRatio:" + pixelRatio;

        if (mWebView != null) {
            message += " scrollPosition: " + mWebView.getScrollY();
        }

        ConsoleLog.d(LOG_TAG, message);

        // From now on scroll events are forwarded and updatePlaceholder may send commands, while
        // insertPlaceholder stops sending new inserts.
        mPlaceholderReceived = true;
        if (this.mProxyListener != null && this.mWebView != null
                && this.mWebView.getContext() != null) {
            ((Activity) this.mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The y value here uses the latest scroll; with initialY 250 and mLastTop 100
                    // the listener gets y 150.
                    NativeWebViewProxy.this.mProxyListener.onPlaceholderUpdated(initialX,
                            initialY - mLastTop,
                            initialWidth,
                            initialHeight);
                }
            });
        }

        // Apply the pending offset height and ratio once the placeholder is received
        if (mViewOffsetHeight != null) {
            updatePlaceholder(mViewOffsetHeight);
            mViewOffsetHeight = null;
        }
    }

    @Override
    @JavascriptInterface
    public void onPlaceholderStartShow() {
        ConsoleLog.d(LOG_TAG, "js -> onPlaceholderStartShow");
        if (this.mWebView != null && this.mWebView.getContext() != null) {
            ((Activity) this.mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProxyListener.onPlaceholderStartShow();
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void onPlaceholderStartHide() {
        ConsoleLog.d(LOG_TAG, "js -> onPlaceholderStartHide");
        if (this.mWebView != null && this.mWebView.getContext() != null) {
            ((Activity) this.mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProxyListener.onPlaceholderStartHide();
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void handleError(final String errorCode) {
        if (errorCode == null) {
            return;
        }
        ConsoleLog.e(LOG_TAG, errorCode);
        if (this.mWebView != null && this.mWebView.getContext() != null) {

            // Only the noSlotAvailable code triggers an action; any other code is just logged.
            switch (errorCode) {
                case ERROR_NOT_SLOT_AVAILABLE:
                    ((Activity) this.mWebView.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProxyListener.onNoSlotAvailable();

                            if (mTimeoutCountdownTimer != null) {
                                mTimeoutCountdownTimer.cancel();
                            }
                            // Resetting clears the readiness and placeholder flags, so the page
                            // has to report them again before further commands are sent.
                            reset();
                        }
                    });
                    break;
            }
        }
    }

    public void setRatio(final float ratio, final int viewOffsetHeight) {
        mRatio = ratio;
        // Kept to be applied once the placeholder is received
        mViewOffsetHeight = viewOffsetHeight;
        // This returns early until the placeholder exists, which is why the offset is kept to be
        // applied later.
        updatePlaceholder(mViewOffsetHeight);
    }

    /**
     * Reset the variables of the ad container when webView got reset
     */
    public void reset() {
        // WebView and listener references are kept; only per-placeholder state and the scroll hook
        // are dropped, and setup reattaches the hook.
        mPlaceholderReceived = false;
        mIsBootstrapJsReady = false;
        mLastTop = 0;
        if (mTimeoutCountdownTimer != null) {
            mTimeoutCountdownTimer.cancel();
        }
        if (this.mWebView instanceof MelsadexObservableWebView) {
            ((MelsadexObservableWebView)this.mWebView).setOnScrollChangedCallback(null);
        }

    }

    /**
     * Clean internal references to objects when the ad container got closed
     */
    public void clean() {
        mPageLoadFinished = false;
        if (mTimeoutCountdownTimer != null) {
            mTimeoutCountdownTimer.cancel();
        }
        if (mMelsadexWebViewClient != null) {
            mMelsadexWebViewClient.setIsAttached(false);
        }
        if (this.mWebView != null) {
            try {
                // Nulling the internal client means setup can no longer attach it to this proxy.
                mMelsadexWebViewClient = null;
                // The external client is restored only when called on the main thread; from other
                // threads the internal client stays set on the WebView.
                if (isOnMainThread()) {

                    if (mExternalWebViewClient != null) {
                        try {
                            this.mWebView.setWebViewClient(mExternalWebViewClient);
                        } catch (final ClassCastException exception) {
                            ConsoleLog.i(LOG_TAG, "Unable to set external WebViewClient to the WebView on"
                                    + " cleaning proxy");
                        }
                    }

                    if (mWebView instanceof MelsadexObservableWebView) {
                        ((MelsadexObservableWebView)this.mWebView).setOnScrollChangedCallback(null);
                    }
                }
            } catch (final RuntimeException exception) {
                // Ignored
            }
        }
        // With the WebView gone, every later command returns at its null check.
        mWebView = null;
        mViewGroup = null;
        mViewOffsetHeight = null;
    }

    public void setSelector(final String selector) {
        mSelector = selector;
    }

    public void insertPlaceholder() {
        if (mWebView == null || mWebView.getContext() == null) {
            return;
        }
        // After a placeholder is received, later calls send nothing and do not restart the
        // countdown.
        if (mPlaceholderReceived) {
            // Placeholder already received
            return;
        }
        ConsoleLog.d(LOG_TAG, "-> js insertPlaceholder ratio:" + mRatio);
        ((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String command = "javascript:window.utils.insertPlaceholder(";

                // Adds the selector if any was set.
                if (!TextUtils.isEmpty(mSelector)) {
                    // With selector main the command becomes
                    // javascript:window.utils.insertPlaceholder('main'); and with no selector the
                    // call has no argument.
                    command += "'" + mSelector + "'";
                }

                command += ");";

                try {
                    mWebView.loadUrl(command);
                } catch (final Exception e) {
                    ConsoleLog.e(LOG_TAG, "Unable to insertPlaceholder, the WebView may have been deallocated.");
                }
            }
        });
        if (mTimeoutCountdownTimer != null) {
            // Cancelling first lets start run the full countdown again, while the page is asked
            // for the placeholder position.
            mTimeoutCountdownTimer.cancel();
        } else {
            initTimeoutCountdown();
        }
        mTimeoutCountdownTimer.start();
    }

    public void updatePlaceholder(final int offsetHeight) {
        if (mWebView == null || mWebView.getContext() == null
                || !mPlaceholderReceived) {
            return;
        }
        ConsoleLog.d(LOG_TAG, "-> js UpdatePlaceholder"
                + " ratio:" + mRatio
                + ", maxHeight" + mMaxHeight
        );
        ((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String command = "javascript:window.utils.updatePlaceholder(";
                    command += "{";
                    // Example with offset 120, the default ratio and no max height:
                    // javascript:window.utils.updatePlaceholder({'offsetHeight':120,
                    // 'ratioVideo':1.7777778});
                    command += "'offsetHeight':" + offsetHeight + ", ";
                    command += "'ratioVideo':" + mRatio + "";

                    // A max height of zero or less is left out, so the page uses its own limit.
                    if (mMaxHeight > 0) {
                        command += ",'maxHeight':" + mMaxHeight;
                    }

                    command += "}";
                    command += ");";
                    ConsoleLog.d(LOG_TAG, "command : " + command);
                    mWebView.loadUrl(command);
                } catch (final Exception e) {
                    ConsoleLog.e(LOG_TAG, "Unable to updatePlaceholder, the WebView may have been deallocated.");
                }
            }
        });
    }

    public void showPlaceholder(final int duration) {
        if (!mIsBootstrapJsReady || mWebView == null || mWebView.getContext() == null) {
            return;
        }

        ConsoleLog.d(LOG_TAG, "-> js showPlaceholder duration:" + duration);
        ((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The duration reaches the script as a quoted string, not a number.
                    mWebView.loadUrl("javascript:window.utils.showPlaceholder('" + duration + "');");
                } catch (final Exception e) {
                    ConsoleLog.e(LOG_TAG, "Unable to showPlaceholder, the WebView may have been deallocated.");
                }
            }
        });
    }

    public void hidePlaceholder(final int duration) {
        if (!mIsBootstrapJsReady || mWebView == null || mWebView.getContext() == null) {
            return;
        }

        ConsoleLog.d(LOG_TAG, "-> js hidePlaceholder : duration?" + duration);
        ((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mWebView.loadUrl("javascript:window.utils.hidePlaceholder('" + duration + "');");
                } catch (final Exception e) {
                    ConsoleLog.e(LOG_TAG, "Unable to hidePlaceholder, the WebView may have been deallocated.");
                }
            }
        });
    }

    public void removePlaceholder() {
        ConsoleLog.d(LOG_TAG, "-> js removePlaceholder");
        // The log line runs before the readiness check, so it also shows up for calls that send
        // nothing.
        if (!mIsBootstrapJsReady || mWebView == null || mWebView.getContext() == null) {
            return;
        }
        ((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mWebView.loadUrl("javascript:window.utils.removePlaceholder();");
                } catch (final Exception e) {
                    ConsoleLog.e(LOG_TAG, "Unable to removePlaceholder, the WebView may have been deallocated.");
                }
            }
        });
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // about:blank is ignored and does not set mPageLoadFinished, so a blank load never injects
        // the bootstrap.
        if (url.equals("about:blank")) {
            ConsoleLog.w(LOG_TAG, "onPageFinished with about:blank url cannot inject bootstrap, url:" + url);
            return;
        }
        mPageLoadFinished = true;
        if (mIsBootstrapJsReady) {
            ConsoleLog.d(LOG_TAG, "onPageFinished JS Ready");
            return;
        }
        ConsoleLog.i(LOG_TAG, "onPageFinished injectMelsadexBootstrap " + url);
        if (mTimeoutCountdownTimer == null) {
            initTimeoutCountdown();
        }
        // The countdown now bounds the wait for onMelsadexJsLibReady; if it expires first, the
        // proxy reports no slot and resets.
        mTimeoutCountdownTimer.start();
        WebViewUtils.injectBootstrapScript(mWebView);
    }

    @Override
    public void onPageStarted(final WebView view, final String url) {
        ConsoleLog.d(LOG_TAG, "onPageStarted : " + url);
    }

    @Override
    public void shouldOverrideUrlLoading(final WebView view, final String url) {
        // With preventWebViewAutoClean set, navigation keeps the proxy attached and the listener
        // is not told.
        if (mMelsadexConfiguration != null && mMelsadexConfiguration.preventWebViewAutoClean) {
            ConsoleLog.i(LOG_TAG, "shouldOverrideUrlLoading ignored, url:" + url);
            return;
        }
        ConsoleLog.d(LOG_TAG, "shouldOverrideUrlLoading url:" + url);
        mProxyListener.onUrlChanged();
        // Navigating away tells the listener and then drops all WebView references, so a new page
        // needs a new proxy setup.
        clean();
    }

    @Override
    public void onScaleChanged() {
        mProxyListener.onScaleChanged();
    }

    public void setProxyListener(final NativeViewProxyListener proxyListener) {
        mProxyListener = proxyListener;
    }

    private boolean isOnMainThread() {
        // Compares against the main looper's thread because clean can be called from any thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private void initTimeoutCountdown() {
        // The same timer is reused by onPageFinished and insertPlaceholder, each of which restarts
        // it.
        final int timeoutValue = 5000;
        mTimeoutCountdownTimer = new TimeoutCountdownTimer(timeoutValue) {
            @Override
            protected void onTimeout() {
                ConsoleLog.w(LOG_TAG, "Countdown timed out");
                if (mProxyListener != null) {
                    mProxyListener.onNoSlotAvailable();
                }
                reset();
            }
        };
    }
}
