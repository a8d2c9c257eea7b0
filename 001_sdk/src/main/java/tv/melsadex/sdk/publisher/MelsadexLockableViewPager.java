package tv.melsadex.sdk.publisher;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This class handle position of the ad inside a {@link android.support.v4.view.ViewPager}
 */
public class MelsadexLockableViewPager extends ViewPager {

    private boolean locked = false;
    /**
     * -1 means no ad. Any other value is the pager index of the ad page.
     */
    private int adPosition = -1;

    public MelsadexLockableViewPager(Context context) {
        super(context);
    }

    public MelsadexLockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lock or unlock user interaction with {@link android.support.v4.view.ViewPager}
     * @param lock
     */
    public void setLock(boolean lock) {
        this.locked = lock;
    }

    /**
     * @return {@link android.support.v4.view.ViewPager} lock status
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * @return is the ad turned on
     */
    public boolean isAdOn() {
        return adPosition != -1;
    }

    /**
     * Set an Ad on this {@link android.support.v4.view.ViewPager}
     * @param position
     */
    public void setAdOn(int position) {
        this.adPosition = position;
    }

    /**
     * Set an Ad off
     */
    public void setAdOff() {
        this.adPosition = -1;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(translatePosition(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(translatePosition(item), smoothScroll);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked, touches are returned as not handled and never reach the pager, so the user
        // cannot swipe away.
        return !locked && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !locked && super.onInterceptTouchEvent(ev);
    }

    /**
     * Maps a caller's content index to a pager index. While locked, every request goes to the ad
     * page. If an ad sits at 2, a request for 2 becomes 3 and a request for 1 stays 1.
     */
    private int translatePosition(int item) {
        if (locked) {
            item = adPosition;
        } else if (adPosition != -1 && item >= adPosition) {
            item++;
        }
        return item;
    }

    /**
     * @return displayed position without considering the ad
     */
    public int getDisplayedPosition() {
        // This is the inverse of translatePosition. With an ad at 2, pager index 3 is reported as
        // content index 2.
        int position = getCurrentItem();
        if (position >= adPosition && adPosition != -1) {
            position--;
        }
        return position;
    }
}
