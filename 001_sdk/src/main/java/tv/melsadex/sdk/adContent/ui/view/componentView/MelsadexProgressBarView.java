/*
 * Animates an ad progress bar toward the share of the duration that playback has reached. Each
 * call to setProgressAnimating drops a repeated position and otherwise starts a 500 ms linear
 * animation. The last position and duration are saved in a Bundle when ViewRestorable.isRestorable
 * is set, and replayed on restore. When that flag is not set, saving zeroes the bar instead.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import tv.melsadex.adserver.adData.components.ProgressBarMelsadex;
import tv.melsadex.sdk.adContent.ui.view.ViewRestorable;

/**
 * Represents a progress bar addable in XML for a Melsadex Ad View
 */
public class MelsadexProgressBarView extends ProgressBar {

    /**
     * Latest animation, kept so resetView can cancel it; otherwise it would go on writing progress
     * after the reset.
     */
    protected ObjectAnimator mAnimation;
    protected float mDuration;
    protected long mLastPosition;

    public MelsadexProgressBarView(final Context context) {
        super(context);
    }

    public MelsadexProgressBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MelsadexProgressBarView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MelsadexProgressBarView(final Context context,
                                final AttributeSet attrs,
                                final int defStyleAttr,
                                final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLastPosition = 0;
        // This resolves to ProgressBar's int overload, not the private animating one, so the bar
        // starts at 1 with no animation.
        setProgress(1);
    }

    public void setProgressAnimating(final long position, final float duration) {
        // Past the first second, shift the position ahead by the animation duration
        long positionMS = position;
        // Example: position 2000 with duration 10000 becomes 2500, giving progress 250, while
        // position 800 stays 800 and gives 80.
        if (positionMS >= 1000) {
            positionMS += 500;
        }

        // Duration is stored before the duplicate check, so a repeated position still updates what
        // gets saved.
        mDuration = duration;
        if (mLastPosition == positionMS) {
            return;
        }
        mLastPosition = positionMS;
        setProgress(positionMS, duration);
    }

    private void setProgress(final float position, final float duration) {
        // Animate the ProgressBar only on API 11 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The animator runs from the current progress to the target, calling setProgress(int)
            // on each frame.
            mAnimation = ObjectAnimator.ofInt(this, "progress", getProgressFromPlayer(position, duration));
            mAnimation.setDuration(500);
            mAnimation.setInterpolator(new LinearInterpolator());
            mAnimation.start();
        } else {
            setProgress(getProgressFromPlayer(position, duration));
        }
    }

    private int getProgressFromPlayer(final float positionMS, final float durationMS) {
        // Gives the position in thousandths of the duration, so both must share a unit: 15000 of
        // 30000 gives 500. A zero duration makes the float division infinite or NaN, which the int
        // cast turns into Integer.MAX_VALUE or 0.
        return (int) (positionMS / durationMS * 1000.0f);
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        Parcelable updatedParcelable = state;
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            mLastPosition = bundle.getLong("mLastPosition");
            mDuration = bundle.getFloat("mDuration");
            // The long widens to float, which picks the private animating overload, so a restored
            // bar animates back to its saved position.
            setProgress(mLastPosition, mDuration);
            // Unwraps the parent state stored under instanceState; a state that is not a Bundle
            // goes to the parent unchanged.
            updatedParcelable = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(updatedParcelable);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public Parcelable onSaveInstanceState() {
        if (ViewRestorable.isRestorable) {
            return getSaveInstanteStateBundle();
        } else {
            setProgress(0);
            setSecondaryProgress(0);
            return super.onSaveInstanceState();
        }
    }

    protected Bundle getSaveInstanteStateBundle() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putLong("mLastPosition", mLastPosition);
        bundle.putFloat("mDuration", mDuration);
        return bundle;
    }

    /**
     * Resets the view to its initial state
     */
    public void resetView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && mAnimation != null) {
            mAnimation.cancel();
        }
        setProgress(0);
        // A bar that configure set to GONE stays GONE; any other bar becomes INVISIBLE and keeps
        // its layout space.
        if (getVisibility() != View.GONE) {
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Configures the view with the given model
     *
     * @param model a ProgressBarMelsadex
     */
    public void configure(final ProgressBarMelsadex model) {
        // A null model leaves visibility unchanged.
        if (model == null) {
            return;
        }
        setVisibility(model.isDisplay() ? View.VISIBLE : View.GONE);
    }

}
