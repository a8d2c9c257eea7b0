/*
 * Sizes and hosts the animated native video layout as a ListView row. init binds the list, gives
 * the view list-row layout params and finds the already-inflated children. updateSize then sizes
 * the row from the list's width and caps it at a fraction of the list's visible height, so init
 * has to run first. Touch handling goes through one TouchController that is reused across
 * setTouchListener calls.
 */
package tv.melsadex.sdk.adContainer.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.layout.touch.TouchController;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.ViewUtils;

public class ListViewNativeVideoLayout extends AnimatedNativeVideoLayout {

	public static final String LOG_TAG = "ListViewNativVidLay";
	/**
	 * Divisor for the height cap: 1.2 keeps the row at most about 83% of the list's visible
	 * height.
	 */
	protected double mReduceRatio = 1.2;
	/**
	 * Last orientation seen by onLayoutChange.
	 */
	protected int mOrientation;
	protected TouchController mTouchController;
	protected ListView mListView;

	
	public ListViewNativeVideoLayout(Context context) {
		super(context);
	}

	public ListViewNativeVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewNativeVideoLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ListViewNativeVideoLayout(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}


	@Override
	public void reset() {
		super.reset();
	}


	@Override
	public void clean() {
		super.clean();
	}
	

	/**
	 * Must run before updateSize, which reads mListView. ListView rows need
	 * AbsListView.LayoutParams. It runs on each attach of the row, so the controls are
	 * inflated by MelsadexInReadAdapter when it builds the row.
	 */
	public void init(ListView listView) {
		super.init();
		mListView = listView;
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		this.setVisibility(View.VISIBLE);
		this.setKeepScreenOn(true);
		mVideoContainerFrameLayout = (FrameLayout) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_VideoContainerFrameLayout"));
		mMentionTextView = (TextView) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_MentionTextView"));
		requestLayout();
	}

	@Override
	public void updateSize() {
		// For example, mRatio 0.5625 and list width 1080 give 607, and a 60-pixel mention text
		// brings it to 667.
		mOptimalHeight = mVideoContainerOptimalHeight = (int) (mRatio * mListView.getWidth());
		if(mMentionTextView != null && mMentionTextView.getVisibility() != View.GONE)
			mOptimalHeight += ViewUtils.getTextViewHeight(mMentionTextView);
		Rect scrollBounds = new Rect();
		// Continuing the example, a visible list height of 720 gives a cap of 600. Since 667
		// exceeds it, mOptimalHeight becomes 600 and the video container becomes 540.
		mListView.getGlobalVisibleRect(scrollBounds);
		// limit the height to a fraction of the visible list height
		if(mOptimalHeight>scrollBounds.height()/mReduceRatio){
			mOptimalHeight = mVideoContainerOptimalHeight = (int) (scrollBounds.height()/mReduceRatio);
			if(mMentionTextView != null && mMentionTextView.getVisibility() != View.GONE)
				mVideoContainerOptimalHeight -= ViewUtils.getTextViewHeight(mMentionTextView);
		}
        MelsadexLog.d(LOG_TAG, "updatedSize : mOptimalHeight:" + Integer.toString(mOptimalHeight) + " mVideoContainerOptimalHeight:" + Integer.toString(mVideoContainerOptimalHeight) + " height : " + Integer.toString(getHeight()));
	}
	
	@Override
	public void onLayoutChange() {
		super.onLayoutChange();
		// Only records the new orientation; nothing else reacts to the change here.
		if(mOrientation == getOrientation())
			return;
		mOrientation = getOrientation();
	}
	
	@Override
	public void setTouchListener(ViewGroup observedLayout, TouchEventListener listener) {
		// The first call binds observedLayout. Later calls only replace the listener, and their
		// observedLayout is not used.
		if(mTouchController != null)
			mTouchController.setListener(listener);
		else 		
			mTouchController = new TouchController(observedLayout, listener);
	}

	@Override
	public void removeTouchListener() {
		// The controller is kept, so a later setTouchListener reuses it.
		if(mTouchController != null)
			mTouchController.removeListener();
	}

}
