/*
 * Sizes the video surface from the available width and the video's width/height ratio. When the
 * parent caps the height, it shrinks both sides to fit. setVideoWidthHeightRatio triggers a new
 * measure pass. mSurfaceCreated only records what callers set.
 */
package tv.melsadex.sdk.adContainer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * The video surface: its height follows the video's width/height ratio, and it shrinks to fit the
 * parent when that height is limited.
 */
public class MelsadexSurfaceView extends SurfaceView {

    private boolean mSurfaceCreated = false;
    /**
     * Width divided by height. It stays 16:9 until setVideoWidthHeightRatio is called.
     */
    private float mVideoWidthHeightRatio = 16f / 9f;

    public MelsadexSurfaceView(Context context) {
        super(context);
    }

    public MelsadexSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }

    public void setSurfaceCreated(boolean surfaceCreated) {
        mSurfaceCreated = surfaceCreated;
    }

    public void setVideoWidthHeightRatio(float videoWidthHeightRatio) {
        mVideoWidthHeightRatio = videoWidthHeightRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(width / mVideoWidthHeightRatio);
        int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Example: width 1080 at 16:9 gives height 608. If the parent allows only 400, the height
        // becomes 400 and the width 711. Under UNSPECIFIED the spec's size is no limit and is
        // ignored.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED && height > maxHeight) {
            height = maxHeight;
            width = Math.round(height * mVideoWidthHeightRatio);
        }
        setMeasuredDimension(width, height);
    }
}
