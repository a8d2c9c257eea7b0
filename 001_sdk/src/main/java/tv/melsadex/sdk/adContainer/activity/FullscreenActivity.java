/*
 * Shows a registered ad content fullscreen inside an activity. onCreate finds the content in
 * AdContentRegistry by the "adcontent_id" extra and settles a display type from the
 * "fullscreen_type" extra. For the VAST type (3) it builds a SimpleAdContentVideoView, attaches
 * the content and its shared video player to it, and registers this activity as their listener.
 * The enter and exit animations are chosen from the content configuration's activityTransition
 * value, in onCreate and in finish. videoView, videoPlayer, adContent, fullscreenMode and
 * systemUiVisibility are not declared here, so they come from BaseFullscreenActivity and are
 * shared with it.
 */
package tv.melsadex.sdk.adContainer.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tv.melsadex.adserver.adData.AdContentData;
import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.adContent.FullNativeVideoAdContent;
import tv.melsadex.sdk.adContent.FullscreenAdContent;
import tv.melsadex.sdk.adContent.NativeVideoAdContent;
import tv.melsadex.sdk.adContent.ui.view.SimpleAdContentVideoView;
import tv.melsadex.sdk.util.MelsadexPicassoDrawable;
import tv.melsadex.sdk.util.ViewUtils;
import tv.melsadex.utils.MelsadexRes;

/**
 * FullscreenActivity
 * Activity used for Banner or Fullscreen
 * Refer to {@link tv.melsadex.sdk.adContent.FullNativeVideoAdContent}
 */
public class FullscreenActivity extends BaseFullscreenActivity {

    /**
     * Used as the log tag and inside the error messages built in onCreate.
     */
    public static String logTag = FullscreenActivity.class.getSimpleName();
    /**
     * Set in onCreate. It defaults to 1 and is turned into 3 when the creative data is VAST.
     * onConfigurationChanged, applyFullscreenMode, onHostStop and onHostStart branch on it.
     */
    private int fullscreenType;
    /**
     * Holds the last drawable returned by FullscreenAdContent.getBackgroundDrawable. It stays null
     * until loadBackground runs and finds one, and onConfigurationChanged reloads the background
     * only when it is non-null.
     */
    private Drawable backgroundDrawable;

    // Fullscreen types: 0 = banner, 1 = fullscreen, 3 = VAST
    public static String fullscreenTypeExtra =  "fullscreen_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final Intent intent = getIntent();

        // A missing extra gives id 0, which is then looked up like any other id.
        Integer contentId = intent.getIntExtra("adcontent_id", 0);
        adContent = AdContentRegistry.getAdContent(contentId);

        if (adContent == null) {
            new NullPointerException("Unable to get AdContent from Registry : null AdContent #" + Integer.toString(contentId)).printStackTrace();
            // Nothing can be shown without content, so the activity closes at once. super.onCreate
            // still runs, as every activity must call it.
            this.finish();
            super.onCreate(savedInstanceState);
            return;
        }

        // A missing extra falls back to type 1, the plain fullscreen type.
        fullscreenType = intent.getIntExtra(fullscreenTypeExtra, 1);

        // Sets the activity transition
        if (fullscreenType == 1) {
            // activityTransition 1 slides the activity in from the right and 2 fades it in
            // quickly. Any other value slides it up from the bottom. finish plays the matching
            // exit animation for each value.
            switch (adContent.getConfiguration().activityTransition) {
                case 1:
                    overridePendingTransition(MelsadexRes.getResId(this, "anim", "slide_right_to_left"), MelsadexRes.getResId(this, "anim", "hold"));
                    break;
                case 2:
                    overridePendingTransition(MelsadexRes.getResId(this, "anim", "fade_in_fast"), MelsadexRes.getResId(this, "anim", "hold_fast"));
                    break;
                default:
                    overridePendingTransition(MelsadexRes.getResId(this, "anim", "slide_bottom_to_top"), MelsadexRes.getResId(this, "anim", "hold"));
                    break;
            }
        }

        // Settles the type before super.onCreate. Type 0 and unknown values finish the activity,
        // type 1 with VAST creative data becomes 3, and type 3 is kept as is.
        switch (fullscreenType) {
            case 0:
                // TODO when Fullscreen Banner is implemented
                ConsoleLog.e(logTag, "Banner not implemented yet");
                this.finish();
                break;
            case 1:
                if (adContent.getAdContentData().getCreativeDataType() == AdContentData.CreativeDataType.CreativeDataVast) {
                    // VAST creatives are shown as the VAST fullscreen type
                    fullscreenType = 3;
                }
                break;
            case 3:
                // do nothing
                break;
            default:
                ConsoleLog.e(logTag, "Wrong fullscreen type passed");
                new ExceptionInInitializerError("Wrong fullscreen type passed to " + logTag).printStackTrace();
                this.finish();
                break;
        }

        super.onCreate(savedInstanceState);

