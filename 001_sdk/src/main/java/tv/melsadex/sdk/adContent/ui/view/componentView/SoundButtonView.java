/*
 * Sound control that is either a mute/unmute image button or an animated VU meter, built on the
 * countdown frame so it appears once playback passes its countdown. After inflation mButton points
 * at the image child with the unmute icon; changeToVumeterType swaps it to the meter child and
 * changeToMuteType swaps it back. The type-dependent methods check whether mButton is a
 * VuMeterView to choose their path. In that case the meter ignores clicks and follows playback;
 * otherwise the image button swaps icons by mute state and gets the selector background when
 * shown.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import tv.melsadex.adserver.adData.components.SoundButton;
import tv.melsadex.utils.MelsadexRes;

public class SoundButtonView extends AttachedCountdownView {

    private View mEqualizer;
    private View mMuteButton;

    public SoundButtonView(Context context) {
        super(context);
    }

    public SoundButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        mEqualizer = findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_vumeter"));
        mMuteButton = findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ic_image"));

        // mButton must be set here because the parent's countdown methods use it; it starts as the
        // image button.
        mButton = mMuteButton;

        if (mButton != null) {
            ((ImageView) mButton).setImageResource(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_unmute"));
        }
        mAnimationDuration = 500;
    }

    /**
     * Permet de changer l'overlay par celui du mute ou unmute
     *
     * @param muted is currently muted
     */
    public void setMuted(boolean muted) {
        // In meter mode the state is shown by animation, so unmuting hides the whole view while
        // muting leaves it as it is.
        if (mButton instanceof VuMeterView) {
            if (!muted) setVisibility(View.GONE);
        } else {
            if (muted) {
                ((ImageView) mButton).setImageResource(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_mute"));
            } else {
                ((ImageView) mButton).setImageResource(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_unmute"));
            }
        }
    }

    /**
     * change l'apparence du bouton de son en vu-meter
     */
    public void changeToVumeterType() {
        // Hides the image child and redirects mButton; configure calls this before initCountdown,
        // so the countdown then keeps the meter invisible until the threshold.
        findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ic_image")).setVisibility(GONE);
        mButton = mEqualizer;
    }

    /**
     * change l'apparence du bouton de son en bouton de mute
     */
    public void changeToMuteType(boolean isMuted) {
        // Switching back shows the image at once, without waiting for the countdown, and applies
        // the icon for isMuted.
        findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_vumeter")).setVisibility(GONE);
        mButton = mMuteButton;
        mButton.setVisibility(VISIBLE);
        this.setBackgroundResource(MelsadexRes.getResId(getContext(), "drawable", "melsadex_button_selector"));
        setMuted(isMuted);
    }

    @Override
    protected void showButton(int duration) {
        // The parent fades mButton in and sets mIsShowing; the meter then starts its animation,
        // while the image button gets the selector background.
        super.showButton(duration);
        if (mButton instanceof VuMeterView) {
            ((VuMeterView) mButton).resume(true);
        } else {
            this.setBackgroundResource(MelsadexRes.getResId(getContext(), "drawable", "melsadex_button_selector"));
        }
    }

    @Override public void setOnClickListener(final OnClickListener l) {
        super.setOnClickListener(new OnClickComponentListener(l));
    }

    private class OnClickComponentListener implements OnClickListener {
        private View.OnClickListener clickListener;

        public OnClickComponentListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override public void onClick(View v) {
            // Taps in meter mode are swallowed; only the mute image forwards them, and unlike the
            // parent class the forwarding does not check the button's visibility.
            if (mButton instanceof VuMeterView) {
                return;
            }
            clickListener.onClick(v);
        }
    }

    public void setVumeterPlayback(boolean playing) {
        // Has no effect in image mode.
        if (mButton instanceof VuMeterView) {
            if (playing) {
                ((VuMeterView) mButton).resume(true);
            } else {
                ((VuMeterView) mButton).stop(true);
            }
        }
    }

    public void configure(SoundButton button) {
        if (button == null) {
            return;
        }

        if (button.isDisplay()) {
            setVisibility(View.VISIBLE);

            // Only the equalizer type switches to the meter; any other type keeps the mute image.
            // equals is called on the type, so a null type throws.
            if (button.getType().equals("equalizer")) {
                changeToVumeterType();
            }

            // Seconds are converted to milliseconds to match the video position given to
            // updateCountdown: a countdown of 3 arms at 3000 ms.
            initCountdown(button.getCountdown() * 1000);
        } else {
            setVisibility(View.GONE);
        }
    }

    public boolean isVumeterType() {
        return mButton instanceof VuMeterView;
    }


    public boolean muteBtnIsVisible() {
        // Looks the image child up by id on each call, so the answer reflects that child even
        // while mButton points at the meter.
        return findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ic_image")).getVisibility() == VISIBLE;
    }
}
