package tv.melsadex.sdk.publisher;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that can be pinned to an ad page. Requested indexes at or after that page are
 * shifted by one to skip over it.
 */
public class MelsadexLockableViewPager extends ViewPager {

    private boolean mIsLocked = false;
    /**
     * -1 means no ad page. Any other value is the pager index of the ad.
     */
    private int mAdPosition = -1;

    public MelsadexLockableViewPager(Context context) {
        super(context);
    }

    public MelsadexLockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call to lock the view pager on the ad card
     */
    public void setLock(boolean lock) {
        mIsLocked = lock;
    }

    /**
     * Getter to know if the view pager is locked
     */
    public boolean isLocked() {
        return mIsLocked;
    }

    public boolean isAdOn() {
        if (mAdPosition == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * To modify the current displayed position when an ad is displayed
     *
     * @param position position of the ad card of the viewpager
     */
    public void setAdOn(int position) {
        mAdPosition = position;
    }

    /**
     * Release the ad position set to manage the current Item and items after the ad
     */
    public void setAdOff() {
        mAdPosition = -1;
    }

    /**
     * Set current item function overriding the viewpager one
     * Update the requested current item to displayed one
     * @param item item requested
     */
    @Override
    public void setCurrentItem(int item) {
        // Callers pass content positions. With the ad at 3, setCurrentItem(2) shows page 2 and
        // setCurrentItem(3) shows page 4.
        super.setCurrentItem(getMelsadexDisplayedItems(item));
    }

    @Override
    public void setCurrentItem(int pos, boolean smoothScroll) {
        super.setCurrentItem(getMelsadexDisplayedItems(pos), smoothScroll);
    }

    /**
     * Overriding the onTouchEvent function
     * If the view pager is locked, it cancels any touch event
     * @param ev event input
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked, touches are neither handled nor intercepted, so swiping cannot leave the
        // ad page.
        return !mIsLocked && super.onTouchEvent(ev);
    }

    /**
     * Overriding the onInterceptTouchEvent function
     * If the view pager is locked, it cancels any touch event
     * @param ev event input
     * @return boolean
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mIsLocked && super.onInterceptTouchEvent(ev);
    }

    /**
     * Internal function
     * Applying the ad position to compute the item to display
     * @param initialItem requested item
     * @return new item taking into account the ad position
     */
    private int getMelsadexDisplayedItems(int initialItem) {
        // While locked, every request goes to the ad page whatever was asked for. If locked with
        // no ad set, this returns -1.
        if (mIsLocked) {
            // displaying the ad when the pager is locked
            return mAdPosition;
        } else if (mAdPosition != -1 && initialItem >= mAdPosition) {
            // allowing displayed and current item to be different
            // displaying the up + 1 position in the viewpager if the requested current item
            // is at or above the ad position
            return(initialItem + 1);
        } else {
            return initialItem;
        }
    }

    /**
     * This is the inverse of the shift. With the ad at 3, current item 4 gives 3. While on the ad
     * page itself (item 3) it gives 2.
     */
    public int getDisplayedPosition() {
        int currentItem = getCurrentItem();
        if (currentItem < mAdPosition || mAdPosition == -1) {
            return currentItem;
        } else {
            // to reference the current displayed position (taking into account the ad presence in the viewPager)
            return currentItem - 1;
        }
    }
}
