/*
 * Links a WebView page to a native ad view. setupController turns on JavaScript, registers this
 * object as the "MelsadexSDK" bridge, subscribes to scrolls and installs a MelsadexWebViewClient
 * that wraps any external client. After each finished page load a bootstrap script is injected
 * until the page calls onMelsadexJsLibReady. Every placeholder method returns early until that
 * readiness flag is set. Geometry reported by the page is scaled to device pixels, stored, and
 * passed with scroll offsets to the NativeViewProxyListener on the UI thread.
 * processPresentationEvent keeps a small state machine that removes the placeholder on error,
 * filtering or playback end, and cleanup detaches the bridge and restores the external client.
 */
package tv.melsadex.sdk.adContainer.layout.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import tv.melsadex.sdk.adServer.events.EventTracker;
import tv.melsadex.sdk.adServer.events.InventoryEventTracking;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.util.WebViewUtils;

/**
 * Links a web page to a native ad view. Page script reports placeholder geometry through the
 * "MelsadexSDK" bridge, and native calls drive the placeholder through javascript: URLs.
 */
public class NativeWebViewProxy implements MelsadexWebViewClientListener, MelsadexObservableWebView.OnScrollChangedCallback, MelsadexJavascriptInterface {

	private static final String LOG_TAG = "NativeWebViewProxy";

	/**
	 * Cleared by cleanup; runnables posted earlier check it again because they may run after that.
	 */
	private WebView mWebView;
	private ViewGroup mViewGroup;
	private MelsadexWebViewClient mMelsadexWebViewClient;
	private NativeViewProxyListener mProxyListener;
	/**
	 * Passed to the page's insertPlaceholder. When it is null, an empty selector string is sent
	 * instead.
	 */
	private String mSelector;
	private WebViewClient mExternalWebViewClient;
	/**
	 * Guards every javascript: call and stops repeated bootstrap injection in onPageFinished.
	 * resetSlotInsertionLogic clears it on navigation.
	 */
	private boolean melsadexJsLibReady = false;

	/**
	 * Placeholder geometry in device pixels from onInitialContainerPosition.
	 * onPlaceholderOffsetComputed can later overwrite initialY with an unscaled value.
	 */
	private int initialX;
	private int initialY;
	private int initialWidth;
	private int initialHeight;
	private int adjustmentPosition;

	private Handler handler = new Handler();
	/**
	 * Starts as null, not Preparing, until resetSlotInsertionLogic or an event sets it. With null,
	 * only the Error and NetworkFilterEvent cases change it.
	 */
	private WebViewPresentationState state;

	/**
	 * This flag is set when we receive the first callback with the geometry
	 * that is used to insert the view into the parent of the WebView
	 */
	private volatile boolean geometryReceived = false;
	private Context mContext;

	/**
	 * Web readiness and ad arrival may come in either order. ReadyToPlay needs both.
	 */
	public enum WebViewPresentationState {
		Preparing, // initial loading of Webview
		WebReadyNoAd, // Webview ready, but no ad 
		AdReadyNoWeb, // Ad ready, but Webview not ready
		ReadyToPlay, // Both webview and ad ready
		Playing, // Ad is playing
		Error, 
		Finished,
		NetworkFiltered,
	}
	public enum WebViewPresentationEvent {
		AdReceivedEvent,
		WebReadyEvent,
		Error,
		PlaybackDoneEvent,
		PlaybackStartEvent,
		NetworkFilterEvent
	}

	public NativeWebViewProxy(Context context, MelsadexObservableWebView webView, FrameLayout view) {
		this(context, webView, view, null, null);
	}