        // Content initialisation depends on BaseFullscreenActivity fields
        switch (fullscreenType) {
            case 3:
                // Only type 3 builds a view here. Type 0 only logs, and any other type throws the
                // error below.
                this.initVideoView();
                // Re-applies the fullscreen flags when the status bar shows up again
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final View decorView = getWindow().getDecorView();
                    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The listener fires on every system UI change. Once the fullscreen
                            // flag has been cleared, it reapplies the flags built in
                            // applyFullscreenMode so the bars hide again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(systemUiVisibility);
                            }
                        }
                    });
                }
                break;
            case 0:
                // TODO when Fullscreen Banner is implemented
                ConsoleLog.e(logTag, "Banner not implemented yet");
                break;
            default:
                ConsoleLog.e(logTag, "Wrong fullscreen type passed");
                throw new ExceptionInInitializerError("Wrong fullscreen type passed to " + logTag);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tab opens on every resume and closes in onPause, so it is only open while this
        // activity is in the foreground.
        if (adContent != null && adContent instanceof FullNativeVideoAdContent) {
            ((FullNativeVideoAdContent) adContent).openChromeTab();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adContent != null && adContent instanceof FullNativeVideoAdContent) {
            ((FullNativeVideoAdContent) adContent).closeChromeTab();
        }
    }

    /**
     * Called when screen orientation changed
     * Use to update container background when needed
     * @param newConfig the new configuration
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = newConfig.orientation;
        // Background handling applies to every type except 1. In portrait the background is
        // rebuilt, but only if one was loaded before. In landscape it is replaced by plain black.
        if(fullscreenType != 1) {
            if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait mode
                if(backgroundDrawable != null) {
                    // backgroundDrawable can be non-null only after loadBackground has run. That
                    // happens only for FullscreenAdContent, so the cast inside loadBackground
                    // holds here.
                    loadBackground();
                }
            } else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape mode
                videoView.setBackgroundColor(Color.BLACK);
            }
        }
    }

    @Override
    public void finish() {
        // The exit animation is overridden after super.finish so that it applies to this closing
        // activity.
        super.finish();

        // Sets the activity transition
        if (adContent instanceof FullscreenAdContent) {
            switch (adContent.getConfiguration().activityTransition) {
                case 1:
                    overridePendingTransition(MelsadexRes.getResId(this, "anim", "hold"), MelsadexRes.getResId(this, "anim", "slide_left_to_right"));
                    break;
                case 2:
                    overridePendingTransition(MelsadexRes.getResId(this, "anim", "hold"), MelsadexRes.getResId(this, "anim", "fade_out"));
                    break;
                default:
                    overridePendingTransition(MelsadexRes.getResId(this, "anim", "hold"), MelsadexRes.getResId(this, "anim", "slide_top_to_bottom"));
                    break;
            }
        }
    }

    /**
     * Inits video view
     */
    private void initVideoView() {
        // Init adView
        videoView = new SimpleAdContentVideoView(this);
        videoView.setFullScreenViewHierarchy();
        videoView.setBackgroundColor(Color.BLACK);
        // The video view becomes the whole content of the activity, on a black background until a
        // background is loaded.
        setContentView(videoView);

        // Init player
        videoPlayer = adContent.getVideoPlayer();

        // Load Background
        if (adContent instanceof FullscreenAdContent) {
            // Only FullscreenAdContent gets a background, because loadBackground casts adContent
            // to that type.
            loadBackground();
        }

        // The content is attached to the view before listeners are added and before the view is
        // configured with the ad data.
        adContent.attachToContainer(videoView);

        adContent.setExternalListener(this);
        videoPlayer.addListener(this);

        // Restore state
        if (adContent instanceof NativeVideoAdContent && adContent.isEnded()) {
            adContent.setVisible(true);
        }

        videoView.configure(adContent.getAdContentData());
        videoView.setControlVisibility(View.VISIBLE);

        // Other content types that are not playing are switched into fullscreen mode here.
        if (!(adContent instanceof FullscreenAdContent) && !adContent.isPlaying()) {
            adContent.setFullscreen(true);
        }

        setGoneDisplayedView();
    }

    @Override
    protected void applyFullscreenMode() {
        // FULL mode is used only for types other than 1 on API levels above 18. For example, type
        // 3 on API 19 gets every flag below, including immersive sticky. Everything else gets
        // STATUS_ONLY.
        if (fullscreenType != 1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // fullscreen only for android versions > 4.3
            fullscreenMode = BaseFullscreenActivity.FullscreenMode.FULL;

            // Hides the status bar and the nav bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The flags are rebuilt from 0 on each call, so flags from an earlier call cannot
                // linger.
                systemUiVisibility = 0;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
                systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // for kitkat and later, apply sticky immersive mode
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            }

        } else {
            fullscreenMode = BaseFullscreenActivity.FullscreenMode.STATUS_ONLY;
        }
    }

    /**
     * Loads background
     */
    private void loadBackground() {
        // Background color/gradient
        backgroundDrawable = ((FullscreenAdContent) adContent).getBackgroundDrawable();
        // A null drawable leaves the view's current background unchanged.
        if(backgroundDrawable != null){
            ViewUtils.setBackground(videoView, backgroundDrawable);
        }

        // Background Image
        if(adContent.getAdContentData().getBackgroundImage() != null && !adContent.getAdContentData().getBackgroundImage().isEmpty()){
            // Picasso loads the image asynchronously. On success the bitmap is combined with
            // backgroundDrawable, which may be null, into one drawable. On failure the gradient or
            // colour set above stays.
            Picasso.with(this)
                    .load(adContent.getAdContentData().getBackgroundImage())
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            MelsadexPicassoDrawable backgroundImage = new MelsadexPicassoDrawable(FullscreenActivity.this, bitmap, backgroundDrawable);
                            ViewUtils.setBackground(videoView, backgroundImage);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
        }
    }

    @Override
    public void onHostStop() {
        // Only the VAST type stops listening to the player when the host stops. Other types leave
        // the listener in place.
        if (fullscreenType == 3) {
            videoPlayer.removeListener(this);
        }
    }

    @Override
    public void onHostStart() {
        if (fullscreenType == 3) {
            // The base class's start handling runs only for the VAST type, mirroring onHostStop.
            super.onHostStart();
        }
    }
}
