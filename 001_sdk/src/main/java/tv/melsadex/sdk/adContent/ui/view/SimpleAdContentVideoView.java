/*
 * Fixed-size ad view that fills its parent and inflates the ad layout into itself. The normal and
 * full-screen setups differ in where the controls are looked up: the whole view for full screen,
 * and only the video container otherwise. Touch listener calls are accepted and ignored.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.utils.MelsadexRes;

/**
 * This class extends AdContentVideoView, it's use for a simple display with a fixed size
 */
public class SimpleAdContentVideoView extends AdContentVideoView {

    /**
     * Set by each setup call and cleared by cleanView.
     */
    protected boolean hierarchyReady = false;

    public SimpleAdContentVideoView(Context context) {
        super(context);
    }

    @Override
    public void setViewHierarchy() {
        setupViewHierarchy(false);
    }

    @Override
    public void setFullScreenViewHierarchy() {
        setupViewHierarchy(true);
    }

    @Override
    public void setTouchListener(ViewGroup touchInterceptor, TouchEventListener listener) {
        // Nothing to do here
    }

    @Override
    public void removeTouchListener() {
        // Nothing to do here
    }

    private void setupViewHierarchy(boolean fullScreen) {
        hierarchyReady = true;
        LayoutInflater inflater = LayoutInflater.from(getContext());


        // Layout params are replaced only under a FrameLayout or AbsListView parent, both filling
        // it; any other parent, or none, keeps the current params.
        if (getParent() instanceof FrameLayout) {
            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        } else if (getParent() instanceof AbsListView) {
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            ConsoleLog.d("SimpleNativeVideoLayout",
                    "Setting default LayoutParams for Melsadex View, cloud be that the parent view is not supported");
        }
        setVisibility(View.VISIBLE);
        setKeepScreenOn(true);
        if (fullScreen) {
            inflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_ad_fullscreen_view"), this);
        } else {
            inflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_ad_fullscreen_view"), this);
        }

        // Looked up inside this view, which now holds the inflated layout; findViewById returns
        // null if the layout has no such id.
        videoContainer = (FrameLayout) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_VideoContainerFrameLayout"));
        // In full screen the controls are searched for in the whole view, otherwise only inside
        // the video container.
        if (fullScreen) {
            setControlViews(this);
        } else {
            setControlViews(videoContainer);
        }
        requestLayout();
    }

    @Override
    public void cleanView() {
        super.cleanView();
        hierarchyReady = false;
    }
}