	/**
	 * setupController runs here, before any listener exists. setProxyListener must therefore be
	 * called before the page signals readiness, because those bridge paths use the listener
	 * without a null check.
	 */
	public NativeWebViewProxy(Context context, WebView webView, ViewGroup view, String selector, WebViewClient externalWebViewClient) {
		mContext = context;
		mWebView = webView;
		mViewGroup = view;
		mSelector = selector;
		mExternalWebViewClient = externalWebViewClient;
		this.setupController();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupController() {

		// Both the bridge and the javascript: URLs sent by the placeholder methods need JavaScript
		// enabled.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(this, "MelsadexSDK");

		// Only the observable subclass reports scrolls. With a plain WebView, onScroll is never
		// called and the listener gets no scroll updates.
		if (mWebView instanceof MelsadexObservableWebView) {
			((MelsadexObservableWebView) mWebView).setOnScrollChangedCallback(this);
		}

		// If installing the client throws ClassCastException, setup carries on without it and only
		// a log message records the failure.
		try {
			mMelsadexWebViewClient = new MelsadexWebViewClient(this, mExternalWebViewClient);
			mWebView.setWebViewClient(mMelsadexWebViewClient);	
		} catch (ClassCastException e) {
			MelsadexLog.i(LOG_TAG, "Unable to set internal WebViewClient, you should call MelsadexNativeVideo.getWebViewClientListener()" +
					" from your own specific WebViewClient object");
		}

	}

	@Override
	public void onScroll(final int left, final int top) {
		// Without a parent view or stored geometry there is nothing to reposition, so the scroll
		// is dropped.
		if (mViewGroup == null || !geometryReceived) {
			return;
		}
		if (mProxyListener != null) {
			((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					// The on-screen position is the page position minus the scroll. For example,
					// initialY 800 with scroll top 300 gives 500.
					mProxyListener.onWebViewScroll(initialX-left, initialY-top, initialWidth, initialHeight);
				}
			});
		}
	}

	@JavascriptInterface
	public void onMelsadexJsLibReady() {
		// A repeated ready signal is ignored, so onJsReady fires once per page. A signal is also
		// ignored once the state is Error. The listener is called on the bridge thread, not posted
		// to the UI thread.
		if (melsadexJsLibReady) {
			return;
		}
		if (state == WebViewPresentationState.Error) {
			return;
		}
		

		melsadexJsLibReady = true;
		mProxyListener.onJsReady();
	}

