/*
 * Inserts an ad page into a host MelsadexLockableViewPager at the configured position by swapping
 * the pager's adapter for an InSwipePagerAdapter that wraps the original, and puts the original
 * back on reset. Playback follows the current page: page selection, setFrameLayout and the app
 * becoming visible call checkVisibility, which resumes the content on the ad page and pauses it
 * elsewhere. A non-skippable ad locks swiping once shown, until it becomes skippable or closes.
 * Closing scrolls to a neighbour page with mIsClosing set, onPageScrollStateChanged then sends
 * adContainerDidClose, and resetAdContainer, guarded by mIsCleaned, undoes the insertion.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContainer.adapter.InSwipePagerAdapter;
import tv.melsadex.sdk.adContainer.layout.MelsadexOnPageChangeListener;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexWebViewClientListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLockableViewPager;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.util.ApplicationVisibility;

public class InSwipeAdContainer extends AdContainer
        implements ViewPager.OnPageChangeListener, InSwipePagerAdapter.InSwipePagerAdapterListener {
    private static final String LOG_TAG = "InSwipeAdContainer";

    /**
     * Index of the ad page in the wrapped pager, taken from the configuration. Every wrapped index
     * at or after it belongs to the page one lower in the original adapter.
     */
    private int mAdPosition;
    /**
     * Set by closeAdContainer and cleared once the close scroll goes idle or the reset finishes.
     */
    private boolean mIsClosing;
    // True while the ad page is out of the pager, from the start until setAdContent puts it in.
    private boolean mIsCleaned = true;
    private boolean mIsSkippable;

    /**
     * The host's adapter, captured once in the constructor and restored by resetAdContainer.
     */
    private PagerAdapter mOriginalPagerAdapter;
    private InSwipePagerAdapter mPagerAdapter;
    private MelsadexLockableViewPager mViewPager;
    /**
     * Installed as the pager's listener in setAdContent. The host's listener is added to it at
     * construction, and this container is added while an ad is in.
     */
    private MelsadexOnPageChangeListener mMelsadexOnPageChangeListener;
    /**
     * Pager index to show after closing or resetting, first in wrapped indices and then shifted to
     * original ones.
     */
    private int mGoToPosition;

    private ApplicationVisibility mApplicationVisibility;

    public InSwipeAdContainer(Context context, FragmentManager fragmentManager, ViewGroup containerView, MelsadexConfiguration melsadexConfiguration, ViewPager.OnPageChangeListener outOnPageChangedListener) {
        super(context);
        mAdPosition = melsadexConfiguration.adPosition;

        // Any other view group is rejected with a ClassCastException.
        if (containerView instanceof MelsadexLockableViewPager) {
            mViewPager = (MelsadexLockableViewPager) containerView;
            mOriginalPagerAdapter = mViewPager.getAdapter();

            mMelsadexOnPageChangeListener = new MelsadexOnPageChangeListener();
            if (null != outOnPageChangedListener) mMelsadexOnPageChangeListener.addOnPageChangeListener(outOnPageChangedListener);
            mPagerAdapter = new InSwipePagerAdapter(fragmentManager, mOriginalPagerAdapter, mAdPosition, this);
        } else {
            throw new ClassCastException("The given viewGroup is not supported by Melsadex SDK for InSwipe. You should pass an instance of " + MelsadexLockableViewPager.class.getSimpleName());
        }
    }

    @Override
    public void setAdContent(@NonNull AdContent adContent) {
        MelsadexLog.v(LOG_TAG, "setAdContent");
        super.setAdContent(adContent);

        mIsClosing = false;
        mIsCleaned = false;

        mPagerAdapter.setAdReady(true);
        mPagerAdapter.setAdContentId(mAdContentId);
        mMelsadexOnPageChangeListener.activeAd(mAdPosition);
        mMelsadexOnPageChangeListener.addOnPageChangeListener(this);

        // Inserting the ad page shifts every later page up by one, so the shown page is kept: with
        // mAdPosition 2, current item 3 becomes 4 and item 2 becomes 3, while item 1 stays 1.
        int currentItem = mViewPager.getCurrentItem();
        if (currentItem >= mAdPosition) currentItem++;

        // If a pager call throws IllegalStateException, the remaining pager steps are skipped, but
        // the visibility watcher below is still created.
        try {
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setOnPageChangeListener(mMelsadexOnPageChangeListener);
            mPagerAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(currentItem, false);
            mViewPager.setAdOn(mAdPosition);

            checkVisibility();
        } catch (IllegalStateException exception) {
            // Nothing here
        }

        // Coming back to the foreground resumes the content only if the ad page is current.
        mApplicationVisibility = new ApplicationVisibility(mContext, new ApplicationVisibility.VisibilityListener() {
            @Override
            public void onVisible() {
                checkVisibility();
            }
            @Override
            public void onHidden() {
                if (getAdContent().isPlaying()) {
                    getAdContent().requestPause();
                }
            }
        });
    }

    @Override
    public void setFrameLayout() {
        MelsadexLog.v(LOG_TAG, "setFrameLayout");
        checkVisibility();
    }

    @Override
    public void showAdContainer() {
        MelsadexLog.v(LOG_TAG, "showAdContainer");

        if (!mIsSkippable) {
            lockSwipe();
        }
    }

    @Override
    public void closeAdContainer() {
        // The end of the video (or a failure) closes a non-skippable ad too: swiping is unlocked.
        unblockSwipe();

        MelsadexLog.v(LOG_TAG, "closeAdContainer");
        getAdContent().adContainerWillClose();

        // Goes to the page after the current one, or to the one before when it is the last: with 5
        // pages, item 2 leads to 3 and item 4 leads to 3.
        mGoToPosition = mViewPager.getCurrentItem();
        if (mPagerAdapter.getCount() > mGoToPosition + 1) {
            mGoToPosition = mGoToPosition + 1;
        } else {
            mGoToPosition = mGoToPosition - 1;
        }

        // Smooth-scrolls away from the ad. onPageScrollStateChanged sends adContainerDidClose once
        // the scroll goes idle. mGoToPosition is a pager index, so the pager must not shift it.
        mViewPager.setAdOff();
        mViewPager.setCurrentItem(mGoToPosition);
        // Also tells resetAdContainer to go to mGoToPosition and not to send
        // adContainerWillClose again.
        mIsClosing = true;
    }

    @Override
    public void onLayoutChange() {
        MelsadexLog.v(LOG_TAG, "onLayoutChange");
    }

    @Override
    public void onPlayerReady() {
        MelsadexLog.v(LOG_TAG, "onPlayerReady");
    }

    @Override
    public void resetAdContainer() {
        MelsadexLog.v(LOG_TAG, "resetAdContainer");
        // Makes reset run once per setAdContent. It is also a no-op before any content was set,
        // since mIsCleaned starts true.
        if (mIsCleaned) return;
        mIsCleaned = true;

        if (!mIsClosing && getAdContent() != null) getAdContent().adContainerWillClose();
        mMelsadexOnPageChangeListener.removeOnPageChangeListener(this);
        mViewPager.setAdOff();
        unblockSwipe();
        mIsSkippable = false;
        mMelsadexOnPageChangeListener.disableAd();

        // The original adapter comes back. A clean() stays on the page shown.
        if (!mIsClosing) mGoToPosition = mViewPager.getCurrentItem();
        mViewPager.setAdapter(mOriginalPagerAdapter);
        // Turns the wrapped index back into an original one: with mAdPosition 2, item 3 becomes 2
        // and item 1 stays 1. A reset while on the ad page itself lands on the page before it.
        if (mGoToPosition >= mAdPosition) mGoToPosition = mGoToPosition - 1;
        mViewPager.setCurrentItem(mGoToPosition, false);

        // The wrapper is marked not ready only after the pager has been given the original adapter
        // back.
        mPagerAdapter.setAdReady(false);
        mPagerAdapter.notifyDataSetChanged();

        mMelsadexOnPageChangeListener.removeOnPageChangeListener(this);

        // The content is removed only after the close callbacks above have used it.
        if (getAdContent() != null) removeAdContent();

        mIsClosing = false;
        if (null != mApplicationVisibility) mApplicationVisibility.clear();
    }

    @Override
    public void cleanAdContainer() {
        MelsadexLog.v(LOG_TAG, "cleanAdContainer");
        resetAdContainer();
    }

    @Override
    public void setSkippable(boolean isSkippable) {
        mIsSkippable = isSkippable;
        // Turning skippable off does not lock swiping again; only showAdContainer locks.
        if (mIsSkippable) unblockSwipe();
    }

    @Override
    public void goFullScreen() {
        // The inline ad is paused before the fullscreen copy starts. The native type sends both
        // the data and the id.
        getAdContent().requestPause();

        Intent fullScreenIntent = new Intent(mContext, FullscreenActivity.class);
        fullScreenIntent.putExtra(FullscreenActivity.FULLSCREEN_TYPE, FullscreenActivity.NATIVE_FULLSCREEN_TYPE);
        fullScreenIntent.putExtra(FullscreenActivity.ADCONTENTDATA, getAdContent().getAdContentData());
        fullScreenIntent.putExtra(FullscreenActivity.ADCONTENT_ID, mAdContentId);
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(fullScreenIntent);
    }

    @Override
    public void externalViewRestore(ViewGroup rootView) {
        //Nothing to do
    }

    @Override
    @Nullable
    public MelsadexObservableWebView.OnScrollChangedCallback getWebViewScrollListener() {
        return null;
    }

    @Override
    @Nullable
    public MelsadexWebViewClientListener getWebViewClientListener() {
        return null;
    }

    @Override
    @Nullable
    public MelsadexJavascriptInterface getMelsadexJavascriptInterface() {
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Nothing to do
    }

    @Override
    public void onPageSelected(int position) {
        MelsadexLog.d(LOG_TAG, "onPageSelected");

        // After a reset the pager shows the original adapter, where mAdPosition is a content page,
        // so the check is skipped.
        if (!mIsCleaned) checkVisibility();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the idle state that ends a close scroll counts, and clearing mIsClosing makes
        // adContainerDidClose fire once per close.
        if (mIsClosing && state == ViewPager.SCROLL_STATE_IDLE && getAdContent() != null) {
            getAdContent().adContainerDidClose();
            mIsClosing = false;
        }
    }

    @Override
    public boolean isVisible() {
        // Compares wrapped-pager indices, so the result only has meaning while the ad page is in
        // the pager.
        if (mViewPager.getCurrentItem() == mAdPosition) { return true; }
        return false;
    }

    @Override
    public void onSavedState() {
        MelsadexLog.d(LOG_TAG, "onSavedState");
    }

    /**
     * Expects content to be set, and calls into the content only when its playing state has to
     * change.
     */
    private void checkVisibility() {
        MelsadexLog.d(LOG_TAG, "checkVisiiblity: mAdPosition:" + Integer.toString(mAdPosition) + " CurrentItem:" + Integer.toString(mViewPager.getCurrentItem()));
        if (isVisible()) {
            if (!getAdContent().isPlaying()) getAdContent().requestResume();
        } else {
            if (getAdContent().isPlaying()) getAdContent().requestPause();
        }
    }

    private void lockSwipe() {
        // A skippable ad never locks the pager.
        if (mIsSkippable) return;
        MelsadexLog.d(LOG_TAG, "lockSwipe");
        mViewPager.setLock(true);
    }

    private void unblockSwipe() {
        MelsadexLog.d(LOG_TAG, "unblockSwipe");

        if (mViewPager.isLocked()) {
            mViewPager.setLock(false);
        }
    }
}
