package tv.melsadex.sdk.publisher;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.adContent.ui.view.AnimatedAdContentVideoView;

public class MelsadexVideoView extends AnimatedAdContentVideoView
{

    public final static String LOG_TAG = "MelsadexVideoView";
    /**
     * Collapsing sets this 1 px height, not 0, while the view is also made INVISIBLE.
     */
    public final static int COLLAPSED_HEIGHT = 1;

    /**
     * Set only by init(), so it is null until init() has run.
     */
    protected Display display;
    private boolean restorable;

    public MelsadexVideoView(Context context)
    {
        super(context);
    }

    public MelsadexVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MelsadexVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    private void initDisplay()
    {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        display = wm.getDefaultDisplay();
    }

    @Override
    public void init()
    {
        initDisplay();
    }

    @Override
    public FrameLayout getVideoContainer()
    {
        return super.getVideoContainer();
    }

    /**
     * Retrieve ratio
     *
     * @return video ratio (float)
     */
    @Override
    public Float getRatio()
    {
        return super.getRatio();
    }

    /**
     * Update size if needed
     *
     * @param videoFrame
     */
    @Override
    public void updateSize(@Nullable View videoFrame)
    {
        ConsoleLog.d(LOG_TAG, "updateSize");
        super.updateSize(videoFrame);
    }

    @Override
    public void setHeight(int containerHeight, int videoContainerHeight){
        super.setHeight(containerHeight, videoContainerHeight);
    }

    /**
     * Get the optimal height of the container
     * @return height in px
     */
    public int getContainerOptimalHeight() {
        return containerOptimalHeight;
    }

    /**
     * Set the optimal height of the container
     * @param containerOptimalHeight height in px
     */
    public void setContainerOptimalHeight(int containerOptimalHeight) {
        this.containerOptimalHeight = containerOptimalHeight;
    }

    /**
     * Get the optimal height of the video container
     * @return height in px
     */
    @Override
    public int getVideoContainerOptimalHeight() {
        return videoContainerOptimalHeight;
    }

    /**
     * Set the optimal height of the video container
     * @param videoContainerOptimalHeight height in px
     */
    public void setVideoContainerOptimalHeight(int videoContainerOptimalHeight) {
        this.videoContainerOptimalHeight = videoContainerOptimalHeight;
    }

    /**
     * @param restorable Set this view as restorable
     */
    public void setViewRestore(boolean restorable)
    {
        this.restorable = restorable;
    }

    @Override
    public void setCollapsed()
    {
        // When collapsed, the view is hidden and the screen may sleep. Only the outer height
        // shrinks; the video container keeps its optimal height.
        setVisibility(INVISIBLE);
        setKeepScreenOn(false);
        super.setHeight(COLLAPSED_HEIGHT, videoContainerOptimalHeight);
    }

    @Override
    public void setExpanded()
    {
        // Expanding restores the optimal heights given to the setters. Visibility is not changed
        // here.
        setKeepScreenOn(true);
        super.setHeight(containerOptimalHeight, videoContainerOptimalHeight);
    }

    /**
     * The classic view has no touch handling, so both touch hooks are no-ops.
     */
    @Override
    public void setTouchListener(ViewGroup viewGroup, TouchEventListener touchEventListener) {
        //Nothing to do in classic view
    }

    @Override
    public void removeTouchListener() {
        //Nothing to do in classic view
    }

    // Saved state
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(state);
        if (state instanceof Bundle)
        {
            restorable = ((Bundle) state).getBoolean("restorableView");
        }
    }

    @Override
    protected Bundle getStateBundle()
    {
        Bundle bundle = super.getStateBundle();
        // The flag is saved alongside the base state under "restorableView", the key read back on
        // restore.
        bundle.putBoolean("restorableView", restorable);

        if (!restorable)
        {
            // A non-restorable view drops its saved height, so restoring does not reapply it. The
            // key must match the one the base class writes.
            bundle.remove("currentHeight");
        }
        return bundle;
    }

}
