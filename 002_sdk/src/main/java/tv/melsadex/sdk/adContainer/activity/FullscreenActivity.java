/*
 * Shows one ad content full screen, looked up in AdContentRegistry by the id in the launching
 * intent. It runs either as an interstitial that hosts the content's AdView, or as a video screen
 * that attaches the content's player to a SimpleNativeVideoLayout. onCreate reads the intent
 * extras, locks the orientation and picks initInterstitial or initNative; a VAST interstitial is
 * switched to the video path there. The lifecycle callbacks forward viewability, restart playback
 * and reapply the hidden system bars. finish() sends the content its close or dismiss callbacks
 * before the activity goes, and player and AdView events route back to finish(). mFullscreenType
 * drives nearly every branch, so it is settled in onCreate before any of them run.
 */
package tv.melsadex.sdk.adContainer.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.layout.NativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.SimpleNativeVideoLayout;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.adContent.FullscreenAdContent;
import tv.melsadex.sdk.adContent.NativeVideoAdContent;
import tv.melsadex.sdk.adContent.util.SkipCountdownManager;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.legacy.ebz.view.AdView;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.MelsadexPicassoDrawable;
import tv.melsadex.sdk.util.ViewUtils;

public class FullscreenActivity extends Activity implements MelsadexVideoPlayerListener, AdView.AdViewActivityListener {

    public static String LOG_TAG = "NativeVideoFullscreenActivity";

    /**
     * Keys for the launching intent's extras: the fullscreen type (interstitial when absent), the
     * registry id of the content, and the orientation lock.
     */
    public static String FULLSCREEN_TYPE = "fullscreen_type";
    public static String ADCONTENT_ID = "adcontent_id";
    public static String ORIENTATION_LOCK = "orientation_lock";
    public static String ADCONTENTDATA = "video_data";

    public static String FRAMELAYOUT_ID = "framelayout_id";

    /**
     * Values of the FULLSCREEN_TYPE extra; onCreate throws on any value it does not list.
     */
    public static final int BANNER_FULLSCREEN_TYPE = 0;
    public static final int INTERSTITIAL_FULLSCREEN_TYPE = 1;

    public static final int NATIVE_FULLSCREEN_TYPE = 3;

    /**
     * Values of the ORIENTATION_LOCK extra; ALL, the default, and any unknown value let the sensor
     * rotate freely.
     */
    public static final int SCREEN_ORIENTATION_ALL = 0;
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 2;

    /**
     * Window mode chosen by setTranslucentMode: FULL hides the status and navigation bars through
     * system UI flags, while STATUS_ONLY removes the title and sets the window fullscreen flag.
     */
    private enum FullscreenMode {
        FULL,
        STATUS_ONLY,
        NONE
    }

    /**
     * Read from the intent in onCreate, and changed from interstitial to native when the creative
     * is VAST; before that it holds the field default 0, the banner value.
     */
    private int mFullscreenType;

    private FullscreenMode mWindowFullscreenMode;
    /**
     * System UI flags built once by setTranslucentMode for FULL mode and applied again in onResume
     * and whenever the bars reappear; they stay 0 in the other modes.
     */
    private int mSystemUiVisibility;

    /**
     * The blurred drawable, set only by setBackground; when it is non-null, onConfigurationChanged
     * restores the background on a return to portrait.
     */
    private Drawable mNativeVideoLayoutBackground;
    /** Picasso holds its targets weakly: this one lives as long as the screen. */
    private Target mBackgroundTarget;
    /**
     * Both are set by initNative: the layout is created for this screen, while the player is taken
     * from the content and survives it.
     */
    private NativeVideoLayout mNativeVideoLayout;
    private MelsadexVideoPlayer mPlayer;
    /**
     * Set when the skip countdown ends; until then, back presses are ignored on the video screen.
     */
    private boolean mIsSkipable;

    private Integer mAdContentId;
    private AdContent mAdContent;

    /**
     * Interstitial only: the content's AdView, which stays null on the video screen.
     */
    private AdView mAdView;

