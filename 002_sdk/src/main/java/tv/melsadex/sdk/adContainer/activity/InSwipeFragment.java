/*
 * Shows a native video ad as a fragment page: the view is a SimpleNativeVideoLayout, and the
 * player is taken from the NativeVideoAdContent registered under the ADCONTENT_ID argument.
 * onViewCreated resolves the content and the player. onResume attaches the player and starts it
 * when the page is on screen and playback is automatic. onPause drops the listener and pauses
 * playback. An ApplicationVisibility watcher records when the app was hidden, and the next resume
 * then only re-adds the listener, without reattaching or starting.
 */
package tv.melsadex.sdk.adContainer.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.layout.NativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.SimpleNativeVideoLayout;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.adContent.NativeVideoAdContent;
import tv.melsadex.sdk.adContent.util.SkipCountdownManager;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.ApplicationVisibility;

public class InSwipeFragment extends Fragment implements MelsadexVideoPlayerListener {

    private static final String LOG_TAG = "InSwipeFragment";

    public static final String ADCONTENT_ID = "adcontent_id";

    /**
     * Set when the app is hidden. The next onResume skips the attach and start, then clears it.
     */
    private boolean mIsFromLockedScreen = false;

    private AdContent mAdContent;
    private MelsadexVideoPlayer mPlayer;
    private NativeVideoLayout mNativeVideoLayout;

    /**
     * Created in onViewCreated and cleared in onDestroyView.
     */
    private ApplicationVisibility mApplicationVisibility;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mNativeVideoLayout = new SimpleNativeVideoLayout(getActivity().getApplicationContext());
        this.mNativeVideoLayout.setViewHierarchy();
        return mNativeVideoLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The arguments must carry the content id; a missing key yields 0.
        int adContentId = getArguments().getInt(ADCONTENT_ID);
        mAdContent = AdContentRegistry.getAdContent(adContentId);

        // Without its content the page stays empty: no player is taken, so resume and pause
        // have nothing to do.
        if (mAdContent == null) {
            new NullPointerException("Unable to get AdContent from Registry : null AdContent").printStackTrace();
            return;
        }

        MelsadexLog.d(LOG_TAG, "onViewCreated : contentId : " + Integer.toString(adContentId));

        // The content is fetched again and cast, so a content that is not a NativeVideoAdContent
        // throws ClassCastException.
        mPlayer = ((NativeVideoAdContent) AdContentRegistry.getAdContent(adContentId)).getPlayer();
        mNativeVideoLayout.configure(mAdContent.getAdContentData());
        mApplicationVisibility = new ApplicationVisibility(getActivity(),
                new ApplicationVisibility.VisibilityListener() {
                    @Override
                    public void onVisible() {
                        MelsadexLog.d(LOG_TAG, "onVisible : nothing to do");
                    }

                    @Override
                    public void onHidden() {
                        mIsFromLockedScreen = true;
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();
        // A released player is neither reattached nor given the listener, but mIsFromLockedScreen
        // is still cleared below.
        if (null != mPlayer && !mPlayer.isReleased()) {
            mPlayer.addPlayerListener(this);

            if (!mIsFromLockedScreen) {
                MelsadexLog.d(LOG_TAG, "onResume attach");
                mPlayer.attach(getActivity().getApplicationContext(), mNativeVideoLayout);
                mNativeVideoLayout.setControlVisibility(View.VISIBLE);
                Rect rectBounds = new Rect();
                // getGlobalVisibleRect returns false when no part of the layout is on screen, so a
                // page out of view attaches the player but does not autoplay.
                if (mNativeVideoLayout.getGlobalVisibleRect(rectBounds)
                        && mAdContent != null
                        && mAdContent.getPlaybackControl() == AdContent.PlaybackControl.AUTOMATIC) {

                    mPlayer.start();
                }
            }
        }
        // Cleared on every resume, so only the first resume after the app was hidden is skipped.
        mIsFromLockedScreen = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        MelsadexLog.d(LOG_TAG, "onPause");
        // mPlayer is set only when the content was found, so mAdContent is non-null past this
        // check.
        if (null == mPlayer) {
            return;
        }
        // Removed on every pause and added back on resume, so the content's player calls this page
        // only while it is resumed.
        mPlayer.removePlayerListener(this);
        if (mAdContent.isPlaying()) {
            mAdContent.requestPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsFromLockedScreen = false;
        if (null != mApplicationVisibility) {
            mApplicationVisibility.clear();
        }
    }

    public static String getFragmentTag() {
        return InSwipeFragment.class.getSimpleName();
    }

    // NativeVideoPlayer Listener

    @Override
    public void nativeVideoPlayerIsLoaded() {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerViewAttached() {
        // do nothing here
    }

    @Override
    public void nativeVideoPlayerOnError(Exception e) {
        // do nothing
    }

    @Override
    public void nativeVideoPlayerWillStartPlaying() {

    }

    @Override
    public void nativeVideoPlayerDidStartPlaying() {
        // The skip countdown is set up when playback starts, on the skip container found by
        // resource name, and the skip button is shown when the countdown ends.
        mAdContent.maybeSetSkipCountdown(mNativeVideoLayout.findViewById(MelsadexRes.getResId(getActivity(),
                "id", "melsadex_ButtonSkipContainer")));
        mAdContent.registerSkipTextView(
                (TextView) mNativeVideoLayout.findViewById(MelsadexRes.getResId(getActivity(),
                        "id", "melsadex_ButtonSkipTextView")),
                new SkipCountdownManager.SkipCountdownListener() {
                    @Override
                    public void skipCountDownFinished() {
                        InSwipeFragment.this.mNativeVideoLayout.displaySkipButton(true);
                    }
                }
        );
    }

    @Override
    public void nativeVideoPlayerDidTouch() {
        // do nothing for in swipe
    }

    @Override
    public void nativeVideoPlayerDidTouchBackground() {
        // do nothing for in swipe
    }

    @Override
    public void nativeVideoPlayerFinishPlaying() {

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

    @Override
    public void nativeVideoPlayerDidSkip() {

    }
}
