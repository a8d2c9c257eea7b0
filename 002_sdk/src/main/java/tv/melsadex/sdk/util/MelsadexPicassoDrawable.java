/*
 * A bitmap drawable that draws its placeholder and then the bitmap, with an alpha that rises
 * linearly over 400 ms from construction. It asks for redraws until the fade ends, then drops the
 * placeholder and draws only the bitmap. Alpha and bounds changes are passed on to the placeholder
 * so the two layers stay aligned.
 */
package tv.melsadex.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A loaded bitmap that fades in over its placeholder.
 */
public class MelsadexPicassoDrawable extends BitmapDrawable {

    private static final float FADE_DURATION = 400f;

    private Drawable mPlaceholder;
    /**
     * The fade clock starts when the drawable is created, not at its first draw.
     */
    private final long mStartTime = SystemClock.uptimeMillis();
    /**
     * Keeps the caller's alpha, because draw() overwrites the drawable's alpha for the time of
     * each faded frame.
     */
    private int mAlpha = 0xFF;

    public MelsadexPicassoDrawable(Context context, Bitmap bitmap, Drawable placeholder) {
        super(context.getResources(), bitmap);
        mPlaceholder = placeholder;
    }

    @Override
    public void draw(Canvas canvas) {
        // Worked example: 100 ms after creation, progress is 100/400 = 0.25, so with alpha 255 the
        // bitmap draws at (int)(255 * 0.25) = 63.
        float progress = (SystemClock.uptimeMillis() - mStartTime) / FADE_DURATION;
        if (mPlaceholder == null || progress >= 1f) {
            mPlaceholder = null;
            super.draw(canvas);
            return;
        }
        mPlaceholder.draw(canvas);
        super.setAlpha((int) (mAlpha * progress));
        super.draw(canvas);
        // Restores the caller's alpha so that the next frame starts from it.
        super.setAlpha(mAlpha);
        // Schedules another draw, so the fade keeps moving without outside invalidation.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        if (mPlaceholder != null) {
            mPlaceholder.setAlpha(alpha);
        }
        super.setAlpha(alpha);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mPlaceholder != null) {
            mPlaceholder.setBounds(bounds);
        }
        super.onBoundsChange(bounds);
    }
}