	@JavascriptInterface
	public void onInitialContainerPosition(final int top, final int left, final int bottom, final int right, final float pixelRatio) {
		// CSS coordinates times pixelRatio, truncated toward zero. For example, top 100, left 10,
		// bottom 350 and right 330 at ratio 2.0 give x 20, y 200, height 500 and width 640.
		this.initialX = (int) (left * pixelRatio);
		this.initialY = (int) (top * pixelRatio);
		this.initialHeight = (int) ((bottom-top) * pixelRatio);
		this.initialWidth = (int) ((right-left) * pixelRatio);
		MelsadexLog.d(LOG_TAG, "Output Position: top:" + this.initialY + " left:" + this.initialX + " height:" + this.initialHeight +" width:"+this.initialWidth + " pixelRatio:" + pixelRatio + " scrollPosition: "+this.mWebView.getScrollY());
		// Set before the post so that onScroll starts forwarding at once. The field is volatile
		// because it is written on the bridge thread and read from other threads.
		geometryReceived = true;

		if (mProxyListener != null) {
			((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					mProxyListener.onPlaceholderInserted(initialX, initialY, initialWidth, initialHeight);
				}
			});
		}
	}

	@JavascriptInterface
	public void onPlaceholderOffsetComputed(final int position) {
		// Unlike onInitialContainerPosition, the position is stored without pixelRatio scaling and
		// no listener is told. x, width and height keep their earlier values.
		geometryReceived = true;
		this.initialY = position;
	}

	@JavascriptInterface
	public void onPlaceholderStartShow() {
		MelsadexLog.d(LOG_TAG, "onPlaceholderStartShow");
		mProxyListener.onPlaceholderStartShow();
	}

	@JavascriptInterface
	public void onPlaceholderStartHide() {
		MelsadexLog.d(LOG_TAG, "onPlaceholderStartHide");
	}

	@JavascriptInterface
	public void handleNoSlotAvailable() {
		MelsadexLog.e(LOG_TAG, "Not slot available for Melsadex Video");
		this.trackInventoryEvent(InventoryEventTracking.EVENT_MELSADEX_NO_SLOT_BTF);
		((Activity) mWebView.getContext()).runOnUiThread(new Runnable () {
			public void run() {
				mProxyListener.onNoSlotAvailable();
			}
		} );
	}

	/**
	 * Run on navigation so that the next onPageFinished injects the bootstrap again and
	 * insert/show calls wait for the new page's ready signal. It also leaves NetworkFiltered,
	 * which re-enables injection.
	 */
	public void resetSlotInsertionLogic() {
		geometryReceived = false;
		melsadexJsLibReady = false;

		setWebViewPresentationState(WebViewPresentationState.Preparing);
	}

	public void setSelector(String selector) {
		mSelector = selector;
	}

	public void insertPlaceholder() {
		insertPlaceholder(0);
	}

	/**
	 * Does nothing before readiness or after cleanup. For example, labelSize 20 with no selector
	 * loads insertPlaceholder({'selector':'', 'labelSize':20}).
	 */
	public void insertPlaceholder(final int labelSize) {
		if (!melsadexJsLibReady) {
			return;
		}
		if (null == mWebView) {
			return;
		}
		if (null == mSelector) {
			((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if (mWebView != null) {
						mWebView.loadUrl("javascript:window.utils.insertPlaceholder({'selector':'', 'labelSize':" + labelSize + "});");
					}
				}
			});
		}
		else {
			((Activity) mWebView.getContext()).runOnUiThread(new Runnable () {
				public void run() {
					// mSelector is read when the runnable runs, so a setSelector in between takes
					// effect. mWebView is checked again because cleanup may clear it first.
					if (mWebView != null) {
						mWebView.loadUrl("javascript:window.utils.insertPlaceholder({'selector':'" + mSelector + "', 'labelSize':" + labelSize + "});");
					}
				}
			});
		}
	}

	public void showPlaceholderWithAnimation(final int duration) {
		if (!melsadexJsLibReady) {
			return;
		}
		((Activity) mWebView.getContext()).runOnUiThread(new Runnable () {
			public void run() {
				// For example, 300 becomes the CSS timing '300ms linear'. mWebView is checked again
				// because cleanup may clear it first.
				if (mWebView != null) {
					mWebView.loadUrl("javascript:window.utils.showPlaceholderWithAnimation('" + duration + "ms linear');");
				}
			}
		} );

	}

	/**
	 * This method and hidePlaceholderWithAnimation call loadUrl on the calling thread instead of
	 * posting, so callers must already be on the WebView's UI thread.
	 */
	public void showPlaceholder() {
		if (!melsadexJsLibReady) {
			return;
		}
		mWebView.loadUrl("javascript:window.utils.showPlaceholder();");
	}

	public void hidePlaceholderWithAnimation() {
		if (!melsadexJsLibReady) {
			return;
		}
		mWebView.loadUrl("javascript:window.utils.hidePlaceholderWithAnimation();");
	}

	public void hidePlaceholder() {
		if (!melsadexJsLibReady) {
			return;
		}
		((Activity) mWebView.getContext()).runOnUiThread(new Runnable () {
			public void run() {
				if (mWebView != null) {
					mWebView.loadUrl("javascript:window.utils.hidePlaceholder();");
				}
			}
		} );
	}

	/**
	 * processPresentationEvent calls this on error, network filtering and playback end. The load
	 * is posted to the UI thread.
	 */
	public void removePlaceholder() {
		if (!melsadexJsLibReady) {
			return;
		}
		if (mWebView == null) {
			return;
		}
		((Activity) mWebView.getContext()).runOnUiThread(new Runnable () {
			public void run() {
				if (mWebView != null) {
					mWebView.loadUrl("javascript:window.utils.removePlaceholder();");
				}
			}
		} );
	}


	/**
	 * A typical run: Preparing, then AdReceivedEvent gives AdReadyNoWeb, then WebReadyEvent gives
	 * ReadyToPlay. PlaybackStartEvent then gives Playing, and PlaybackDoneEvent gives Finished and
	 * removes the placeholder. An event that doesn't fit the current state leaves it unchanged.
	 */
	protected void processPresentationEvent (WebViewPresentationEvent event) {
		switch (event) {
		case Error:
			// The placeholder is removed only from states where the web side is ready. The state
			// becomes Error from any state, which makes onMelsadexJsLibReady ignore later ready
			// signals.
			if (this.state == WebViewPresentationState.WebReadyNoAd || 
			this.state == WebViewPresentationState.Playing ||
			this.state == WebViewPresentationState.ReadyToPlay) {
				removePlaceholder();
			}
			setWebViewPresentationState(WebViewPresentationState.Error);
			break;
		case WebReadyEvent:
			if (this.state == WebViewPresentationState.AdReadyNoWeb) {
				setWebViewPresentationState(WebViewPresentationState.ReadyToPlay);
			} else if (this.state == WebViewPresentationState.Preparing) {
				setWebViewPresentationState(WebViewPresentationState.WebReadyNoAd);
			}
			break;
		case AdReceivedEvent:
			if (this.state == WebViewPresentationState.Preparing) {
				setWebViewPresentationState(WebViewPresentationState.AdReadyNoWeb);
			} else if (this.state == WebViewPresentationState.WebReadyNoAd) {
				setWebViewPresentationState(WebViewPresentationState.ReadyToPlay);
			}
			break;
		case PlaybackDoneEvent:
			if(this.state == WebViewPresentationState.Playing){
				// The state changes first. The removal itself still depends on melsadexJsLibReady.
				setWebViewPresentationState(WebViewPresentationState.Finished);
				removePlaceholder();
			}
			break;
		case PlaybackStartEvent:
			if (this.state == WebViewPresentationState.ReadyToPlay) {
				setWebViewPresentationState(WebViewPresentationState.Playing);
			}
			break;
		case NetworkFilterEvent:
			// The placeholder is removed only from WebReadyNoAd. NetworkFiltered then stops
			// onPageFinished from injecting the bootstrap.
			if (this.state == WebViewPresentationState.WebReadyNoAd) {
				removePlaceholder();
			}
			setWebViewPresentationState(WebViewPresentationState.NetworkFiltered);		
			break;
		// Every declared constant has a case, so this branch is not reached with the enum as
		// declared.
		default:
			MelsadexLog.e(LOG_TAG, "Unexpected event " + event + " on state "+ this.state);
			break;
		}

	}

	/**
	 * Assigns without checking the transition. Error is logged at error level and any other state
	 * at info level.
	 */
	protected void setWebViewPresentationState(WebViewPresentationState state) {
		this.state = state;
		if (state == WebViewPresentationState.Error) {
			MelsadexLog.e(LOG_TAG, "Error happened when placing the placeholder in the WebView. Maybe no slot is availabe ? ");
		}
		else {
			MelsadexLog.i(LOG_TAG, "Transitioned to state " + state);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Injects on each finished load until the page reports readiness. Injection is skipped
		// while the state is NetworkFiltered.
		if (melsadexJsLibReady || this.state == WebViewPresentationState.NetworkFiltered) {
			return;
		}
		WebViewUtils.injectMelsadexBootstrap(mWebView);
	}

	@Override
	public void shouldOverrideUrlLoading(WebView view, String url) {
		MelsadexLog.d(LOG_TAG, "shouldOverrideUrlLoading");
		// The listener is told before the reset, then the reset makes the new page go through
		// bootstrap and readiness again.
		this.mProxyListener.onUrlChanged();
		this.resetSlotInsertionLogic();
	}

	@Override
	public void onScaleChanged() {
		this.mProxyListener.onScaleChanged();
	}

	/**
	 * The bridge is removed and the external client restored only when this is called on the main
	 * thread. From other threads, only the references are cleared. removeJavascriptInterface needs
	 * API 11, hence the version check.
	 */
	public void cleanup() {
		if (null != mWebView) {
			try {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
						try {
							mWebView.removeJavascriptInterface("MelsadexSDK");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}                
				}
				mMelsadexWebViewClient = null;
				if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
					if (mExternalWebViewClient != null) {
						try {
							mWebView.setWebViewClient(mExternalWebViewClient);
						} catch (ClassCastException e) {
							MelsadexLog.i(LOG_TAG, "Unable to set external WebViewClient to the WebView on cleaning proxy");
						}
					}
					// Detaching the callback stops scrolls from reaching this proxy after cleanup.
					if (mWebView instanceof MelsadexObservableWebView) {
						((MelsadexObservableWebView) mWebView).setOnScrollChangedCallback(null);
					}
				}
			} catch (RuntimeException e) {}
		}
		// With these cleared, onScroll returns early and already-posted runnables skip their
		// loadUrl.
		mWebView = null;
		mViewGroup = null;
	}
	
	public void trackInventoryEvent (int inventoryState) {
		EventTracker.getInstance(mContext);
	}

	public void setProxyListener(NativeViewProxyListener proxyListener) {
		this.mProxyListener = proxyListener;
	}
	
	/**
	 * True after either geometry callback, until resetSlotInsertionLogic clears it.
	 */
	public boolean isGeometryReceived() {
		return geometryReceived;
	}

}
