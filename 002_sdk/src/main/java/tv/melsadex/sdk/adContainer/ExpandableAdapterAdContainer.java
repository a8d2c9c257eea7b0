/*
 * Inserts a video ad row into a host ListView by wrapping the list's existing adapter, animates
 * that row open and closed, and pauses or resumes playback as the row moves on and off screen. The
 * constructor swaps in the wrapping adapter. viewAttached and viewDetached bind or drop the row
 * layout; binding applies the ad content through setFrameLayout and registers touch and
 * global-layout listeners. showAdContainer and closeAdContainer run the animations and keep
 * mIsOpen, mIsOpening and mIsAnimating current. checkVisibility, forceLayoutMode and isVisible
 * read those flags. Layout changes, touch moves and app foreground or background events all lead
 * back to checkVisibility, which decides whether to play or pause.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContainer.adapter.MelsadexInReadAdapter;
import tv.melsadex.sdk.adContainer.layout.ListViewNativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.VideoLayout;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexWebViewClientListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.util.SkipCountdownManager;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.ViewUtils;

public class ExpandableAdapterAdContainer extends AdContainer implements VideoLayout.VideoLayoutCallback,
		SkipCountdownManager.SkipCountdownListener, TouchEventListener {

	public static final String LOG_TAG = "InReadAdapterAdContner";

	public static enum AdContainerType {
		AdContainerListView
	}

	/**
	 * Only one type exists, and the constructor always sets it.
	 */
	protected AdContainerType mAdContainerType;
	protected ListView mListView;
	protected MelsadexInReadAdapter mInReadAdapter;
	/**
	 * Kept so externalViewRestore can wrap a new ListView's adapter with the ad at the same index.
	 */
	protected int mAdPosition;
	/**
	 * The current ad row view. It is null until viewAttached and again after viewDetached, which
	 * is why most methods check it first.
	 */
	protected ListViewNativeVideoLayout mNativeVideoLayout;
	/**
	 * Created once so that the same instance can later be removed from, and re-added to, the view
	 * tree observer.
	 */
	protected ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
	/**
	 * Created lazily by setFrameLayout. resetAdContainer and removeViewListener set it back to
	 * null, so the next setFrameLayout builds a fresh one.
	 */
	protected ApplicationVisibility mApplicationVisibility;
	/**
	 * Makes setViewListener register its listeners only once, until removeViewListener clears this
	 * flag.
	 */
	private boolean mViewListenerSet;
	protected boolean mIsOpen = false;
	protected boolean mIsAnimating = false;
	/**
	 * Starts true and is cleared when an expand animation ends. viewAttached uses it to mark a
	 * freshly bound row as open.
	 */
	protected boolean mIsOpening = true;
	/**
	 * Set when a collapse starts. It lets onMove report adContainerDidClose while the animation is
	 * still running, and onMove clears it so that path reports only once.
	 */
	protected boolean mShouldSendClose = false;

	public ExpandableAdapterAdContainer(Context context, ViewGroup viewGroup, MelsadexConfiguration config) {
		super(context, config);
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mDisplay = mWindowManager.getDefaultDisplay();

		// Anything other than a ListView is rejected here. attachAdapter can also throw if the
		// list's adapter is missing or is not a BaseAdapter.
		if (!(viewGroup instanceof ListView)) {
			throw new ClassCastException("The view given to Melsadex SDK is not an compatible view for this format");
		} else {
			mAdContainerType = AdContainerType.AdContainerListView;
			mListView = (ListView) viewGroup;
			mAdPosition = config.adPosition;
			// The layout listener created below is not registered here; setViewListener registers
			// it once a row view exists.
			attachAdapter(mAdPosition);

			mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					onLayoutChange();
				}
			};
		}
	}

	/**
	 * Init the reference for the listview adapter and set the custom adapter to the listview. Handle possible errors.
	 */
	private void attachAdapter(int adPosition) {
		BaseAdapter externalAdapter;
		try {
			// getAdapter returns a ListAdapter, so this cast fails for adapters that do not extend
			// BaseAdapter. The exception is logged and rethrown to the caller.
			externalAdapter = (BaseAdapter) mListView.getAdapter();
		} catch (ClassCastException e) {
			MelsadexLog.e(
					LOG_TAG,
					"The ListView adapter is not compatible with the Melsadex SDK. Please contact support@sdk-vendor.example");
			throw e;
		}

		if (null == externalAdapter) {
			throw new NullPointerException("The ListView does not have an adapter");
		}
		// The wrapper holds the host adapter and the ad position, and the ListView is switched
		// over to use it.
		mInReadAdapter = new MelsadexInReadAdapter(mContext, this, externalAdapter, mListView, adPosition);
		mListView.setAdapter(mInReadAdapter);

	}

	@Override
	public void setAdContent(AdContent adContent) {
		super.setAdContent(adContent);
		// With no row bound yet, only the content is stored; viewAttached later calls
		// setFrameLayout once the row exists.
		if (null != mNativeVideoLayout) {
			setFrameLayout();
			mInReadAdapter.setAdInserted(true);
		}
	}

	@Override
	public void setFrameLayout() {
		MelsadexLog.d(LOG_TAG, "setFrameLayout");

		if (null != mNativeVideoLayout) {
			// Applies the ad data, then sizes the row to the aspect ratio of the first VAST media
			// file.
			mNativeVideoLayout.configure(getAdContent().getAdContentData());
			mNativeVideoLayout.updateRatio(getAdContent().getAdContentData().getVast().getFirstMediaFile());
		}

		getAdContent().setFrameLayout(mNativeVideoLayout);
		// The layout is snapped to its final size before visibility is measured, so play or pause
		// is decided on real dimensions.
		forceLayoutMode();
		checkVisibility();

		// The skip label and controls are wired only while the row is open. A closed row gets them
		// when the expand animation ends.
		if (null != mNativeVideoLayout && mIsOpen) {
			TextView skipTextView = (TextView) mNativeVideoLayout.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_ButtonSkipTextView"));
			if(null != skipTextView)
				getAdContent().registerSkipTextView(skipTextView, this);
			mNativeVideoLayout.setControlVisibility(View.VISIBLE);
			setViewListener();
		}

		if (null == mApplicationVisibility) {
			MelsadexLog.d(LOG_TAG, "new ApplicationVisibility");
			// onHidden pauses playing video. onVisible does not resume directly; it re-runs the
			// full visibility check.
			mApplicationVisibility = new ApplicationVisibility(mContext, new ApplicationVisibility.VisibilityListener() {
				@Override
				public void onVisible() {
					checkVisibility();
				}

				@Override
				public void onHidden() {
					if (getAdContent().isPlaying())
						getAdContent().requestPause();
				}
			});
		}
	}

	@Override
	public void showAdContainer() {
		// Does nothing when the row is already open, unbound, or has no content.
		if (mIsOpen || null == mNativeVideoLayout || null == getAdContent()) {
			return;
		}

		mInReadAdapter.setAdInserted(true);
		mIsOpening = true;

		// The flag changes in the callbacks below make checkVisibility and forceLayoutMode do
		// nothing while the row grows.
		mNativeVideoLayout.expand(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				getAdContent().adContainerWillOpen();
				mIsAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The flags are updated before the null check, so the state reads as open even if
				// the row was detached mid-animation.
				mIsOpen = true;
				mIsOpening = false;
				mIsAnimating = false;

				if (null == mNativeVideoLayout) {
					// The layout may have been detached during the animation
					return;
				}

				if (null != getAdContent()) {
					getAdContent().maybeSetSkipCountdown(mNativeVideoLayout);
				}

				forceLayoutMode();
				checkVisibility();
				mNativeVideoLayout.setControlVisibility(View.VISIBLE);

				if (null != getAdContent()) {
					getAdContent().adContainerDidOpen();
				}
			}
		});
	}

	@Override
	public void closeAdContainer() {
		// Requires a bound row, because the layout is used below without a null check.
		// mIsAnimating is set right away so visibility checks stop during the collapse.
		mInReadAdapter.setAdInserted(false);
		mIsOpen = false;
		mShouldSendClose = true;
		mIsAnimating = true;

		mNativeVideoLayout.collapse(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (null != getAdContent()) {
					getAdContent().adContainerWillClose();
				}
				if (null != mApplicationVisibility) {
					// Stops foreground callbacks so that onVisible cannot resume the video while
					// it closes.
					mApplicationVisibility.clear();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsAnimating = false;
				mShouldSendClose = false;
				if (null != getAdContent()) {
					getAdContent().adContainerDidClose();
				}
			}
		});
	}

	@Override
	public void resetAdContainer() {
		// Tears down immediately, with no animation. mApplicationVisibility is nulled so a later
		// setFrameLayout creates a new watcher.
		if (null != mAdContentId) {
			MelsadexLog.d(LOG_TAG, "#" + Integer.toString(mAdContentId) + " resetAdContainer");
		}
		removeViewListener();
		mInReadAdapter.setAdInserted(false);

		if (null != mNativeVideoLayout) {
			mNativeVideoLayout.reset();
		}

		if (null != getAdContent()) {
			getAdContent().resetSkipCountdown();
			removeAdContent();
		}

		mIsAnimating = false;
		if (null != mApplicationVisibility) {
			mApplicationVisibility.clear();
			mApplicationVisibility = null;
		}
	}

	@Override
	public void cleanAdContainer() {
		if (null != mAdContentId) {
			MelsadexLog.d(LOG_TAG, "#" + Integer.toString(mAdContentId) + " cleanAdContainer");
		} else {
			MelsadexLog.d(LOG_TAG, "# null adContentId");
		}
		removeViewListener();

		if (null != mApplicationVisibility) {
			mApplicationVisibility.clear();
		}

		// An open row at rest is collapsed, which ends the ad; one already animating is left to
		// finish.
		if (mIsOpen) {
			if (null != mAdContentId) {
				MelsadexLog.d(LOG_TAG, "#" + Integer.toString(mAdContentId) + " cleanAdContainer closing");
			} else {
				MelsadexLog.d(LOG_TAG, "# null adContentId");
			}
			if (!mIsAnimating) {
				closeAdContainer();
			}
		} else {
			// A closed row is cleaned and its content dropped straight away, with no animation.
			if (null != mNativeVideoLayout) {
				mNativeVideoLayout.clean();
			}

			mIsOpen = false;
			mIsAnimating = false;
			mInReadAdapter.setAdInserted(false);
			removeAdContent();
		}
	}

	/*
	 * external restore
	 */

	@Override
	public void externalViewRestore(ViewGroup viewGroup) {
		MelsadexLog.d(LOG_TAG, "externalViewRestore");

		// Binds to the recreated ListView, re-wraps its adapter and re-inserts the ad row if
		// content is still held.
		if (viewGroup instanceof ListView) {
			mListView = (ListView) viewGroup;
			attachAdapter(mAdPosition);
			if (null != getAdContent()) {
				mInReadAdapter.setAdInserted(true);
			}
			checkVisibility();
			return;
		}
		// A non-ListView only gets a printed stack trace. Nothing is thrown, and the old list
		// stays referenced.
		new ClassCastException("View passed to onViewRecreated is not an instance of ListView, unable to restore Ad")
				.printStackTrace();
	}

	@Override
	public void onLayoutChange() {
		// While the row is collapsed, layout passes are ignored.
		if (mIsOpen) {
			MelsadexLog.d(LOG_TAG, "onLayoutChange");
			checkVisibility();
		}
	}

	@Override
	public void onPlayerReady() {
	}

	/**
	 * Check if the ad is visible enough on the screen
	 */
	@Override
	public boolean isVisible() {
		// An animating row always counts as hidden, so playback is never toggled mid-animation.
		if (null == getAdContent() || null == mNativeVideoLayout || null == mNativeVideoLayout.getVideoContainer()
				|| mIsAnimating) {
			return false;
		}
		View viewToTest = mNativeVideoLayout.getVideoContainer();

		boolean log = false;

		Rect videoContainerRect = new Rect();
		// Check pixels visible
		if (!mNativeVideoLayout.getGlobalVisibleRect(videoContainerRect) || !mInReadAdapter.isAdVisible()) {
			if (log)
				MelsadexLog.d(LOG_TAG, "not visible 4");
			return false;
		}
		// If closed
		if (!mIsOpen) {
			// if the start of the ad is displayable
			if (videoContainerRect.top + (mNativeVideoLayout.getVideoContainerOptimalHeight() / 2) < ViewUtils
					.getScreenHeight(mDisplay)
					&& mNativeVideoLayout.getVideoContainerOptimalHeight() > 1) {
				// A closed row counts as visible when its top plus half its optimal height is
				// above the screen bottom. For example, with a 1920 screen and a 400 optimal
				// height, a top of 1500 gives 1700, which is visible; a top of 1800 gives 2000,
				// which is not.
				if (log)
					MelsadexLog.d(LOG_TAG, "visible 1");
				return true;
			}
			if (log)
				MelsadexLog.d(LOG_TAG, "not visible 1");
			return false;
		}

		// An open row needs more than half of the video container's height visible and its full
		// width visible. For example, with a 600-pixel-high container, 301 visible passes and 300
		// fails.
		mListView.getHitRect(videoContainerRect);
		// Test if we show the full height of the ad for the width of the list
		if (viewToTest.getLocalVisibleRect(videoContainerRect)) {

			// More than half of the ad height must be shown
			if (videoContainerRect.height() > viewToTest.getHeight() / 2) {
				// test if the full width of the ad is shown
				if (videoContainerRect.width() >= viewToTest.getWidth() && mInReadAdapter.isAdVisible()) {
					if (log)
						MelsadexLog.d(LOG_TAG, "visible 3 ");
					return true;
				}

				else {
					return false;
				}

			} else {
				if (log)
					MelsadexLog.d(LOG_TAG, "not visible 3");
				return false;
			}
		} else {
			if (log)
				MelsadexLog.d(LOG_TAG, "not visible 3.1");
			return false;
		}
	}

	@Override
	public void setSkippable(boolean isSkippable) {
		if (null == mNativeVideoLayout) {
			return;
		}
		if (isSkippable) {
			mNativeVideoLayout.displaySkipButton(true);
		} else {
			mNativeVideoLayout.displaySkipButton(false);
		}
	}

	@Override
	public void goFullScreen() {
		// Set video status to pause
		getAdContent().requestPause();

		Intent fsIntent = new Intent(mContext, FullscreenActivity.class);
		fsIntent.putExtra(FullscreenActivity.FULLSCREEN_TYPE, FullscreenActivity.NATIVE_FULLSCREEN_TYPE);
		fsIntent.putExtra(FullscreenActivity.ADCONTENT_ID, mAdContentId);
		fsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(fsIntent);
	}

	@Override
	public MelsadexObservableWebView.OnScrollChangedCallback getWebViewScrollListener() {
		// This list-based container supplies no web view hooks, so each of these getters returns
		// null.
		return null;
	}

	@Override
	public MelsadexWebViewClientListener getWebViewClientListener() {
		return null;
	}

	@Override
	public MelsadexJavascriptInterface getMelsadexJavascriptInterface() {
		return null;
	}

	/*
	 * INTERNAL/NATIVE ---------------------------
	 */

	/**
	 * Set the listener when you need to check the visibility of the ad Layout
	 */
	public void setViewListener() {
		if (!mViewListenerSet) {
			MelsadexLog.d(LOG_TAG, "setViewListener");
			// Any earlier touch listener is removed first, and the layout listener is removed
			// before being added, so repeated calls never register either one twice.
			mNativeVideoLayout.removeTouchListener();
			mNativeVideoLayout.setTouchListener(mListView, this);
			ViewTreeObserver vto = mNativeVideoLayout.getViewTreeObserver();
			if (vto.isAlive()) {
				// API 16 renamed the removal method; older devices use the deprecated name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					vto.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
				} else {
					vto.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
				}
				vto.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
			}
			mViewListenerSet = true;
		}
	}

	/**
	 * Remove the visibility listeners set on the ad layout
	 */
	protected void removeViewListener() {
		if (mViewListenerSet) {
			MelsadexLog.d(LOG_TAG, "removeViewListener");
			// Unbinding also drops the foreground watcher, so setFrameLayout recreates it next
			// time.
			if (mApplicationVisibility != null) {
				mApplicationVisibility.clear();
				mApplicationVisibility = null;
			}
			if (null != mNativeVideoLayout) {
				ViewTreeObserver vto = mNativeVideoLayout.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					vto.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
				} else {
					vto.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
				}
			}
			mViewListenerSet = false;
		}

	}

	protected void forceLayoutMode() {
		// Skipped during animations so it does not override the animated size. Otherwise it snaps
		// the row fully to expanded or collapsed.
		if (!mIsAnimating && null != mNativeVideoLayout) {
			if (mIsOpen) {
				mNativeVideoLayout.updateSize();
				mNativeVideoLayout.setExpanded();
			} else {
				mNativeVideoLayout.updateSize();
				mNativeVideoLayout.setCollapsed();
			}
		}
	}

	protected void checkVisibility() {
		if (null == getAdContent() || null == mNativeVideoLayout || mIsAnimating) {
			return;
		}

		// Only changes state: it resumes only if not already playing and pauses only if playing.
		if (isVisible()) {
			if (!getAdContent().isPlaying()) {
				getAdContent().requestResume();
			}
		} else {
			if (getAdContent().isPlaying()) {
				getAdContent().requestPause();
			}
		}
	}

	/**
	 * Set the layout for the ad. Leave it if reused
	 */
	@Override
	public void viewAttached(View view) {
		MelsadexLog.d(LOG_TAG, "viewAttached");
		// A new row view is never mid-animation, so the flag is reset.
		mIsAnimating = false;
		mNativeVideoLayout = (ListViewNativeVideoLayout) view;
		mNativeVideoLayout.init(mListView);

		if (null == getAdContent()) {
			mNativeVideoLayout.setCollapsed();
		} else {
			// If the ad was inserted while an expand was still pending, the new row is treated as
			// open without replaying the animation.
			if (mInReadAdapter.isAdInserted() && mIsOpening) {
				mIsOpen = true;
				mIsOpening = false;
			}
			setFrameLayout();
		}

		setViewListener();
	}

	/**
	 * Remove listener and pause
	 */
	@Override
	public void viewDetached(Bundle bundle) {
		MelsadexLog.d(LOG_TAG, "viewDetached");
		// From here until the next viewAttached, every method that needs the row returns early.
		mNativeVideoLayout = null;
		removeViewListener();
		if (null != getAdContent() && getAdContent().isPlaying()) {
			getAdContent().requestPause();
		}
	}

	@Override
	public void onClick() {
		// events not listened
	}

	@Override
	public void onMove() {
		// At rest, a touch move re-checks visibility. During a collapse, it sends the pending
		// close notification early instead.
		if (!mIsAnimating) {
			checkVisibility();
		} else {
			if (mShouldSendClose) {
				MelsadexLog.d(LOG_TAG, "onScroll : call didClose");
				mShouldSendClose = false;
				getAdContent().adContainerDidClose();
			}
		}
	}

	@Override
	public void shouldCheckVisibility() {
	}

	@Override
	public void sizeChanged() {
	}

	@Override
	public void skipCountDownFinished() {
		// Once the countdown ends, the skip button is shown if a row is bound.
		if (null != mNativeVideoLayout) {
			mNativeVideoLayout.displaySkipButton(true);
		}
	}

}
