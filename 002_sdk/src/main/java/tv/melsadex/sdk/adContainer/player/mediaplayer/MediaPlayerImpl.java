/*
 * Plays a single ad media file through Android's MediaPlayer onto a surface view inside a host
 * view group, and relays player, surface, button and touch events to a list of listeners. The
 * expected order is: construct, init() to create the player and set its source, preLoad() to
 * prepare it asynchronously, attach() to bind views and the surface callback, then start(), and
 * finally release(). mCurrentState tracks what the player has reached, mTargetState what was last
 * asked for, and mAutoPlay holds a pending play request. maybeStartPlayback fulfils that request
 * once both onPrepared has fired and the surface is valid, in whichever order they arrive. A
 * one-second handler polls the playback position and reports progress to the first listener.
 */
package tv.melsadex.sdk.adContainer.player.mediaplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.player.MelsadexSurfaceView;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adServer.adObject.MediaFile;
import tv.melsadex.sdk.util.MuteButton;
import tv.melsadex.sdk.util.NumberUtils;
import tv.melsadex.sdk.util.ViewUtils;

/**
 * One object serves as the surface callback, the touch listener and all five MediaPlayer
 * listeners, so every callback reads and writes the same state fields.
 */
public class MediaPlayerImpl implements MelsadexVideoPlayer, SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {

    private static final String LOG_TAG = "MediaPlayerImpl";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private Context mContext;
    private MediaFile mMediaFile;
    private MediaPlayer mPlayer;
    private Handler mSeekHandler;
    private ViewGroup mRootViewGroup;

    private MuteButton mMuteButton;
    private ImageButton mSkipButton;
    private View.OnClickListener mMuteButtonListener;
    private View.OnClickListener mSkipButtonListener;
    /**
     * Position in milliseconds last reported by the progress poller; an unchanged position means
     * nothing is published on that tick.
     */
    private long mLastPosition;
    /**
     * Caches the last duration read so getDuration can still answer in the IDLE and ERROR states,
     * including after release() sets IDLE.
     */
    private long mDuration;
    /**
     * Copy-on-write lets listeners be added or removed while a callback loop iterates.
     * onCompletion sets it to null, so every notifier checks for null first.
     */
    private CopyOnWriteArrayList<MelsadexVideoPlayerListener> mNativeVideoPlayerListenerList;

    /**
     * Pending play request: start() sets it, and it is cleared once playback really starts, or by
     * pause() and surfaceDestroyed.
     */
    private boolean mAutoPlay = false;
    private boolean mIsFullscreen = false;
    /**
     * Becomes true on the first onPrepared and never goes back to false; it gates the one-time
     * loaded callback, stop() in release, and the PREPARED restore in attach.
     */
    private boolean mIsReady = false;
    private boolean mIsMute = false;
    private boolean mSurfaceCreated = false;

    private boolean mRatioAlreadyCalculated = false;

    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    private float mVideoWidthHeightRatio;
    protected ViewGroup mVideoContainerView;

    private MelsadexSurfaceView mSurfaceView;

