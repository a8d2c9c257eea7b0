/*
 * Wraps a ViewPager page-change listener and rebroadcasts each event to a set of registered
 * listeners. When a target page is set, it holds back or shifts scroll callbacks around that page.
 * onPageSelected and onPageScrollStateChanged track the selected page, the last settled page and
 * the scroll state. onPageScrolled feeds these to computeTargets, which works out the page being
 * scrolled toward and the position to report, then drops or shifts the event. Selection and state
 * events are always forwarded unchanged.
 */
package tv.melsadex.sdk.adContainer.layout;

import android.support.v4.view.ViewPager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.melsadex.logger.ConsoleLog;

public class MelsadexOnPageChangeListener implements ViewPager.OnPageChangeListener
{
    private Set<ViewPager.OnPageChangeListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * While false, onPageScrolled forwards positions unchanged and computeTargets never runs.
     */
    private boolean hasTarget = false;
    private int targetPosition = 0;
    private int expectedPage;
    /**
     * Last state passed to onPageScrollStateChanged; it starts as 0, which is SCROLL_STATE_IDLE.
     */
    private int scrollState;
    /**
     * Page the pager last came to rest on. It is copied from selectedPage when scrolling goes
     * idle, when a drag interrupts a settle, or on a selection made while idle.
     */
    private int settledPage;
    private int selectedPage;
    private int adjustedPage;
    private int lastTarget;

    public void addListener(ViewPager.OnPageChangeListener listener)
    {
        // The set exists from construction, so events before any add reach no listener.
        // CopyOnWriteArraySet lets listeners be added or removed during dispatch, and adding the
        // same listener twice keeps one entry.
        if (listeners == null)
            listeners = new CopyOnWriteArraySet<>();

        listeners.add(listener);
    }

    public void removeListener(ViewPager.OnPageChangeListener listener)
    {
        if (listeners != null)
            listeners.remove(listener);
    }

    public void setTarget(int target)
    {
        hasTarget = true;
        targetPosition = target;
    }

    public void clearTarget()
    {
        hasTarget = false;
        targetPosition = -1;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                settledPage = selectedPage;
                ConsoleLog.d("MelsadexOnPageChangeListe", "***** state idle");
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                // A drag that starts while still settling makes the current selection count as the
                // settled page.
                if (scrollState != ViewPager.SCROLL_STATE_IDLE)
                    settledPage = selectedPage;
                ConsoleLog.d("MelsadexOnPageChangeListe", "***** state dragging");
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                ConsoleLog.d("MelsadexOnPageChangeListe", "***** state settling");
                break;
        }

        scrollState = state;
        for (ViewPager.OnPageChangeListener listener : listeners)
            listener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        int adjustedPosition = position;
        if (hasTarget) {
            computeTargets(position);
            // Scrolls heading to the target page itself are not forwarded at all.
            if (expectedPage == targetPosition)
                return;

            // don't bother with repetitive inconsistent state
            if (lastTarget == adjustedPage)
                return;

            // pages after the target are reported one position earlier
            if (adjustedPage >= targetPosition) {
                adjustedPosition = position - 1;
                if (adjustedPosition < 0)
                    adjustedPosition = 0;
            }
        }

        for (ViewPager.OnPageChangeListener listener : listeners)
            listener.onPageScrolled(adjustedPosition, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position)
    {
        expectedPage = position;
        selectedPage = position;

        if (scrollState == ViewPager.SCROLL_STATE_IDLE)
            settledPage = position;

        for (ViewPager.OnPageChangeListener listener : listeners)
            listener.onPageSelected(position);
    }

    private void computeTargets(int position)
    {
        // ViewPager reports the left page of the pair in view. During a forward scroll from page
        // n, position equals n; during a backward scroll it is n - 1.
        boolean movingForward = (position == selectedPage);

        // Once settling, expectedPage keeps the value onPageSelected gave it.
        if (scrollState != ViewPager.SCROLL_STATE_SETTLING) {
            if (movingForward)
                expectedPage = settledPage + 1;
            else
                expectedPage = settledPage - 1;
        }

        // Here lastTarget becomes settledPage - 1, except that it stays at targetPosition when
        // settled on the target and already equal to it.
        if (settledPage >= targetPosition) {
            if (lastTarget != targetPosition)
                lastTarget = settledPage - 1;
            else if (settledPage > targetPosition)
                lastTarget = settledPage - 1;
        } else {
            lastTarget = settledPage;
        }

        // adjust target of centered page
        if (expectedPage == targetPosition) {
            if (settledPage == targetPosition - 1)
                adjustedPage = settledPage;
            else if (settledPage == targetPosition + 1)
                adjustedPage = settledPage - 1;
        } else if (expectedPage > targetPosition) {
            // Example: with target 3, settled on 4 and dragging forward at position 4,
            // expectedPage is 5, lastTarget 3 and adjustedPage 4, so onPageScrolled forwards
            // position 3.
            adjustedPage = expectedPage - 1;
        } else {
            adjustedPage = expectedPage;
        }
    }
}
