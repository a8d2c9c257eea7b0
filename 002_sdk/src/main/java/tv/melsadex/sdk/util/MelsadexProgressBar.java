/*
 * Progress bar that takes a playback position and duration and shows their ratio on a 0-to-1000
 * scale, either immediately or animated. Both public setters use the same private conversion.
 */
package tv.melsadex.sdk.util;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

public class MelsadexProgressBar extends ProgressBar {

    public MelsadexProgressBar(Context context) {
        super(context);
    }

    public MelsadexProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MelsadexProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MelsadexProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * From Honeycomb on, an ObjectAnimator moves the "progress" property from its current value to
     * the target over 500 ms at a constant rate. Older versions jump straight to the target.
     */
    public void setProgressAnimating (float currentPosition, float duration) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animation = ObjectAnimator.ofInt(this, "progress", getProgressFromPlayer(currentPosition, duration));
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        } else {
            setProgress(getProgressFromPlayer(currentPosition, duration));
        }
    }

    public void setProgress (float currentPosition, float duration) {
        setProgress(getProgressFromPlayer(currentPosition, duration));
    }

    /**
     * Scales the ratio to thousandths and truncates, so 30 of 120 seconds gives 250. With a zero
     * duration, 0/0 is NaN, which the int cast turns into 0, and a positive position gives
     * infinity, which becomes Integer.MAX_VALUE.
     */
    private int getProgressFromPlayer (float currentPosition, float duration) {
        return (int) ((currentPosition / duration) * 1000);
    }
}
