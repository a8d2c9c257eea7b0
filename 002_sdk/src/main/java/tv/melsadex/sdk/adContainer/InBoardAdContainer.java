/*
 * Places an expandable video ad inside a ScrollView or WebView host. initContainerType checks the
 * given view and then each ancestor until checkViewContainerType accepts one, and throws if none
 * does. It then builds a WebViewNativeVideoLayout or a ScrollViewNativeVideoLayout, depending on
 * mAdContainerType. In the scroll case, content is only loaded while the layout sits at the very
 * top of its parent. Otherwise isOnTop cleans the content and resets the container.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import tv.melsadex.sdk.adContainer.layout.ScrollViewNativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.WebViewNativeVideoLayout;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;

public class InBoardAdContainer extends ExpandableAdContainer {

	private static String LOG_TAG = "InBoardAdContainer";

	public InBoardAdContainer(Context context, ViewGroup viewGroup) {
		super(context, viewGroup);
	}

	public InBoardAdContainer(Context context, ViewGroup viewGroup, MelsadexConfiguration melsadexConfiguration,
			WebViewClient client) {
		super(context, viewGroup, melsadexConfiguration, client);
	}

	/**
	 * Retrieve the view container type, handle if in ScrollView or WebView
	 */
	@Override
	protected void initContainerType(ViewGroup viewGroup, MelsadexConfiguration melsadexConfiguration) {
		boolean isContainerTypeFounded = false;
		// A FrameLayout is only checked when it is a ScrollView
		if (!(viewGroup instanceof FrameLayout)) {
			isContainerTypeFounded = checkViewContainerType(viewGroup);
		} else if (viewGroup instanceof ScrollView) {
			isContainerTypeFounded = checkViewContainerType(viewGroup);
		}

		if (!isContainerTypeFounded) {
			// Checks each ancestor from the direct parent up to the root.
			ViewParent viewParent = viewGroup.getParent();
			while (viewParent != null) {
				// Recursive loop
				if (checkViewContainerType(viewParent)) {
					// We have found the viewGroup, exit
					isContainerTypeFounded = true;
					break;
				}
				viewParent = viewParent.getParent();
			}
		}
		// Reached only when neither the view nor any ancestor matched.
		if (!isContainerTypeFounded) {
			throw new ClassCastException("The view given to Melsadex SDK is not compatible with the container type: no ScrollView or WebView holds it");
		}

		// The web view case uses the matched WebView: viewGroup itself or one of its ancestors.
		if (mAdContainerType == AdContainerType.AdContainerWebView) {
			try {
				// The selector is written into the configuration before the web layout's init
				// receives that configuration.
				melsadexConfiguration.webViewSelector = "#MELSADEX_INBOARD#";
				mNativeVideoLayout = new WebViewNativeVideoLayout(mContext);
				((WebViewNativeVideoLayout) mNativeVideoLayout).init(mWebView, melsadexConfiguration,
						mExternalWebViewClient);
				mNativeVideoLayout.setViewHierarchy();
			} catch (ClassCastException e) {
				// A failed cast is only logged, and the layout is left as built so far.
				MelsadexLog.e(LOG_TAG, "Unable to get WebView from the viewGroup given", e);
			}

		} else {
			try {
				mNativeVideoLayout = new ScrollViewNativeVideoLayout(mContext);
				((ScrollViewNativeVideoLayout) mNativeVideoLayout).init(viewGroup, mScrollView);
				mNativeVideoLayout.setViewHierarchy();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * NATIVE ------ Fill the adContent with the ad
	 * 
	 * @param adContent
	 *            adContent
	 */
	@Override
	public void setAdContent(AdContent adContent) {
		MelsadexLog.d(LOG_TAG, "setAdContent");
		// Any open ad is reset before new content is applied.
		if (mIsOpen) {
			resetAdContainer();
		}

		// isOnTop is evaluated again after each step below. When it fails, it cleans the content
		// and resets the container, so the method stops there.
		if (mAdContainerType != AdContainerType.AdContainerWebView && !isOnTop()) {
			return;
		}

		super.setAdContent(adContent);

		if (mAdContainerType != AdContainerType.AdContainerWebView && !isOnTop()) {
			return;
		}

		setFrameLayout();
		if (mAdContainerType != AdContainerType.AdContainerWebView && !isOnTop()) {
			return;
		}

		mNativeVideoLayout.setLayoutListener(this);
	}

	/*
	 * external restore
	 */
	@Override
	public void externalViewRestore(ViewGroup viewGroup) {
		super.externalViewRestore(viewGroup);
		// An open web-view ad is notified after a restore so that it can reposition.
		if (mAdContainerType == AdContainerType.AdContainerWebView && mIsOpen) {
			((WebViewNativeVideoLayout) mNativeVideoLayout).orientationChanged(true);
		}
	}

	@Override
	public void onLayoutChange() {
		// While open, resizing is delegated to the layout. Web-view hosts also re-check
		// visibility.
		if (null != mNativeVideoLayout && mIsOpen) {
			mNativeVideoLayout.onLayoutChange();
			if (mAdContainerType == AdContainerType.AdContainerWebView) {
				checkVisibility();
			}
		} else {
			if (mAdContainerType == AdContainerType.AdContainerWebView && !mIsAnimating && !mIsOpen
					&& null != mNativeVideoLayout) {
				// Webview options only
				if (null != getAdContent()) {
					checkVisibility();
				}
			}
		}
	}

	/*
	 * INTERNAL/NATIVE ---------------------------
	 */
	private boolean isOnTop() {
		// With no layout yet, there is nothing to misplace, so this passes.
		if (null == mNativeVideoLayout) {
			return true;
		}
		// Parent top minus the grandparent's top padding must be 0. For example, a top of 24 with
		// padding 24 passes, while a top of 120 with padding 24 gives 96, which fails.
		int nativeContentTopPosition = ((ViewGroup) mNativeVideoLayout.getParent()).getTop();
		int padding = ((ViewGroup) mNativeVideoLayout.getParent().getParent()).getPaddingTop();
		nativeContentTopPosition = nativeContentTopPosition - padding;
		// Native content not on top should not be loaded
		if (nativeContentTopPosition != 0) {
			new IllegalStateException("Melsadex inBoard layout should be placed on top of all other layout.")
					.printStackTrace();
			if (null != getAdContent()) {
				getAdContent().clean();
			}
			super.resetAdContainer();
			return false;
		}
		return true;
	}

	@Override
	public void shouldCheckVisibility() {
		// Only web-view hosts act on this request: they snap the layout and re-check playback.
		if (mAdContainerType == AdContainerType.AdContainerWebView) {
			forceLayoutMode();
			checkVisibility();
		}
	}

}
