/*
 * End-of-ad panel with a donut progress countdown and two text buttons, replay and call.
 * onFinishInflate binds the three children, and configure copies the EndScreen component's
 * autoclose flag, countdown seconds, button texts and call-button icon into them. Clicking either
 * button hides the donut before the caller's listener runs, and resetView shows it again. The
 * donut itself is exposed through getDonutProgress for callers to drive.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.melsadex.adserver.adData.components.EndScreen;
import tv.melsadex.utils.MelsadexRes;

public class EndScreenView extends RelativeLayout {

    private DonutProgress mDonutProgress;
    private TextView mReplayBtn;
    private TextView mCallBtn;

    /**
     * Public and static, so the value is shared by every instance and can be changed from outside.
     */
    public static int sAnimDuration = 500;

    /**
     * Countdown length in seconds; the donut works in milliseconds.
     */
    public int mCountDown;
    public boolean mAutoclose;

    public EndScreenView(Context context) {
        super(context);
    }

    public EndScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EndScreenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        mDonutProgress = (DonutProgress) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_end_screen_donut_progress"));
        mReplayBtn = (TextView) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_end_screen_replay_btn"));
        mCallBtn = (TextView) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_end_screen_call_btn"));
    }

    public void setCountDown(int countDown) {
        mCountDown = countDown;
        // The donut's maximum is in milliseconds: a countdown of 5 gives a max of 5000.
        mDonutProgress.setMax(mCountDown * 1000);
    }

    public void setReplayClickListener(OnClickListener onClickListener) {
        // Listeners are wrapped so that any tap also removes the countdown first.
        mReplayBtn.setOnClickListener(new OnClickEndScreenListener(onClickListener));
    }

    public void setCallClickListener(OnClickListener onClickListener) {
        mCallBtn.setOnClickListener(new OnClickEndScreenListener(onClickListener));
    }

    public void setReplayText(String replayText) {
        mReplayBtn.setText(replayText);
    }

    public void setCallButtonText(String callText) {
        mCallBtn.setText(callText);
    }

    public void resetView() {
        // Only brings the donut back; texts, icon and listeners stay as configured.
        mDonutProgress.setVisibility(View.VISIBLE);
    }

    public void setDrawableResCallBtn(int drawableRes) {
        // The icon is placed left of the text at its intrinsic size; the zeros leave the other
        // sides empty.
        mCallBtn.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }

    public void removeCountdown() {
        // GONE removes the donut from layout, after which countdownIsVisible reports false.
        mDonutProgress.setVisibility(View.GONE);
    }

    public boolean countdownIsVisible() {
        // Null-checked so it can be queried before the children are bound.
        return mDonutProgress != null && mDonutProgress.getVisibility() == View.VISIBLE;
    }

    public int getCountDown() {
        return mCountDown;
    }

    public boolean isAutoclose() {
        return mAutoclose;
    }

    public void setAutoclose(boolean autoclose) {
        mAutoclose = autoclose;
    }

    public DonutProgress getDonutProgress() {
        return mDonutProgress;
    }

    public interface EndScreenListener {
        void countdownEndScreenFinished();
    }

    private class OnClickEndScreenListener implements View.OnClickListener {
        private View.OnClickListener clickListener;

        public OnClickEndScreenListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override public void onClick(View v) {
            // The donut disappears before the caller's handler runs, so that handler already sees
            // countdownIsVisible as false.
            removeCountdown();
            clickListener.onClick(v);
        }
    }

    public void configure(EndScreen endScreen) {
        // A null component leaves the panel as inflated.
        if (endScreen == null) return;
        setAutoclose(endScreen.getAutoclose());
        setCountDown(endScreen.getCountdown());

        // A null text keeps the label set in the layout.
        String repTxt = endScreen.getReplayButton().mText;
        if (repTxt != null) {
            setReplayText(repTxt);
        }

        String callText = endScreen.getCallButton().mText;
        if (callText != null) {
            setCallButtonText(callText);
        }

        // The type selects the call-button icon; watchMore and any unknown type use the learn-more
        // icon. A switch on a null String throws NullPointerException.
        switch (endScreen.getCallButton().mType) {
            case "bookNow":
                setDrawableResCallBtn(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_book_now"));
                break;
            case "contactUs":
                setDrawableResCallBtn(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_contact_us"));
                break;
            case "download":
                setDrawableResCallBtn(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_download"));
                break;
            case "learnMore":
                setDrawableResCallBtn(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_learn_more"));
                break;
            case "shopNow":
                setDrawableResCallBtn(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_shop_now"));
                break;
            case "subscribe":
                setDrawableResCallBtn(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_subscribe"));
                break;
            case "watchMore":
                setDrawableResCallBtn(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_learn_more"));
                break;
            default:
                setDrawableResCallBtn(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_learn_more"));
        }
    }
    
}
