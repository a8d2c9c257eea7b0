/*
 * Shows a native video ad inside a FrameLayout, with skip, mute and progress controls that
 * subclasses put into their own view tree through setControlViews. Its height follows the media
 * aspect ratio: updateRatio or setRatio stores height over width, and onLayoutChange runs
 * updateSize and then setHeight whenever the width changes. Attach and detach events go to a
 * VideoLayoutCallback. Detach also sends a Bundle that holds the current height, the video
 * container height and the ratio. onRestoreInstanceState reads that same Bundle back, so both
 * paths share one format.
 */
package tv.melsadex.sdk.adContainer.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.adServer.adObject.MediaFile;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.MuteButton;
import tv.melsadex.sdk.util.ViewUtils;

public abstract class NativeVideoLayout extends FrameLayout implements VideoLayout {

    private static final String LOG_TAG = "NativeVideoLayout";

    /**
     * Inner frame that holds the video surface. Subclasses assign it, and setHeight sizes it apart
     * from the whole layout.
     */
    protected FrameLayout mVideoContainerFrameLayout;

    protected TextView mMentionTextView;

    protected VideoLayoutCallback mVideoLayoutCallback;

    /**
     * Media height divided by width, kept boxed so it can be unset. Its unboxing uses in
     * updateSize and getRatio need it to be set first.
     */
    protected Float mRatio;

    /**
     * Full layout height: the video height plus the mention text when that text is shown.
     */
    protected int mOptimalHeight;
    /**
     * Video-only height, without the mention text.
     */
    protected int mVideoContainerOptimalHeight;

    /**
     * Screen density, read once in init.
     */
    protected float mDensity;

    private MuteButton mMuteButton;
    private View mSkipButton;
    private View mSkipText;
    private View mSkipContainer;

    private ProgressBar mProgressBar;

    protected boolean mIsAttachedToWindow;
    private int mLastWidth;
    private int mLastHeight;


    public NativeVideoLayout(Context context) {
        super(context);
        init();
    }

    public NativeVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NativeVideoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NativeVideoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void init() {
        // Every constructor calls this, so the density is available before any other method runs.
        mDensity = getContext().getResources().getDisplayMetrics().density;
    }


    @Override
    public void setLayoutListener(VideoLayout.VideoLayoutCallback listener) {
        mVideoLayoutCallback = listener;
        // A listener set after the view is already attached still gets viewAttached at once, so it
        // does not miss the event.
        if (mIsAttachedToWindow) {
            mVideoLayoutCallback.viewAttached(this);
        }
    }

    @Override
    public void configure(AdContentData adContentData) {
        if (mMuteButton != null) {
            switch (adContentData.getSoundMode()) {
                case NativeVideoSoundModeOnWithControl:
                    mMuteButton.setEnabled(true);
                    break;
                case NativeVideoSoundModeOnWithoutControl:
                    // In the "on without control" mode the button is hidden and disabled, so the
                    // user cannot mute.
                    mMuteButton.setVisibility(GONE);
                    mMuteButton.setEnabled(false);
                    break;
                case NativeVideoSoundModeOffWithControl:
                    mMuteButton.setEnabled(true);
                    break;
            }
        }

        if (adContentData.isProgressBarEnabled() && mProgressBar != null) {
            mProgressBar.setVisibility(VISIBLE);
        }

        // A null mention hides the text. An empty mention shows the default string resource. Any
        // other value is shown between two arrow marks.
        if (adContentData.getMention() == null) {
            if (mMentionTextView != null) {
                mMentionTextView.setVisibility(GONE);
            }
        } else {
            if (mMentionTextView != null) {
                mMentionTextView.setVisibility(VISIBLE);
                if (!adContentData.getMention().isEmpty()) {
                    mMentionTextView.setText("▼  " + adContentData.getMention() + "  ▼");
                } else {
                    mMentionTextView.setText(MelsadexRes.getResId(getContext(), "string", "melsadex_default_mention"));
                }
            }
        }
    }


    @Override
    public void setControlViews(ViewGroup parentView) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_skipcountdown"), parentView);
        mSkipContainer = v.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ButtonSkipContainer"));
        mSkipButton = v.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ButtonSkip"));
        mSkipText = v.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ButtonSkipTextView"));

