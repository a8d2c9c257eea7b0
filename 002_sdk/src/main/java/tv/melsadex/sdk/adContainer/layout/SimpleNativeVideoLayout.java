/*
 * Builds a plain native video layout with no touch handling and no scroll-based size cap. It fills
 * its parent on a black background and keeps the screen on. The two view-hierarchy methods differ
 * only in the inflated layout and in the place that holds the controls.
 */
package tv.melsadex.sdk.adContainer.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;

public class SimpleNativeVideoLayout extends NativeVideoLayout {

    public SimpleNativeVideoLayout(Context context) {
        super(context);
    }

    public SimpleNativeVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleNativeVideoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setViewHierarchy() {
        createViewHierarchy(false);
    }


    @Override
    public void setFullScreenViewHierarchy() {
        createViewHierarchy(true);
    }


    @Override
    public void setTouchListener(ViewGroup view, TouchEventListener touchEventListener) {
        //do nothing
    }


    @Override
    public void removeTouchListener() {
        //do nothing
    }


    /**
     * Sets MATCH_PARENT params first, which setHeight later changes in place.
     */
    private void createViewHierarchy(boolean isFullscreen) {

        FrameLayout.LayoutParams fullScreenLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        setLayoutParams(fullScreenLayoutParams);
        setVisibility(VISIBLE);
        setKeepScreenOn(true);
        setBackgroundColor(Color.BLACK);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Fullscreen and normal modes each inflate their own inner layout. Both must contain the
        // video container id that is looked up next.
        if (isFullscreen) {
            layoutInflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_nativevideolayout_inside_fullscreen"), this);
        } else {
            layoutInflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_nativevideolayout_inside_fullsize"), this);
        }

        mVideoContainerFrameLayout = (FrameLayout) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_VideoContainerFrameLayout"));

        // In fullscreen the controls go on the root layout. Otherwise they go inside the video
        // container, over the video.
        if (isFullscreen) {
            setControlViews(this);
        } else {
            setControlViews(mVideoContainerFrameLayout);
        }

        requestLayout();
    }

}
