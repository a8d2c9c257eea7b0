package tv.melsadex.sdk.adContainer.layout;

import android.support.v4.view.ViewPager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.melsadex.sdk.publisher.MelsadexLog;

/*
This class replace an android ViewPager.OnPageChangeListener in case of an ad has been integrated in the pager
The goal is to hide ad page from user perspective:
For instance if you are on page 1 and go directly to page 3 thanks to scroller, ad's page will be charged
but you can't see it.
 */
public class MelsadexOnPageChangeListener implements ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = "MelsadexOnPageChangeListe";
    /**
     * Created lazily. The copy-on-write set lets listeners add or remove themselves during
     * dispatch, and ignores duplicates.
     */
    private Set<ViewPager.OnPageChangeListener> mOnPageChangeListenerSet;

    //fields to decide if we are on ad's page or not
    private boolean mAdDisplayed = false;
    /**
     * Starts at 0 even while no ad is active; disableAd sets -1.
     */
    private int mAdPosition = 0;

    //logic variables
    private int mState;
    private int mSelectedPosition;// last page (position) selected
    private int mRealOrigin;// start page of transition - this origin is real to logic : ad page include
    private int mRealDestination;// destination page of transition - this destination is real to logic : ad page include
    private int mDisplayOrigin;// start page of transition - this origin is real to display
    private int mDisplayDestination;// destination page of transition - this destination is real to display

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        if (null == mOnPageChangeListenerSet) {
            mOnPageChangeListenerSet = new CopyOnWriteArraySet<>();
        }
        mOnPageChangeListenerSet.add(onPageChangeListener);
    }


    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        if (null != mOnPageChangeListenerSet) {
            mOnPageChangeListenerSet.remove(onPageChangeListener);
        }
    }


    public void activeAd(int position) {
        mAdDisplayed = true;
        mAdPosition = position;
    }


    public void disableAd() {
        mAdDisplayed = false;
        mAdPosition = -1;
    }


    /**
     * Idle resets the origin to the last selected page. Dragging resets it only when it interrupts
     * a settle, since the origin is already correct when starting from idle.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                mRealOrigin = mSelectedPosition;
                MelsadexLog.d(LOG_TAG, "***** state idle");
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                if (mState != ViewPager.SCROLL_STATE_IDLE) {
                    mRealOrigin = mSelectedPosition;
                }
                MelsadexLog.d(LOG_TAG, "***** state dragging");
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                MelsadexLog.d(LOG_TAG, "***** state settling");
                break;
        }

        // Stored after the switch, so the dragging check above sees the previous state.
        mState = state;

        if (null != mOnPageChangeListenerSet) {
            for (ViewPager.OnPageChangeListener listener: mOnPageChangeListenerSet) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }


    /**
     * With an ad active, scrolls whose real destination is the ad page are not forwarded.
     * Positions at or past the ad are shifted back one, so listeners see indexes as if the ad page
     * were absent. Example: with the ad at 2, a scroll from 3 toward 4 is forwarded as position 2.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        if (mAdDisplayed) {

            updateOriginAndDestination(position);

            if (mRealDestination == mAdPosition) {// don't do anything it's ad's page
                return;
            }

            if (mDisplayOrigin == mDisplayDestination) {// don't do anything it's going to first or last page
                return;
            }

            if (mDisplayDestination >= mAdPosition) { // move 1 position back
                position--;
                if (position < 0) {
                    position = 0;
                }
            }

        }

        if (null != mOnPageChangeListenerSet) {
            for (ViewPager.OnPageChangeListener listener: mOnPageChangeListenerSet) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }
    }


    /**
     * Forwarded unchanged, so listeners get the real index, ad page included.
     */
    @Override
    public void onPageSelected(int position) {

        mRealDestination = position;

        //update logic flags
        mSelectedPosition = position;
        if (mState == ViewPager.SCROLL_STATE_IDLE) {
            mRealOrigin = position;
        }

        if (null != mOnPageChangeListenerSet) {
            for (ViewPager.OnPageChangeListener listener: mOnPageChangeListenerSet) {
                listener.onPageSelected(position);
            }
        }
    }


    private void updateOriginAndDestination(int position) {

        // ViewPager reports the left page of a scroll, so a position equal to the selected page
        // means moving right.
        boolean isGointToRightPage = (position == mSelectedPosition);

        if (mState != ViewPager.SCROLL_STATE_SETTLING) { // if in SETTINGL state, we don't change anything to avoid glitch
            if (isGointToRightPage) {
                mRealDestination = mRealOrigin + 1;
            } else {
                mRealDestination = mRealOrigin - 1;
            }
        }

        //update mDisplayOrigin
        if (mRealOrigin >= mAdPosition) {
            if (mDisplayOrigin != mAdPosition) {
                mDisplayOrigin = mRealOrigin - 1;
            } else if (mRealOrigin > mAdPosition) {
                mDisplayOrigin = mRealOrigin - 1;
            }
        } else {
            mDisplayOrigin = mRealOrigin;
        }

        //update mDisplayDestination
        if (mRealDestination == mAdPosition) {
            //and for mRealDestination == mAdPosition we need to check if that because we go back or forward

            if (mRealOrigin == (mAdPosition - 1)) { // go forward -> displayed page is origin
                mDisplayDestination = mRealOrigin;
            } else if (mRealOrigin == (mAdPosition + 1)) { // go back -> displayed page is previous page
                mDisplayDestination = mRealOrigin - 1;
            }
        } else if (mRealDestination > mAdPosition) {
            mDisplayDestination = mRealDestination - 1;
        } else {
            mDisplayDestination = mRealDestination;
        }
    }

}
