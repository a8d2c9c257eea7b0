/*
 * Overlays a native video ad view on a web view, at the spot of an HTML placeholder that page
 * JavaScript inserts. init creates a NativeWebViewProxy, and this class is its listener. onJsReady
 * asks the proxy to insert the placeholder. onPlaceholderInserted stores the page rectangle, then
 * either adds this view to the nearest FrameLayout ancestor of the web view or moves it there.
 * onWebViewScroll keeps it aligned while the page scrolls. Rotation removes the placeholder and
 * reinserts it after a delay, and vertical drags on this view are passed on as web view scrolls.
 */
package tv.melsadex.sdk.adContainer.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import tv.melsadex.sdk.adContainer.layout.touch.TouchController;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.adContainer.layout.webview.NativeViewProxyListener;
import tv.melsadex.sdk.adContainer.layout.webview.NativeWebViewProxy;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexWebViewClientListener;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.util.ViewUtils;

/**
 * Passes itself to the proxy as listener, so placeholder geometry and scroll updates come back
 * through the callback methods below.
 */
public class WebViewNativeVideoLayout extends AnimatedNativeVideoLayout implements NativeViewProxyListener {
	private static final String LOG_TAG = "WebViewNativeVidLayout";

	/**
	 * Last orientation seen; onLayoutChange compares it with the current one to detect a rotation.
	 */
	protected int mOrientation;

	private WebView mMelsadexWebView;
	private NativeWebViewProxy mWebViewProxy;
	/**
	 * Set only by onJsReady and reset by init; while false, every placeholder show, hide and
	 * remove call returns at once.
	 */
	private boolean mJsLibReady;

	private boolean mRequestShowPlaceholderOnInsert; // Is there any request to show the placeholder once it is inserted (after an orientation change)

	/**
	 * mStartNativeY is the touch-down Y recorded in onInterceptTouchEvent and is the reference
	 * point for drag scrolling in onTouchEvent.
	 */
	private float mLastY, mStartNativeY;

	/**
	 * Placeholder rectangle from the last insertion, with top in page coordinates;
	 * onAttachedToWindow reapplies it and clean zeroes it.
	 */
	private int mInsertedLeftMargin, mInsertedTopMargin, mInsertedWidth, mInsertedHeight;

	protected TouchController mTouchController;
	protected TouchEventListener mTouchListener;

	// View constructs
	public WebViewNativeVideoLayout(Context context) {
		super(context);
	}

	public WebViewNativeVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewNativeVideoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebViewNativeVideoLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	// ~View constructs

	// Overrided methods
	public void init(WebView parentView, MelsadexConfiguration melsadexConfiguration, WebViewClient externalWebViewClient) {
		// Must run before any proxy callback or placeholder call, since it creates mWebViewProxy,
		// which those methods dereference.
		super.init();
		mMelsadexWebView = parentView;

		mJsLibReady = false;

		mOrientation = getOrientation();

		// Layout
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// FrameLayout params, so the margins set later position this view inside the FrameLayout
		// ancestor it is added to.
		setLayoutParams(lp);
		setClipChildren(true);

		mWebViewProxy = new NativeWebViewProxy(getContext(), mMelsadexWebView, this, null, externalWebViewClient);
		mWebViewProxy.setProxyListener(this);

		// The selector is optional; without a configuration the proxy keeps its own.
		if (melsadexConfiguration != null && melsadexConfiguration.webViewSelector != null) {
			mWebViewProxy.setSelector(melsadexConfiguration.webViewSelector);
		}
	}

	@Override
	public void onLayoutChange() {
		super.onLayoutChange();
		// If the orientation has changed, re-insert the placeholder
		if (mJsLibReady && mOrientation != getOrientation()) {
			// Rotations are acted on only after the JS library is ready; passing false shows the
			// placeholder right after reinsertion instead of waiting for the insert callback.
			mOrientation = getOrientation();
			orientationChanged(false);
		}
	}

	@Override
	public void setTouchListener(ViewGroup view, TouchEventListener touchEventListener) {
		// The controller watches scroll changes in view's tree and reports gestures;
		// mTouchListener is kept so that web view scrolls can report moves too.
		mTouchController = new TouchController(view, touchEventListener);
		mTouchListener = touchEventListener;
	}

	@Override
	public void removeTouchListener() {
		mTouchListener = null;
		// Assumes setTouchListener ran first, because mTouchController is only created there.
		mTouchController.removeListener();
	}

	@Override
	public void updateSize() {
		// Not Used
	}

	@Override
	public void expand(final Animation.AnimationListener animationListener) {
		super.expand(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Starts the animated placeholder show together with the native expand animation,
				// using the same duration.
				showHtmlPlaceholder(true);
				animationListener.onAnimationStart(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationListener.onAnimationEnd(animation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				animationListener.onAnimationRepeat(animation);
			}
		});
	}

