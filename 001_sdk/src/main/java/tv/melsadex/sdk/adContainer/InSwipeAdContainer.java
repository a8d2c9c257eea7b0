/*
 * Inserts an ad page into a publisher's lockable ViewPager by swapping its adapter for a wrapper
 * built from the original adapter and adPosition, then restores the original adapter on reset.
 * setAdContent installs the wrapper and moves the current page up by one when it is at or after
 * the ad slot. It also marks the ad page on the pager and starts playback if that page is current.
 * Page selections and screen-on events call checkVisibility, which plays the ad only while its
 * page is current. expand locks swiping on the ad; collapse maps the position back, unlocks the
 * pager and scrolls away, and reset then runs from onPageScrollStateChanged once scrolling goes
 * idle. The resetting, adClosed and cleaning flags keep reset from running twice and decide which
 * steps it still has to do.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContainer.adapter.InSwipePagerAdapter;
import tv.melsadex.sdk.adContainer.layout.MelsadexOnPageChangeListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLockableViewPager;
import tv.melsadex.sdk.util.ApplicationVisibility;

public class InSwipeAdContainer extends FullAdContainer implements ViewPager.OnPageChangeListener, InSwipePagerAdapter.InSwipePagerAdapterListener {

    /**
     * The publisher's adapter, captured at construction and put back by reset.
     */
    private PagerAdapter originalAdapter;
    private InSwipePagerAdapter swipeAdapter;
    private MelsadexLockableViewPager pager;
    private MelsadexOnPageChangeListener pageChangeListener;
    private ApplicationVisibility visibilityReceiver;

    /**
     * The index of the ad page inside the wrapper adapter, taken from the configuration.
     */
    private int adPosition;
    /**
     * The page to return to, computed either by collapse or by reset.
     */
    private int currentPosition;

    //video state
    private boolean adShown;
    /**
     * True from collapse until reset ends; while true, page selections skip checkVisibility and
     * the next idle scroll state runs reset.
     */
    private boolean adClosed;
    //flags
    private boolean resetting;
    /**
     * Set by cleanContainer so that reset also reports the content as skipped.
     */
    private boolean cleaning;


    public InSwipeAdContainer(Context context, AdContainerCallbacks containerCallbacks, FragmentManager fm, ViewGroup viewGroup, MelsadexConfiguration configuration, ViewPager.OnPageChangeListener listener) {
        super(context, containerCallbacks, configuration);
        adPosition = configuration.adPosition;
        // Only MelsadexLockableViewPager works, since swiping is locked and the ad page marked on the
        // pager; any other ViewGroup makes the constructor throw ClassCastException.
        if (viewGroup instanceof MelsadexLockableViewPager) {
            pager = (MelsadexLockableViewPager) viewGroup;
            originalAdapter = pager.getAdapter();

            // The publisher's listener is registered here because setOnPageChangeListener in
            // setAdContent replaces the pager's only listener.
            pageChangeListener = new MelsadexOnPageChangeListener();

            if (listener != null) {
                pageChangeListener.addListener(listener);
            }

            swipeAdapter = new InSwipePagerAdapter(fm, originalAdapter, adPosition, this);

        } else {
            throw new ClassCastException("The given viewGroup is not supported by Melsadex SDK for InSwipe." +
                    " You should pass an instance of " + MelsadexLockableViewPager.class.getSimpleName());
        }
    }

    @Override
    public void addViewListener() {
        ConsoleLog.w("InSwipeAdContainer", "Funnel SDK for InSwipe not implemented yet");
    }

    @Override
    public void setAdContent(@NonNull final AdContent adContent) {
        ConsoleLog.v("InSwipeAdContainer", "setAdContent");
        super.setAdContent(adContent);

        // Clears the flags left over from the previous ad.
        adClosed = false;
        resetting = false;

        swipeAdapter.setAdInserted(true);
        swipeAdapter.setAdContentId(adContentId.intValue());
        pageChangeListener.setTarget(adPosition);
        // Registered for each new ad and removed again in reset.
        pageChangeListener.addListener(this);

        // With adPosition 2, page 2 becomes 3, so the same publisher page stays on screen after
        // the ad page is inserted before it; page 1 stays 1.
        int currentPos = pager.getCurrentItem();
        if (currentPos >= adPosition) {
            currentPos++;
        }

        // If the pager throws IllegalStateException, the remaining steps in this block are
        // skipped, but the screen watcher below is still created.
        try {
            pager.setAdapter(swipeAdapter);
            pager.setOnPageChangeListener(pageChangeListener);
            swipeAdapter.notifyDataSetChanged();
            pager.setCurrentItem(currentPos, false);
            pager.setAdOn(adPosition);
            checkVisibility();
        } catch (IllegalStateException exception) {
            //ignored
        }

        visibilityReceiver = new ApplicationVisibility(context, new ApplicationVisibility.VisibilityListener() {
            @Override
            public void onUserPresent() {
                checkVisibility();
            }

            @Override
            public void onScreenOff() {
                if (getAdContent() != null && getAdContent().isPlaying()) {
                    getAdContent().skipPlayback();
                }
            }
        });
    }

    @Override
    public void restoreView(ViewGroup parentViewGroup) {
        //noop
    }

    @Override
    public void attachAdContentView() {

        ConsoleLog.v("InSwipeAdContainer", "setView");
        checkVisibility();
    }

    @Override
    public void expand() {
        ConsoleLog.v("InSwipeAdContainer", "showAdContainer");
        // Swiping is locked only on the first expand.
        if (!adShown) {
            lockSwipe();
            adShown = true;
        }
    }

    @Override
    public void collapse() {
        if (!adShown) {
            return;
        }
        ConsoleLog.v("InSwipeAdContainer", "closeAdContainer");
        getAdContent().onWillCollapse();
        currentPosition = pager.getCurrentItem();
        // Maps the current page back to the original adapter: clamp to the last page, then drop
        // the ad page. With adPosition 3, page 4 becomes 3. The real reset waits for the scroll to
        // settle. The pager is unlocked first, since a locked pager keeps every request on the ad.
        if (swipeAdapter.getCount() <= currentPosition) {
            currentPosition--;
        }
        if (currentPosition > adPosition) {
            currentPosition--;
        }
        unlockSwipe();
        pager.setCurrentItem(currentPosition);
        // The reset is left to onPageScrollStateChanged, which runs it once the scroll back has
        // settled.
        adClosed = true;
    }

    @Override
    public void openFullscreen() {
        // Playback stops before fullscreen opens, and the launch uses fullscreen type 3.
        getAdContent().skipPlayback();

        Intent melsadexIntent = new Intent(context, FullscreenActivity.class);
        melsadexIntent.putExtra(FullscreenActivity.fullscreenTypeExtra, 3);
        melsadexIntent.putExtra("adcontent_id", adContentId);
        melsadexIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(melsadexIntent);
    }

    @Override
    public void notifyPublisherLoad() {
        //noop
    }

    @Override
    public void reset() {
        ConsoleLog.v("InSwipeAdContainer", "resetAdContainer");
        //avoid duplicate call while resetting
        if (resetting) {
            return;
        }
        // resetting stays true until the next setAdContent, so later reset or cleanContainer calls
        // do nothing until new content arrives.
        resetting = true;
        // After collapse, currentPosition is already mapped and onWillCollapse already sent.
        if (!adClosed) {
            // Without a collapse, the current page is read and the collapse notice is sent here.
            currentPosition = pager.getCurrentItem();
            if (getAdContent() != null) {
                getAdContent().onWillCollapse();
            }
        }

        // Stops page events from reaching this container while the adapter is swapped back.
        pageChangeListener.removeListener(this);

        pager.setAdOff();
        unlockSwipe();
        adShown = false;

        pageChangeListener.clearTarget();
        try {
            pager.setAdapter(originalAdapter);
            // Only the uncollapsed path maps the position here. With adPosition 3, page 5 becomes
            // 4, while page 3 stays 3 and shows the publisher page that followed the ad.
            if (!adClosed && currentPosition > adPosition) {
                currentPosition--;
            }
            ConsoleLog.d("InSwipeAdContainer", "GoToPostion : " + currentPosition);
            pager.setCurrentItem(currentPosition, false);
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }

        // The wrapper is told the ad is gone so it reports pages without it.
        swipeAdapter.setAdInserted(false);
        swipeAdapter.notifyDataSetChanged();

        adClosed = false;
        if (visibilityReceiver != null) {
            visibilityReceiver.stop();
        }

        if (getAdContent() != null) {
            pageChangeListener.removeListener(this);
            getAdContent().onDidCollapse();
            // The content is reported as skipped only on the cleanContainer path.
            if (cleaning) {
                cleaning = false;
                getAdContent().onSkipped();
            }
        }
        if (getAdContent() != null) {
            removeAdContent();
        }
    }

    @Override
    public void cleanContainer() {
        //avoid duplicate call while resetting
        if (resetting) {
            return;
        }
        ConsoleLog.v("InSwipeAdContainer", "cleanAdContainer");
        // Marks this reset as a clean so that reset also reports the content as skipped.
        cleaning = true;
        reset();
    }

    @Override
    public void onSurfaceChanged(boolean isSurfaceAvailable) {
        ConsoleLog.v("InSwipeAdContainer", "onPlayerChange");
        //noop
    }

    @Override
    public boolean isVisible() {
        // The ad counts as visible only while its page is the current item.
        return pager.getCurrentItem() == adPosition;
    }

    @Override
    public void onBeforeSaveState() {
        ConsoleLog.d("InSwipeAdContainer", "onSavedState");
    }

    @Override
    public void onPlayerStarted() {
        //noop
    }

    @Override
    public void onPlayerStopped() {
        //noop
    }

    //ViewPager.OnPageChangeListener implementation
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        ConsoleLog.d("InSwipeAdContainer", "onPageSelected");
        // Ignored while resetting or after collapse, when the pager is being moved away from the
        // ad.
        if (!resetting && !adClosed) {
            checkVisibility();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Finishes a collapse once the pager stops scrolling, and only while content is set.
        if (adClosed && state == ViewPager.SCROLL_STATE_IDLE && getAdContent() != null) {
            reset();
        }
    }

    //private methods
    private void checkVisibility() {
        ConsoleLog.d("InSwipeAdContainer", "checkVisiiblity: mAdPosition:" +
                Integer.toString(adPosition) + " CurrentItem:" + Integer.toString(pager.getCurrentItem()));

        // Starts playback when the ad page becomes current and it is not playing, and skips
        // playback when another page is current and it is playing; otherwise it does nothing.
        if (isVisible() && !getAdContent().isPlaying()) {
            getAdContent().startPlayback();
        } else if (!isVisible() && getAdContent().isPlaying()) {
            getAdContent().skipPlayback();
        }
    }

    private void lockSwipe() {
        // Does nothing once the ad is shown; expand calls this before setting adShown.
        if (adShown) {
            return;
        }
        ConsoleLog.d("InSwipeAdContainer", "lockSwipe");
        pager.setLock(true);
    }

    private void unlockSwipe() {
        // Unlocks only a locked pager, so collapse and reset can both call this.
        if (pager.isLocked()) {
            ConsoleLog.d("InSwipeAdContainer", "unblockSwipe");
            pager.setLock(false);
        }
    }
}