    /**
     * Lets handleClose finish only once, even when the AdView reports its close several times;
     * finish() sets it before notifying the AdView.
     */
    private boolean mAdViewClosing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent fullscreenIntent = getIntent();

        // A missing id extra yields 0, which is then looked up like any other id.
        mAdContentId = fullscreenIntent.getIntExtra(ADCONTENT_ID, 0);
        mAdContent = AdContentRegistry.getAdContent(mAdContentId);
        if (mAdContent == null) {
            // The exception is only printed, never thrown.
            new NullPointerException("Unable to get AdContent from Registry : null AdContent #" + Integer.toString(mAdContentId)).printStackTrace();
            // Nothing to show: the screen closes. mFullscreenType is not read yet, so finish()
            // sends no close callbacks; super.onCreate() is still required on this early exit.
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        // When the extra is absent, the screen is treated as an interstitial.
        mFullscreenType = fullscreenIntent.getIntExtra(FULLSCREEN_TYPE, INTERSTITIAL_FULLSCREEN_TYPE);

        // Only interstitials get a custom enter animation, chosen by the content's configured
        // transition; any value other than horizontal slide or fade slides in from the bottom.
        if (mFullscreenType == INTERSTITIAL_FULLSCREEN_TYPE) {
            switch (mAdContent.getConfiguration().activityTransition) {
                case MelsadexConfiguration.ActivityTransition.SLIDE_HORIZONTAL:
                    this.overridePendingTransition(MelsadexRes.getResId(this, "anim", "slide_right_to_left"),
                            MelsadexRes.getResId(this, "anim", "hold"));
                    break;
                case MelsadexConfiguration.ActivityTransition.FADE:
                    this.overridePendingTransition(MelsadexRes.getResId(this, "anim", "fade_in_fast"),
                            MelsadexRes.getResId(this, "anim", "hold_fast"));
                    break;
                default:
                    this.overridePendingTransition(MelsadexRes.getResId(this, "anim", "slide_bottom_to_top"),
                            MelsadexRes.getResId(this, "anim", "hold"));
                    break;
            }
        }

        super.onCreate(savedInstanceState);

        int screenOrientation = fullscreenIntent.getIntExtra(ORIENTATION_LOCK, SCREEN_ORIENTATION_ALL);

        switch (screenOrientation) {
            case SCREEN_ORIENTATION_PORTRAIT:
                // either portrait direction, following the sensor
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case SCREEN_ORIENTATION_LANDSCAPE:
                // landscape for all landscapes
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                // ALL or any unknown value: free rotation by the sensor.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }

        // Builds the views. The banner type only logs, so it is left with no content view and no
        // AdView.
        switch (mFullscreenType) {
            case NATIVE_FULLSCREEN_TYPE:
                initNative();
                break;
            case BANNER_FULLSCREEN_TYPE:
                MelsadexLog.e(LOG_TAG, "Banner not implemented yet");
                break;
            case INTERSTITIAL_FULLSCREEN_TYPE:
                initInterstitial();
                break;
            default:
                MelsadexLog.e(LOG_TAG, "Wrong fullscreen type passed");
                // Unknown types abort creation with an error.
                throw new ExceptionInInitializerError("Wrong fullscreen type passed to " + LOG_TAG);
        }

        // On API 19+ the video screen hides the bars again: when the system reports the fullscreen
        // flag cleared, for example after the user swipes the bars in, the stored flags are
        // reapplied.
        if (mFullscreenType == NATIVE_FULLSCREEN_TYPE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(mSystemUiVisibility);
                    }
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs once onCreate has built the views: the interstitial AdView is told it is displayed,
        // then the content is told it went full screen.
        switch (mFullscreenType) {
            case BANNER_FULLSCREEN_TYPE:
                // not implemented yet
                break;
            case INTERSTITIAL_FULLSCREEN_TYPE:
                mAdView.onDisplayInterstitial();
                break;
            case NATIVE_FULLSCREEN_TYPE:
                break;
            default:
                break;
        }

        mAdContent.adContainerDidGoFullScreen();

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Interstitials report viewability to the AdView, and onPause reverses it. The video
        // screen reapplies its stored system UI flags and asks the content to resume if it is not
        // playing.
        if (mFullscreenType == INTERSTITIAL_FULLSCREEN_TYPE) {
            mAdView.setViewable(true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(mSystemUiVisibility);
            }
            if (!mAdContent.isPlaying()) {
                mAdContent.requestResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFullscreenType == INTERSTITIAL_FULLSCREEN_TYPE) {
            mAdView.setViewable(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        // Video screen only: landscape gets a plain black background, and portrait restores the
        // blurred one through setBackground, which also starts the remote image load again.
        if (mFullscreenType != INTERSTITIAL_FULLSCREEN_TYPE) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // re-apply the background if one was set
                if (mNativeVideoLayoutBackground != null) {
                    setBackground();
                }
            } else if (orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
                mNativeVideoLayout.setBackgroundColor(Color.BLACK);
            }
        }
    }

    @Override
    public void onBackPressed() {
        MelsadexLog.d(LOG_TAG, "onBackPressed");
        if (mFullscreenType == INTERSTITIAL_FULLSCREEN_TYPE) {
            super.onBackPressed();
        } else if (mFullscreenType == NATIVE_FULLSCREEN_TYPE) {
            if (mIsSkipable) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void finish() {

        if (mFullscreenType == INTERSTITIAL_FULLSCREEN_TYPE) {
            mAdViewClosing = true;
            mAdContent.adContainerWillClose();
            mAdView.notifyClose();
            mAdContent.adContainerDidClose();
        } else if (mFullscreenType == NATIVE_FULLSCREEN_TYPE) {
            mAdContent.adContainerWillDismissFullScreen();
            mPlayer.removePlayerListener(this);
            mNativeVideoLayout.clean();
            mAdContent.adContainerDidDismissFullScreen();
        }

        super.finish();

        // The exit animation is chosen right after super.finish(), when overridePendingTransition
        // applies to the closing activity. It depends on the content class, not on the fullscreen
        // type, and pairs a hold with the exit that mirrors the configured enter.
        if (mAdContent instanceof FullscreenAdContent) {
            switch (mAdContent.getConfiguration().activityTransition) {
                case MelsadexConfiguration.ActivityTransition.SLIDE_HORIZONTAL:
                    this.overridePendingTransition(MelsadexRes.getResId(this, "anim", "hold"),
                            MelsadexRes.getResId(this, "anim", "slide_left_to_right"));
                    break;
                case MelsadexConfiguration.ActivityTransition.FADE:
                    this.overridePendingTransition(MelsadexRes.getResId(this, "anim", "hold"),
                            MelsadexRes.getResId(this, "anim", "fade_out"));
                    break;
                default:
                    this.overridePendingTransition(MelsadexRes.getResId(this, "anim", "hold"),
                            MelsadexRes.getResId(this, "anim", "slide_top_to_bottom"));
                    break;
            }
        }
    }

    /**
     * Builds the video screen in a fixed order: the window mode before setContentView, then the
     * layout, then the content's player attached to it with this activity as its listener.
     * NativeVideoAdContent only supplies the player; FullscreenAdContent also gets the blurred
     * background and the skip countdown; any other content type throws.
     */
    private void initNative() {

        // set fullscreen
        setTranslucentMode();

        // set the content view of the activity
        this.mNativeVideoLayout = new SimpleNativeVideoLayout(this);
        this.mNativeVideoLayout.setFullScreenViewHierarchy();
        this.setContentView(mNativeVideoLayout);

        // set the player view
        // if launch from nativeVideoAdContent : use player
        // if launch from FullscreenAdContent : use backgroundImage

        if (mAdContent instanceof NativeVideoAdContent) {
            this.mPlayer = ((NativeVideoAdContent) mAdContent).getPlayer();
        } else if (mAdContent instanceof FullscreenAdContent) {
            this.mPlayer = ((FullscreenAdContent) mAdContent).getPlayer();
            this.setBackground();
        } else {
            throw new ClassCastException("Cannot find compatible AdContent");
        }

        // The player belongs to the content, not to this screen, so finish() removes this listener
        // again.
        this.mPlayer.attach(this, mNativeVideoLayout);
        this.mPlayer.addPlayerListener(this);

        this.mNativeVideoLayout.configure(mAdContent.getAdContentData());
        this.mNativeVideoLayout.setControlVisibility(View.VISIBLE);

        // start playback
        this.mAdContent.requestResume();

        if (mAdContent instanceof FullscreenAdContent) {
            mAdContent.maybeSetSkipCountdown(mNativeVideoLayout);
        }
        // The countdown text view is found by resource name. When the countdown ends, the skip
        // button shows and back presses start closing the screen.
        mAdContent.registerSkipTextView( // display skip time remaining
                (TextView) mNativeVideoLayout.findViewById(MelsadexRes.getResId(this, "id", "melsadex_ButtonSkipTextView")),
                new SkipCountdownManager.SkipCountdownListener() {
                    @Override
                    public void skipCountDownFinished() {
                        FullscreenActivity.this.mNativeVideoLayout.displaySkipButton(true);
                        FullscreenActivity.this.mIsSkipable = true;
                    }
                }
        );
    }

    /**
     * Non-VAST creatives are shown as the content's AdView in a full-size FrameLayout, with an SDK
     * close button unless the creative draws its own close. VAST creatives switch the type to
     * native and reuse the video path, so every later callback treats the screen as video.
     */
    private void initInterstitial() {
        if (mAdContent.getAdContentData().getCreativeDataType() != AdContentData.CreativeDataType.CreativeDataVast) {

            setTranslucentMode();
            ViewGroup containerAdView = new FrameLayout(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            containerAdView.setLayoutParams(layoutParams);

            this.setContentView(containerAdView);

            // The cast expects interstitial content to be a FullscreenAdContent; any other class
            // throws ClassCastException.
            mAdView = ((FullscreenAdContent) mAdContent).getAdView();
            mAdView.setAdViewActivityListener(this);

            ImageView closeButton = null;

            if (!mAdView.shouldUseCustomClose()) {
                closeButton = mAdView.buildCloseButton();
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAdView.notifyClose();
                    }
                });

                // 50 dp converted to pixels and rounded by adding 0.5 before truncation: at
                // density 1.5 that gives 75.5, so 75 px; at 2.625 it gives 131.75, so 131 px.
                int buttonSize = (int) ((50 * mAdView.getDensity()) + 0.5f);
                FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.RIGHT);
                containerAdView.addView(closeButton, buttonLayout);
            }

            // A view that already has a parent cannot be added elsewhere (addView throws
            // IllegalStateException), so the AdView is first detached from any earlier container.
            if (mAdView.getParent() != null) {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            containerAdView.addView(mAdView);

            // The AdView was added after the button and so is drawn over it; bringing the button
            // to the front keeps it visible and clickable.
            if (!mAdView.shouldUseCustomClose() && closeButton != null) {
                closeButton.bringToFront();
                containerAdView.requestLayout();
            }

        } else {
            // VAST
            this.mFullscreenType = NATIVE_FULLSCREEN_TYPE;
            this.initNative();
        }

    }

    /**
     * Puts the window in fullscreen: immersive mode for non-interstitial content on API 19+,
     * otherwise no title bar and the fullscreen window flag.
     * It must be called before setContentView.
     */
    @SuppressWarnings("deprecation")
    private void setTranslucentMode() {
        // The mode is decided on the first call only, from mFullscreenType, so the type must be
        // set before this runs.
        if (mWindowFullscreenMode == null) {
            // On API 19+ the video screen hides both bars, and the LAYOUT_ flags keep the content
            // laid out as if the bars were hidden, so showing them does not resize it.
            // Interstitials and older devices get STATUS_ONLY.
            if (mFullscreenType != INTERSTITIAL_FULLSCREEN_TYPE && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mWindowFullscreenMode = FullscreenMode.FULL;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Sticky immersive mode: bars the user swipes in hide again by themselves,
                        // and the flags stay set.
                        mSystemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }

                }
            } else {
                mWindowFullscreenMode = FullscreenMode.STATUS_ONLY;
            }
        }

        switch (mWindowFullscreenMode) {
            case FULL:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.getWindow().getDecorView().setSystemUiVisibility(mSystemUiVisibility);
                }
                break;
            case STATUS_ONLY:
                // requestWindowFeature only works before setContentView, which is why this method
                // runs first in both init paths.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN );
                }
                break;
            default:
                // do nothing
        }

    }

    /**
     * Shows the content's blurred drawable at once. If a background image URL is set, Picasso then
     * loads it, and the bitmap replaces the background as a MelsadexPicassoDrawable built with the
     * blurred drawable; a failed load keeps the blurred one. The cast expects a
     * FullscreenAdContent.
     */
    @SuppressWarnings("deprecation")
    private void setBackground() {
        // Set backgroundView
        mNativeVideoLayoutBackground = ((FullscreenAdContent) mAdContent).getBackgroundBlurred();
        ViewUtils.setBackground(mNativeVideoLayout, mNativeVideoLayoutBackground);

        if (mAdContent.getAdContentData().getBackgroundImage() != null && !mAdContent.getAdContentData().getBackgroundImage().isEmpty()) {
            Picasso.with(this).load(mAdContent.getAdContentData().getBackgroundImage()).into(mBackgroundTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    MelsadexPicassoDrawable drawable = new MelsadexPicassoDrawable(FullscreenActivity.this, bitmap,
                            mNativeVideoLayoutBackground);
                    ViewUtils.setBackground(mNativeVideoLayout, drawable);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // do nothing
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // do nothing
                }
            });
        }
    }

    // <editor-fold desc="NativeVideoPlayerListener">
    @Override
    public void nativeVideoPlayerIsLoaded() {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerViewAttached() {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerOnError(Exception e) {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerWillStartPlaying() {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerDidStartPlaying() {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerDidTouch() {
        // touching the video closes the activity, unless the content is a FullscreenAdContent
        if (! (mAdContent instanceof FullscreenAdContent)) {
            this.finish();
        }
    }

    @Override
    public void nativeVideoPlayerDidTouchBackground() {
        // same behavior as a touch on the video
        this.nativeVideoPlayerDidTouch();
    }

    /**
     * Closes when playback ends; on the video screen the listener is removed here and again by
     * finish().
     */
    @Override
    public void nativeVideoPlayerFinishPlaying() {
        if (mFullscreenType == NATIVE_FULLSCREEN_TYPE) {
            this.mPlayer.removePlayerListener(this);
        }
        this.finish();
    }

    @Override
    public void nativeVideoPlayerPublishProgress(long second) {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerWillChangeFullscreenMode() {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerDidMute() {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerDidUnmute() {
        // do nothing
    }

    /**
     * A skip closes only the video screen; every other type ignores it.
     */
    @Override
    public void nativeVideoPlayerDidSkip() {
        if (mFullscreenType == NATIVE_FULLSCREEN_TYPE) {
            this.mPlayer.removePlayerListener(this);
            this.finish();
        }
    }
    // </editor-fold>

    /**
     * Called by AdView when it closes.
     *
     * @return always true
     */
    @Override
    public boolean handleClose() {
        // this method may be called more than once

        if (mAdViewClosing) {
            // A close is already under way, from finish() or an earlier call, so no second finish
            // is needed.
            return true;
        }

        // For an interstitial, finish() already set the flag before notifying the AdView; setting
        // it again here covers the other types.
        finish();
        mAdViewClosing = true;
        return true;
    }
}