    /**
     * Only stores its inputs and seeds the listener list with the given listener; no MediaPlayer
     * exists until init() runs.
     */
    public MediaPlayerImpl(Context context, MediaFile mediaFile, MelsadexVideoPlayerListener nativeVideoPlayerListener) {
        mContext = context;
        mMediaFile = mediaFile;
        mNativeVideoPlayerListenerList = new CopyOnWriteArrayList<>();
        mNativeVideoPlayerListenerList.add(nativeVideoPlayerListener);

        mMuteButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsMute) {
                    unMute();
                } else {
                    mute();
                }
            }
        };

        mSkipButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mNativeVideoPlayerListenerList) {
                    for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                        listener.nativeVideoPlayerDidSkip();
                    }
                }
            }
        };
    }

    @Override
    public void init() {
        // If setting the data source throws, the error is passed to the listeners and setup
        // carries on, so the callbacks below are still registered.
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mPlayer.setDataSource(mContext, mMediaFile.getMediaFileURI());
        } catch (IOException e) {
            e.printStackTrace();
            if (null != mNativeVideoPlayerListenerList) {
                for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                    listener.nativeVideoPlayerOnError(e);
                }
            }
        }
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
    }

    @Override
    public void attach(Context context, ViewGroup viewGroup) {
        Log.d(LOG_TAG, "attach");
        // attach may run again with a new context and view group. It dereferences mPlayer, so
        // init() must already have been called.
        mContext = context;
        mRootViewGroup = viewGroup;

        // Sets the state to PREPARED once the player has been prepared. This lets maybeStartPlayback
        // start as soon as a valid surface exists; before that, onPrepared starts it.
        if (mIsReady) mCurrentState = STATE_PREPARED;

        // Detaches any earlier surface first; a surface that is still valid is set again at the
        // end of this method.
        mPlayer.setDisplay(null);

        // Views are looked up by resource name; when the layout has no surface view, one is
        // inflated, centred and added to the container below.
        mSurfaceView = (MelsadexSurfaceView) mRootViewGroup.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_VideoSurfaceLayout"));
        mVideoContainerView = (ViewGroup) mRootViewGroup.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_VideoContainerFrameLayout"));

        mMuteButton = (MuteButton) mRootViewGroup.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_ButtonMute"));
        mSkipButton = (ImageButton) mRootViewGroup.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_ButtonSkip"));
        // setButtonListener dereferences the mute and skip buttons without null checks, so the
        // layout must contain both.
        setButtonListener();

        if (null == mSurfaceView) {
            //Creating a surface for the native Media Player instance.
            Log.d(LOG_TAG, "attach: Creating a SurfaceView");
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the root without attaching gives the view layout params from the
            // root; the cast below requires those to be FrameLayout params.
            mSurfaceView = (MelsadexSurfaceView) layoutInflater.inflate(MelsadexRes.getResId(mContext, "layout", "melsadex_nativevideolayout_surfaceview"), mRootViewGroup, false);
            // Surface
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            mSurfaceView.setLayoutParams(lp);
            mVideoContainerView.addView(mSurfaceView);
            mVideoContainerView.requestLayout();
        }

        // Removing before adding keeps repeated attach calls from registering this callback twice
        // on the same holder.
        mSurfaceView.getHolder().removeCallback(this);
        mSurfaceView.getHolder().addCallback(this);

        // Each attach starts from a 16:9 default and pushes it to the surface view until
        // onVideoSizeChanged supplies a real size.
        mVideoWidthHeightRatio = (float) NumberUtils.round(16.0f / 9.0f, 3.0);
        updateVideoRatio();
        // A freshly inflated view already has a parent from the addView above, so this only adds a
        // found view that has none.
        if (null == mSurfaceView.getParent()) {
            mVideoContainerView.addView(mSurfaceView);
        }

        mRootViewGroup.setOnTouchListener(this);

        // A surface that survived an earlier attach will not fire surfaceCreated again, so the
        // display is set here directly.
        if (mSurfaceView.isSurfaceCreated() && null != mPlayer && mSurfaceView.getHolder().getSurface().isValid()) {
            Log.d(LOG_TAG, "setDisplay reusing last surface");
            mPlayer.setDisplay(mSurfaceView.getHolder());
        }
    }

    @Override
    public void updateVideoRatio() {
        // Has no effect before attach has set mSurfaceView.
        if (null != mSurfaceView) {
            mSurfaceView.setVideoWidthHeightRatio(mVideoWidthHeightRatio);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // The ratio is taken from the first known size only, and later size changes are
        // ignored. For example, 1280x720 gives 1.778. A 0x0 size means not yet known.
        if (!mRatioAlreadyCalculated && width > 0 && height > 0 && mVideoWidthHeightRatio != (float) width / height) {
            mVideoWidthHeightRatio = (float) width / height;
            mRatioAlreadyCalculated = true;
        }
        updateVideoRatio();
    }

    @Override
    public void preLoad() {

        // The result arrives later through onPrepared or onError; init() must have run first.
        mPlayer.prepareAsync();
    }

    @Override
    public void start() {
        // Plays at once when prepared and the surface is valid; otherwise the request waits for
        // onPrepared or surfaceCreated.
        mAutoPlay = true;
        maybeStartPlayback();
    }

    @Override
    public void pause() {
        mAutoPlay = false;
        if (!isReleased()) {
            // The player is paused only in a started state and while it is actually playing;
            // mTargetState becomes PAUSED either way.
            if (mCurrentState != STATE_IDLE && mCurrentState != STATE_ERROR && mCurrentState != STATE_PREPARING && mPlayer.isPlaying()) {
                mPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public void mute() {
        mIsMute = true;
        // Calls mPlayer directly, so mute must come before release(). mIsMute is kept so attach
        // and surfaceCreated can restore the button state.
        mPlayer.setVolume(0, 0);

        if (null != mMuteButton) {
            mMuteButton.setMuted(true);
        }
        if (null != mNativeVideoPlayerListenerList) {
            for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                listener.nativeVideoPlayerDidMute();
            }
        }
    }

    @Override
    public void unMute() {
        mIsMute = false;
        // Full volume on both channels; like mute, it needs a live player.
        mPlayer.setVolume(1, 1);
        if (null != mMuteButton) {
            mMuteButton.setMuted(false);
        }
        if (null != mNativeVideoPlayerListenerList) {
            for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                listener.nativeVideoPlayerDidUnmute();
            }
        }
    }

    @Override
    public void release() {
        if (mPlayer != null) {
            Log.d(LOG_TAG, "release");
            // stop() is refused before the player is prepared and in the error state; reset() and
            // release() are not.
            boolean stoppable = mIsReady && mCurrentState != STATE_ERROR;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;

            // Listeners are removed before stop/reset so teardown produces no callbacks into this
            // object. A second release() skips this whole block because mPlayer is already null.
            mPlayer.setOnErrorListener(null);
            mPlayer.setOnInfoListener(null);
            mPlayer.setOnVideoSizeChangedListener(null);
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnCompletionListener(null);

            if (stoppable) mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        // Runs even when the player was already released, once the player has been shown.
        if (null != mSurfaceView) mSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean isReleased() {
        return null == mPlayer;
    }

    @Override
    public boolean isPlaying() {
        // Also true while a play request is still pending, for example after start() but before
        // onPrepared, when mAutoPlay is set and the player is not yet playing.
        if (mPlayer != null && (mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING && mPlayer.isPlaying())) {
            return true;
        } else if (mCurrentState != STATE_ERROR && mPlayer != null && !mPlayer.isPlaying() && mAutoPlay) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isFullscreen() {
        return mIsFullscreen;
    }

    @Override
    public long getDuration() {
        // The player is queried only past IDLE and outside ERROR; before onPrepared this returns
        // the default 0.
        if (mCurrentState != STATE_IDLE && mCurrentState != STATE_ERROR) {
            mDuration = mPlayer.getDuration();
        }
        return mDuration;
    }

    @Override
    public void addPlayerListener(MelsadexVideoPlayerListener listener) {
        // Rebuilds the list if onCompletion has dropped it, so listeners added after completion
        // receive events again.
        if (null == mNativeVideoPlayerListenerList) {
            mNativeVideoPlayerListenerList = new CopyOnWriteArrayList<>();
        }
        mNativeVideoPlayerListenerList.add(listener);
    }

    @Override
    public void removePlayerListener(MelsadexVideoPlayerListener listener) {
        if (null != mNativeVideoPlayerListenerList) {
            mNativeVideoPlayerListenerList.remove(listener);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surfaceCreated");

        if (mSurfaceView != null) {
            mSurfaceView.setSurfaceCreated(true);
        }

        if (null != mNativeVideoPlayerListenerList) {
            for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                listener.nativeVideoPlayerViewAttached();
            }
        }

        MuteButton muteButton = (MuteButton) mRootViewGroup.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_ButtonMute"));
        muteButton.setMuted(mIsMute);

        if (null != mPlayer) {
            // mSeekHandler is never cleared, so the poller is started at most once per instance.
            if (mSeekHandler == null) {
                startPlayerTimeListener();
            }
            mPlayer.setDisplay(holder);

            if (mAutoPlay) {
                start();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(LOG_TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surfaceDestroyed");

        if (null != mPlayer) {
            mAutoPlay = false;
            if (mSurfaceView.getHolder() == holder) {
                pause();
            }
        }

        // Clearing the flag keeps attach from reusing a surface that no longer exists.
        if (null != mSurfaceView) {
            mSurfaceView.setSurfaceCreated(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        String error = "onError what:" + Integer.toString(what) + " extra:" + Integer.toString(extra);
        Log.e(LOG_TAG, error);
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;

        if (null != mNativeVideoPlayerListenerList) {
            for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                listener.nativeVideoPlayerOnError(new Exception("MediaPlayer "+error));
            }
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false leaves every info event unhandled.
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        onVideoSizeChanged(width, height, 0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "onPrepared");

        mCurrentState = STATE_PREPARED;
        mTargetState = STATE_PREPARED;

        // The loaded callback fires only on the first preparation, even if the player prepares
        // again.
        if (!mIsReady) {
            mIsReady = true;

            if (null != mNativeVideoPlayerListenerList) {
                for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                    listener.nativeVideoPlayerIsLoaded();
                }
            }
        }
        if (mAutoPlay) {
            maybeStartPlayback();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Listeners are notified and then the list is dropped, so touches, progress and buttons
        // report nothing more until addPlayerListener is called.
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState = STATE_PLAYBACK_COMPLETED;

        if (null != mNativeVideoPlayerListenerList) {
            for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                listener.nativeVideoPlayerFinishPlaying();
            }
            mNativeVideoPlayerListenerList = null;
        }
    }

    private void maybeStartPlayback() {
        // Requires a pending request, a valid surface and a state past IDLE. For example, start()
        // before preparation finds IDLE and falls to the else branch; onPrepared then sets
        // PREPARED, sees mAutoPlay and starts. Listeners hear about the start before
        // mPlayer.start().
        if (mAutoPlay && mSurfaceView != null && mSurfaceView.getHolder().getSurface().isValid() && mCurrentState != STATE_IDLE) {

            if (null != mNativeVideoPlayerListenerList) {
                for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                    listener.nativeVideoPlayerDidStartPlaying();
                }
            }
            mPlayer.start();
            mAutoPlay = false;
            mCurrentState = STATE_PLAYING;
        } else {
            // Keeps the request pending so that the next onPrepared or surfaceCreated tries again.
            mAutoPlay = true;
        }
        mTargetState = STATE_PLAYING;
    }

    private void startPlayerTimeListener() {
        // The no-argument Handler binds to the calling thread's Looper; here that is the thread
        // that ran surfaceCreated.
        mSeekHandler = new Handler();
        final int delay = 1000; // every second
        mLastPosition = 0;
        mSeekHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop stops for good once release() has nulled the player.
                if (null == mPlayer) {
                    return;
                }
                // When the position has not moved, for example while paused, the poller skips the
                // publish but keeps polling.
                if (mLastPosition == mPlayer.getCurrentPosition()) {
                    mSeekHandler.postDelayed(this, delay);
                    return;
                }
                mLastPosition = mPlayer.getCurrentPosition();
                if (null != mNativeVideoPlayerListenerList) {
                    try {
                        // Only the first listener gets progress; an empty list or a null first
                        // entry is caught and logged.
                        mNativeVideoPlayerListenerList.get(0).nativeVideoPlayerPublishProgress(mPlayer.getCurrentPosition());
                    } catch (IndexOutOfBoundsException | NullPointerException ignore) {
                        Log.e(LOG_TAG, "Unable to publish progress on the first player listener");
                    }
                }
                mSeekHandler.postDelayed(this, delay);
            }
        }, delay);
    }

    private void setButtonListener() {
        // Restores the mute icon from the stored flag, then attaches new click handlers to the
        // mute and skip buttons found in this root.
        mMuteButton.setMuted(mIsMute);
        ImageButton skipButton = (ImageButton) mRootViewGroup.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_ButtonSkip"));

        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsMute) {
                    unMute();
                } else {
                    mute();
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mNativeVideoPlayerListenerList) {
                    for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                        listener.nativeVideoPlayerDidSkip();
                    }
                }
            }
        });
    }

    /**
     * Tap detection: a press becomes a tap unless the pointer then moves too far before it is
     * lifted.
     */
    private boolean mIsNativeClick = false;
    private float mStartNativeX;
    private float mStartNativeY;
    /**
     * Pixels, measured separately on each axis from the down point; a move of 11 px in x or y
     * turns the press into a scroll.
     */
    private final float SCROLL_THRESHOLD = 10;

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        // The mask removes the pointer index bits, so multi-touch actions still match the plain
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartNativeX = event.getX();
                mStartNativeY = event.getY();
                mIsNativeClick = true;
                // Consuming the down event is what makes the later MOVE and UP events arrive here.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mIsNativeClick) {
                    if (Math.abs(mStartNativeX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mStartNativeY - event.getY()) > SCROLL_THRESHOLD) {
                        mIsNativeClick = false;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // A valid tap on a live player is classified by raw screen coordinates: inside the
                // video container it is a video touch, anywhere else a background touch. Only a
                // reported tap consumes the event.
                if (mIsNativeClick && !isReleased() && null != mNativeVideoPlayerListenerList) {
                    if (ViewUtils.isPointInsideView(event.getRawX(), event.getRawY(), mVideoContainerView)) {
                        Log.d(LOG_TAG, "nativeVideoPlayerDidTouch");
                        for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                            listener.nativeVideoPlayerDidTouch();
                        }
                    } else {
                        Log.d(LOG_TAG, "nativeVideoPlayerDidTouchBackground");
                        for (MelsadexVideoPlayerListener listener : mNativeVideoPlayerListenerList) {
                            listener.nativeVideoPlayerDidTouchBackground();
                        }
                    }
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }
}