        v = inflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_mutebutton"), parentView);
        mMuteButton = ((MuteButton) v.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ButtonMute")));

        v = inflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_progressbar"), parentView);
        mProgressBar = ((ProgressBar) v.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ProgressBar")));
    }

    @Override
    public void setControlVisibility(int visibility) {
        Log(LOG_TAG, "setControlVisibility : " + Integer.toString(visibility));
        // These calls keep the controls drawn above the video content that shares the parent.
        mProgressBar.bringToFront();
        mMuteButton.bringToFront();
        mSkipContainer.bringToFront();

        // A control set to GONE, for example a mute button hidden by configure, keeps that state
        // and is not shown again here.
        if (mSkipContainer.getVisibility() != GONE) {
            mSkipContainer.setVisibility(visibility);
        }
        if (mMuteButton.getVisibility() != GONE) {
            mMuteButton.setVisibility(visibility);
        }
        if (mProgressBar.getVisibility() != GONE) {
            mProgressBar.setVisibility(visibility);
        }
    }


    @Override
    public void displaySkipButton(boolean display) {

        mSkipContainer.setVisibility(VISIBLE);

        if (display) {
            Log(LOG_TAG, "Show Skip button");
            mSkipButton.setVisibility(VISIBLE);
            mSkipText.setVisibility(GONE);
        } else {
            Log(LOG_TAG, "Hide Skip button");
            mSkipButton.setVisibility(GONE);
            mSkipText.setVisibility(VISIBLE);
        }

    }


    @Override
    public void updateRatio(MediaFile mediaFile) {
        // The height is cast to float before the division, so the result is not cut to an integer.
        // For example, 1080 over 1920 gives 0.5625.
        mRatio = (float) mediaFile.getHeight() / mediaFile.getWidth();
    }


    @Override
    public void onLayoutChange() {
        // Only a width change triggers a resize, because the height is derived from the width. A
        // height-only change returns early.
        if (mLastWidth == getWidth()){
            return;
        }
        mLastWidth = getWidth();
        mLastHeight = getHeight();

        updateSize();

        setHeight(mOptimalHeight, mVideoContainerOptimalHeight);

        requestLayout();


    }


    public boolean isAttached() {
        return mIsAttachedToWindow;
    }


    protected void updateSize() {
        // For example, with a ratio of 0.5625 and a width of 1000, both heights become 562. A
        // visible mention adds its text height to the outer one only.
        mOptimalHeight = mVideoContainerOptimalHeight = (int) (mRatio * getWidth());

        if (mMentionTextView != null && mMentionTextView.getVisibility() != GONE) {
            mOptimalHeight += ViewUtils.getTextViewHeight(mMentionTextView);
        }
    }


    protected void setHeight(int thisHeight, int videoViewHeight) {
        // This writes into the existing LayoutParams without calling setLayoutParams, so the view
        // must already have params.
        getLayoutParams().height = thisHeight;

        if (mVideoContainerFrameLayout != null) {
            mVideoContainerFrameLayout.getLayoutParams().height = videoViewHeight;
        }
        invalidate();
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log(LOG_TAG, "onAttachedToWindow");
        mIsAttachedToWindow = true;
        if (null != mVideoLayoutCallback) {
            mVideoLayoutCallback.viewAttached(this);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log(LOG_TAG, "onDetachedFromWindow");
        mIsAttachedToWindow = false;

        if (null != mVideoLayoutCallback) {
            // The listener receives the same Bundle that onSaveInstanceState builds, so it can
            // keep the sizes across a re-attach.
            mVideoLayoutCallback.viewDetached(getSaveInstanteStateBundle());
        }
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Log(LOG_TAG, "onSaveInstanceState");
        return getSaveInstanteStateBundle();
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Log(LOG_TAG, "onRestoreInstanceState");
        // Only a Bundle made by getSaveInstanteStateBundle is unpacked. Any other state goes to
        // super unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            int currentHeight = bundle.getInt("currentHeight");
            int videoContainerHeight = bundle.getInt("videoContainerHeight");
            // If the saved Bundle had no ratio, Bundle.getFloat returns 0, so the ratio becomes 0
            // instead of null.
            this.mRatio = bundle.getFloat("ratio");

            setHeight(currentHeight, videoContainerHeight);

            mVideoContainerOptimalHeight = videoContainerHeight;
            // The parent's own state was wrapped under this key, so it is unwrapped before being
            // passed to super.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }


    protected Bundle getSaveInstanteStateBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // This saves the measured height rather than mOptimalHeight, so a restore brings back what
        // was on screen.
        bundle.putInt("currentHeight", getHeight());
        bundle.putInt("videoContainerHeight", mVideoContainerOptimalHeight);
        if (mRatio != null) {
            bundle.putFloat("ratio", mRatio);
        }
        return bundle;
    }


    public MarginLayoutParams getMarginLayoutParams() {
        // This cast works only when the parent gives MarginLayoutParams. Any other params type
        // throws ClassCastException.
        return (MarginLayoutParams) getLayoutParams();
    }


    public float getRatio() {
        return this.mRatio;
    }

    protected void setRatio(float ratio) {
        mRatio = ratio;
    }

    public FrameLayout getVideoContainer() {
        return mVideoContainerFrameLayout;
    }


    public int getOptimalHeight() {
        return mOptimalHeight;
    }

    public int getVideoContainerOptimalHeight() {
        return mVideoContainerOptimalHeight;
    }


    /**
     * The references are cleared before the view is removed. So the detach that follows finds no
     * callback, and viewDetached is not sent. A ListView row stays: an AdapterView cannot remove a
     * child, and its adapter keeps the row.
     */
    public void clean() {
        mVideoLayoutCallback = null;
        mVideoContainerFrameLayout = null;
        mMentionTextView = null;

        if (getParent() != null && !(getParent() instanceof AdapterView)) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }


    public void reset() {
        // Leaves the skip text in place of the button. The whole container is then hidden.
        displaySkipButton(false);

        mSkipContainer.setVisibility(INVISIBLE);
        mMuteButton.setVisibility(INVISIBLE);
        // A progress bar that configure left as GONE stays GONE. The other controls are set
        // INVISIBLE either way.
        if (mProgressBar.getVisibility() != GONE) {
            mProgressBar.setVisibility(INVISIBLE);
        }
        mProgressBar.setProgress(0);
    }

    protected int getOrientation() {
        return getContext().getResources().getConfiguration().orientation;
    }

    protected void Log(String tag, String message) {
        // The runtime class name comes first, so log lines from different subclasses can be told
        // apart.
        MelsadexLog.d(tag, this.getClass().getName() + " " + message);
    }
}
