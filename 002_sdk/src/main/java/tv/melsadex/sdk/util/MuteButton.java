package tv.melsadex.sdk.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import tv.melsadex.sdk.MelsadexRes;

/**
 * A view class for a mute button
 */
public class MuteButton extends ImageButton {

    /**
     * Starts unmuted, but no icon is shown until setMuted is called.
     */
    private boolean mIsMute = false; // default value

    public MuteButton(Context context) {
        this(context, null);
    }

    public MuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isMute() {
        return mIsMute;
    }

    /**
     * Set mute status and add the according icon
     *
     * @param isMute boolean to set the mute status
     */
    public void setMuted(boolean isMute) {

        this.mIsMute = isMute;

        // Icons are looked up by name at runtime, so drawables with these exact names must exist.
        if (mIsMute) {
            setImageResource(MelsadexRes.getResId(this.getContext(), "drawable", "ic_melsadex_sdk_mute"));
        } else {
            setImageResource(MelsadexRes.getResId(this.getContext(), "drawable", "ic_melsadex_sdk_unmute"));
        }
    }
}