	public void showHtmlPlaceholder(boolean animated) {
		// Calls made before the JS library is ready are dropped, not queued.
		if (!mJsLibReady) return ;
		if (animated) {
			mWebViewProxy.showPlaceholderWithAnimation(getAnimationDuration());
		} else {
			mWebViewProxy.showPlaceholder();
		}
	}

	public void hideHtmlPlaceholder(boolean animated) {
		if (!mJsLibReady) return ;
		if (animated) {
			mWebViewProxy.hidePlaceholderWithAnimation();
		} else {
			mWebViewProxy.hidePlaceholder();
		}
	}

	public void removeHtmlPlaceholder() {
		if (!mJsLibReady) return ;
		mWebViewProxy.removePlaceholder();
	}


	@Override
	public void clean() {
		super.clean();

		// Done before proxy cleanup, while the proxy can still reach the page placeholder.
		removeHtmlPlaceholder();

		mWebViewProxy.cleanup();

		mTouchListener = null;

		// Zeroed so that a later attach does not reuse the old page position.
		mInsertedHeight = 0;
		mInsertedWidth = 0;
		mInsertedTopMargin = 0;
		mInsertedLeftMargin = 0;
	}

	// ~Overrided methods


	// JS Proxy Callbacks - public

	@Override
	public void onJsReady() {
		// The padding is the mention text height divided by density; for example, 48 px at density
		// 2.0 gives 24.
		mJsLibReady = true;
		// Without a visible mention text view, insert without top padding
		if (mMentionTextView == null || mMentionTextView.getVisibility() == View.GONE) {
			mWebViewProxy.insertPlaceholder();
		} else {
			mWebViewProxy.insertPlaceholder((int)(ViewUtils.getTextViewHeight(mMentionTextView) / mDensity)); // Top padding: height of the mention text view
		}
	}

	@Override
	public void onPlaceholderInserted(int left, int top, int width, int height) {
		MelsadexLog.v(LOG_TAG, "onPlaceholderInserted left:" + Integer.toString(left) + " top" + Integer.toString(top) + " width" + Integer.toString(width) + " height" + Integer.toString(height));

		// Stored for onAttachedToWindow, which positions the view the first time it is added.
		mInsertedHeight = height;
		mInsertedLeftMargin = left;
		mInsertedTopMargin = top;
		mInsertedWidth = width;

		if (mMentionTextView != null && mMentionTextView.getVisibility() != View.GONE) {
			// Leaves room for the visible mention text above the video.
			mVideoContainerOptimalHeight = mVideoContainerOptimalHeight - ViewUtils.getTextViewHeight(mMentionTextView);
		}


		// The first insertion adds this view to the nearest FrameLayout ancestor and
		// onAttachedToWindow positions it. Later insertions only move it. top is in page
		// coordinates, so the current scroll is subtracted in both cases.
		if (getParent() == null) {
			MelsadexLog.d(LOG_TAG, "onPlaceholderInserted: addView");
			if (getWebViewFrameLayoutParent(mMelsadexWebView) != null) {
				getWebViewFrameLayoutParent(mMelsadexWebView).addView(this); // Add this view to the FrameLayout parent
			} else {
				MelsadexLog.e(LOG_TAG, "Unable to add Ad View to the layout. Is there any FrameLayout as a parent of the WebView ?");
			}
			requestLayout();
		} else {
			setViewLayoutParams(left, top - mMelsadexWebView.getScrollY(), width, height);
		}

		// Consumes a show request left by orientationChanged(true), now that geometry is known.
		if (mRequestShowPlaceholderOnInsert) {
			mRequestShowPlaceholderOnInsert = false;
			showHtmlPlaceholder(false);
		}
	}

	@Override
	public void onPlaceholderStartShow() {
		// Not Used
	}

	@Override
	public void onWebViewScroll(int left, int top, int width, int height) {
		MelsadexLog.d(LOG_TAG, "onWebViewScroll " + top + " this top : " + getMarginLayoutParams().topMargin);

		// Only left and top are updated; the width and height arguments are not applied here.
		final MarginLayoutParams lp = getMarginLayoutParams();
		lp.setMargins(left, top, lp.rightMargin, lp.bottomMargin);
		setLayoutParams(lp);

		// Notifies the touch listener that the view has moved.
		if (mTouchListener != null) {
			mTouchListener.onMove();
		}
	}

	@Override
	public void onScaleChanged() {
		// Not Used
	}

	@Override
	public void onNoSlotAvailable() {
		// The page has no slot for the placeholder, so the callback is told the view is detached,
		// with no view passed.
		if (mVideoLayoutCallback != null) {
			mVideoLayoutCallback.viewDetached(null);
		}
	}

	@Override
	public void onUrlChanged() {
		// A new URL means the old placeholder is gone, so placeholder state and stored geometry
		// are cleared.
		clean();
	}

	// ~JS Proxy Callbacks


