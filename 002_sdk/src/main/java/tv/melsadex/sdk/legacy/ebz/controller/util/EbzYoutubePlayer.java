/*
 * Plays a YouTube video inside a WebView by loading a bundled youtube.html asset with the video id
 * substituted in. It then reads playback state from navigations to the ebzplay, ebzpause and
 * ebzend schemes that the page triggers. Those signals drive the mStarted and mPaused flags, a
 * one-second Timer that reports an estimated position, and the EbzVideoListener callbacks. Callers
 * set the listener and the URL, attach the view to a parent ViewGroup, then call playVideo;
 * releasePlayer tears everything down once.
 */
package tv.melsadex.sdk.legacy.ebz.controller.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

public class EbzYoutubePlayer extends WebView {

	private static String LOG_TAG = "Ebz Youtube Player";

	private String mVideoId;
	private String mVideoUrl;

    private Context mContext;
    private RelativeLayout mLoadingLayout;

    private EbzVideoListener mListener;

    private boolean mStarted = false;
    private boolean mPaused = false;
    private boolean mReleased = false;
	private int mPosition = 0;

    private Timer mProgressTimer;

    public EbzYoutubePlayer(Context context) {
		super(context);

        mContext = context;

        setBackgroundColor(Color.BLACK);

        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {});
		setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// The first play after a load or after an end fires onPrepared and starts the
				// progress timer; later plays after a pause only clear mPaused. Returning true
				// keeps the WebView from navigating to the signal URL.
				if(url.startsWith("ebzplay://")){
                    clearLoadingWheel();
                    setVisibility(View.VISIBLE);
					if (!mStarted){
                        if (mListener != null) {
                            mListener.onPrepared();
                        }
                        mStarted = true;
                        startTimer();
                    }
                    mPaused = false;
					return true;
				}
				if(url.startsWith("ebzpause://")){
				    mPaused = true;
				    return true;
				}
				if(url.startsWith("ebzend://")){
                    if (mListener != null) {
                        mListener.onComplete();
                    }
                    // Clearing mStarted means the next play signal calls onPrepared again and
                    // starts a fresh timer; mPosition is reset only by playVideo.
                    stopTimer();
                    mStarted = false;
				    return true;
				}
				return false;
			}
		});
        // From API 17 on, the page may start playback without a user tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    private void startTimer(){
        if (mReleased) return ;
        mProgressTimer = new Timer();
        // This runs on the Timer's background thread, not the UI thread. With delay 0 and period
        // 1000, the first tick reports 0, then 1000, 2000 and so on, and ticks while paused
        // neither report nor advance.
        mProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!mPaused && mStarted) {
                    if(mListener != null){
                        mListener.onProgress(mPosition);
                    }
                    // Approximate position, advanced by one second per tick
                    mPosition += 1000;
                }
            }
        },0,1000);
    }

    private void stopTimer() {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer.purge();
            // A cancelled Timer cannot be rescheduled, so startTimer always builds a new one.
            mProgressTimer = null;
        }
    }

	public void setYoutubeUrl(String videoUrl){
		mVideoUrl = videoUrl;
		try {
			mVideoId = extractYoutubeId(mVideoUrl);
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Could not retrieve video ID from url " + videoUrl);
			if (mListener != null) mListener.onError();
		}
	}

    public void playVideo(){
		if(mVideoId == null){
			Log.e(LOG_TAG, "Cannot play, no video id");
			if (mListener != null) mListener.onError();
			return;
		}

        // The view stays hidden behind the loading wheel until the page sends its first play
        // signal.
        setVisibility(View.INVISIBLE);
        addLoadingWheel();

		final String youtubeString = getYoutubeString(getYoutubeFile(), mVideoId);
		final String mimeType = "text/html";
		final String encoding = "UTF-8";
		mPosition = 0;

		loadDataWithBaseURL("",youtubeString, mimeType, encoding,"");
	}

	public InputStream getYoutubeFile(){
		InputStream file = null;
		try {
			file = mContext.getAssets().open("youtube.html");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

	public String getYoutubeString(InputStream file, String videoId){
		String htmlPage = null;
		try {
			// The id is URL-encoded and replaces every #VIDEO_ID# placeholder in the page; on a
			// read failure, null is returned.
			htmlPage = IOUtils.toString(file).replace("#VIDEO_ID#", URLEncoder.encode(videoId, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return htmlPage;
	}

    public void setListener(EbzVideoListener listener) {
        this.mListener = listener;
    }

    private void addLoadingWheel(){
        mLoadingLayout = new RelativeLayout(getContext());
        // The overlay copies this view's layout params so it covers the same area, which requires
        // the view to already have a ViewGroup parent.
        mLoadingLayout.setLayoutParams(getLayoutParams());
        ProgressBar loadingWheel = new ProgressBar(mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLoadingLayout.addView(loadingWheel, params);
        ViewGroup parent = (ViewGroup)getParent();
        parent.addView(mLoadingLayout);
    }

    private void clearLoadingWheel(){
        if (mLoadingLayout != null) {
            ViewGroup parent = (ViewGroup)getParent();
            parent.removeView(mLoadingLayout);
        }
    }
	
	//YOUTUBE ID EXTRACTION
	private static String extractYoutubeId(String url) throws MalformedURLException {
		String id = null;
		try {
			String query = new URL(url).getQuery();
			if (query != null) {
				String[] param = query.split("&");
				for (String row : param) {
					String[] keyValue = row.split("=");
					if (keyValue[0].equals("v")) {
						id = keyValue[1];
					}
				}
			} else {
				if (url.contains("embed")) {
					id = url.substring(url.lastIndexOf("/") + 1);
				}
			}
		} catch (Exception ex) {
			// Any parse error, including a malformed URL, is logged here and leaves the id null,
			// which playVideo later reports through onError.
			Log.e("Exception", ex.toString());
		}
		return id;
	}

    void removeView() {
        ViewGroup parent = (ViewGroup) getParent();
        if(parent != null) parent.removeView(this);
    }

    public void releasePlayer() {
        if (mReleased) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            clearView();
        } else {
            loadUrl("about:blank");
        }
        stopTimer();
        removeView();
        if (mListener != null) mListener.onComplete();
        // Once set, this flag makes later releasePlayer calls return at once and stops startTimer
        // from creating a timer.
        mReleased = true;
    }

}
