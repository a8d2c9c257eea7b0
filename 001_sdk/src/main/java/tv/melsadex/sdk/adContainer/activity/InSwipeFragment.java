/*
 * Plays a registered ad's video inside a fragment. onCreateView builds a SimpleAdContentVideoView,
 * and onViewCreated finds the content by the "adcontent_id" argument and configures the view with
 * its data. onResume attaches the content's shared player to this view and starts it automatically
 * when the view is on screen. onPause stops listening and skips any running playback, and
 * onDestroyView removes the countdown and stops screen-state tracking. When the skip countdown
 * ends, the skip button is displayed.
 */
package tv.melsadex.sdk.adContainer.activity;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContent.ui.view.AdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.SimpleAdContentVideoView;
import tv.melsadex.sdk.adContent.util.CountdownListener;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.utils.MelsadexRes;

/**
 * InSwipeFragment
 * Class used for inSwipe
 */
public class InSwipeFragment extends Fragment implements MelsadexVideoPlayerListener, CountdownListener {

    /**
     * Created in onViewCreated and stopped in onDestroyView.
     */
    private ApplicationVisibility applicationVisibility;
    private AdContentVideoView videoView;
    private MelsadexVideoPlayer videoPlayer;
    private AdContent adContent;
    private TextView skipTextView;
    /**
     * Set to true when the screen turns off. It is cleared at the end of each onResume that has
     * content, and in onDestroyView. While true, the next resume skips attaching and playing.
     */
    private boolean fromLockedScreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built with the application context rather than the activity.
        videoView = new SimpleAdContentVideoView(getActivity().getApplicationContext());
        videoView.setViewHierarchy();
        videoView.setBackgroundColor(Color.BLACK);
        return videoView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // getInt returns 0 when the argument is absent, and 0 is then looked up in the registry.
        Integer contentId = arguments.getInt("adcontent_id");

        // Looked up before the content check, so the skip text view is found even when the content
        // is missing.
        skipTextView = (TextView) view.findViewById(MelsadexRes.getResId(getActivity(),"id","melsadex_ButtonSkipTextView"));

        adContent = AdContentRegistry.getAdContent(contentId);

        if (adContent == null) {
            new NullPointerException("Unable to get AdContent from Registry : null AdContent").printStackTrace();
            // Returning here leaves videoPlayer null, so onResume and onPause do nothing for this
            // fragment.
            return;
        }
        ConsoleLog.d("InSwipeFragment", "onViewCreated : contentId : " + Integer.toString(contentId));
        videoPlayer = adContent.getVideoPlayer();

        videoView.configure(this.adContent.getAdContentData());
        applicationVisibility = new ApplicationVisibility(getActivity(), new ApplicationVisibility.VisibilityListener() {
            @Override
            public void onUserPresent() {
                ConsoleLog.d("InSwipeFragment", "onVisible : nothing to do");
            }
            @Override
            public void onScreenOff() {
                fromLockedScreen = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer != null && adContent != null) {
            // The fragment attaches only when the player is not attached, and adds its listener in
            // the same step. A player attached elsewhere is left alone.
            if (!videoPlayer.isAttached()) {
                videoPlayer.addListener(this);

                if (!fromLockedScreen) {
                    ConsoleLog.d("InSwipeFragment", "onResume attach");
                    adContent.attachToContainer(videoView);
                    videoView.setControlVisibility(View.VISIBLE);
                    adContent.addCountdown(skipTextView, this);
                    Rect currentViewRect = new Rect();
                    // getGlobalVisibleRect returns false when no part of the view is on screen. In
                    // that case automatic playback does not start on this resume.
                    boolean currentViewVisible = videoView.getGlobalVisibleRect(currentViewRect);
                    if (currentViewVisible && adContent != null) {
                        if (adContent.getPlaybackControl() == AdContent.PlaybackControl.AUTOMATIC) {
                            videoPlayer.play();
                        }
                    }
                }
            } else if (adContent.getContainer() == videoView) {
                // Still attached to this fragment's view: only the listener removed in onPause is
                // added back.
                videoPlayer.addListener(this);
            }
            // Cleared even when it blocked the attach, so only the first resume after the screen
            // turns off is skipped.
            fromLockedScreen = false;
        }
    }

    /**
     * Called when fragment is going to background
     * Stops listening to the player and skips a running playback
     */
    @Override
    public void onPause() {
        super.onPause();
        ConsoleLog.d("InSwipeFragment", "onPause");
        if (videoPlayer != null && adContent != null) {
            videoPlayer.removeListener(this);
            if (adContent.isPlaying()) {
                // A running playback is skipped rather than paused when the fragment leaves the
                // foreground.
                adContent.skipPlayback();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ConsoleLog.d("InSwipeFragment", "onDestroyView");
        fromLockedScreen = false;
        if (adContent != null) {
            adContent.removeCountdown(skipTextView, this);
        }
        if (applicationVisibility != null) {
            applicationVisibility.stop();
        }
    }

    public static String getTagName() {
        return InSwipeFragment.class.getSimpleName();
    }

    @Override
    public void onVideoPrepared() {
    }

    @Override
    public void onPlayingStarted() {
        // Called every time playback starts
        ConsoleLog.d("InSwipeFragment", "nativeVideoPlayerDidStartPlaying");
        // The countdown is added on every playback start as well as in onResume.
        adContent.addCountdown(skipTextView, this);
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoCompleted() {
    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight, float heightScale) {
    }

    @Override
    public void onVideoPaused() {
    }

    @Override
    public void onPlayerError(Exception e) {
    }

    @Override
    public void onVisibilityChanged(boolean visibile) {
    }

    @Override
    public void onProgress(long progress) {
    }

    @Override
    public void onCountdownFinished() {
        ConsoleLog.d("InSwipeFragment", "countDownFinished");
        if(videoView != null) {
            // The countdown only shows the skip button. Skipping itself is left to the view.
            videoView.displaySkipButton(true);
        }
    }

}