	// Utils Methods - public
	public void orientationChanged(final boolean force) { // force - show the placeholder once it has been re-inserted
		// Remove runs at once; reinsertion happens in the posted task.
		removeHtmlPlaceholder(); // Remove it right away so nothing stays shown during the rotation
		// A Handler built without a looper uses the calling thread's looper, so this must be
		// called from a looper thread.
		final Handler handler = new Handler();
		// Reinsertion runs 200 ms later; with force false the show is requested straight after the
		// insert request, not after the insert callback.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (force) {
					mRequestShowPlaceholderOnInsert = true; // Show the placeholder after its insertion
				}
				if (mMentionTextView == null || mMentionTextView.getVisibility() == View.GONE) {
					mWebViewProxy.insertPlaceholder();
				} else {
					mWebViewProxy.insertPlaceholder((int)(ViewUtils.getTextViewHeight(mMentionTextView) / mDensity)); // Top padding: height of the mention text view
				}
				if (!force) {
					showHtmlPlaceholder(false);
				}
			}
		}, 200);
	}

	// ~Utils Methods

	// Overrided android methods
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}


	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Scrolls by the distance from the down point, clamped so scrollY never drops
				// below 0; for example, scrollY 30 with a start of 100 and a current 200 gives
				// -100, clamped to -30.
				int newScroll = (int)(((int)mStartNativeY) - ev.getY());
				if (mMelsadexWebView.getScrollY() + newScroll < 0) {
					newScroll = -mMelsadexWebView.getScrollY();
				}
				mMelsadexWebView.scrollBy(0, newScroll);
				mLastY = ev.getY();
				// Move events are consumed; UP returns false, and other actions return true.
				return true;
			}
			case MotionEvent.ACTION_UP: {
				return false;
			}
			default:
				break;
		}
		return true;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// The down point is recorded here because the DOWN event may go to a child; the
				// super result leaves interception behaviour unchanged.
				mStartNativeY = ev.getY();
				break;
			}
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Converts the stored page top to view coordinates; for example, top 500 with scrollY 120
		// gives a margin of 380.
		setViewLayoutParams(mInsertedLeftMargin, mInsertedTopMargin - mMelsadexWebView.getScrollY(), mInsertedWidth, mInsertedHeight);
	}
	// ~Overrided android methods

	public MelsadexObservableWebView.OnScrollChangedCallback getScrollListener(){
		// The same proxy object serves as scroll callback, client listener and JS interface; these
		// getters let the caller register it on the web view.
		return mWebViewProxy;
	}
	
	public MelsadexWebViewClientListener getWebViewClientListener(){
		return mWebViewProxy;
	}
	
	public MelsadexJavascriptInterface getMelsadexJavascriptInterface(){
		return mWebViewProxy;
	}

	// Custom utils private methods
	private void setViewLayoutParams(int left, int top, int width, int height) {
		MelsadexLog.d(LOG_TAG, "setViewLayoutParams : t:" + top);
		// Both optimal heights come from the placeholder height, and the video container loses the
		// mention text height.
		mOptimalHeight = height;
		mVideoContainerOptimalHeight = mOptimalHeight;
		if (mMentionTextView != null && mMentionTextView.getVisibility() != View.GONE) {
			mVideoContainerOptimalHeight = mVideoContainerOptimalHeight - ViewUtils.getTextViewHeight(mMentionTextView);
		}
		getMarginLayoutParams().leftMargin = left;
		getMarginLayoutParams().topMargin = top;
		// The right margin mirrors the left, so inside full-width params the view sits centred;
		// width is applied to the video container only.
		getMarginLayoutParams().rightMargin = left;
		mVideoContainerFrameLayout.getLayoutParams().width = width;

		requestLayout();
		if (mVideoLayoutCallback != null) {
			// The position changed, so visibility should be checked again.
			mVideoLayoutCallback.shouldCheckVisibility();
		}
	}

	private ViewGroup getWebViewFrameLayoutParent(ViewGroup myView) {
		// Walks up from the web view's direct parent and returns the first FrameLayout, or null
		// once an ancestor has no parent. The casts assume every ancestor is a ViewGroup with
		// MarginLayoutParams.
		ViewGroup currentView = (ViewGroup)myView.getParent();
		android.view.ViewGroup.MarginLayoutParams lp = (android.view.ViewGroup.MarginLayoutParams)currentView.getLayoutParams();
		MelsadexLog.d(LOG_TAG, "getWebViewFrameLayoutParent marginTop:" + lp.topMargin + " paddingTop" + currentView.getPaddingTop());

		while (!(currentView instanceof FrameLayout)) {
			if (currentView.getParent() == null) {
				return null;
			}
			lp = (android.view.ViewGroup.MarginLayoutParams)currentView.getLayoutParams();
			MelsadexLog.d(LOG_TAG, "getWebViewFrameLayoutParent marginTop:" + lp.topMargin + " paddingTop" + currentView.getPaddingTop());
			currentView = (ViewGroup)currentView.getParent();
		}
		return currentView;
	}
	// ~Custom utils private methods
}
