/*
 * Turns touches and scroll changes into onMove and onClick calls on a TouchEventListener. The
 * constructor registers a scroll listener on the given view's tree, so any scroll there triggers
 * onMove. onTouch reports a click on UP unless the pointer moved more than 10 px on either axis
 * since DOWN. removeListener unregisters it and drops the listener; setListener registers it
 * again.
 */
package tv.melsadex.sdk.adContainer.layout.touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class TouchController implements View.OnTouchListener {
	/**
	 * In MotionEvent pixels; a down at (100,100) followed by a move to (105,112) gives dy 12,
	 * above 10, so the gesture is no longer a click.
	 */
	private static final float SCROLL_THRESHOLD = 10;
	private static String LOG_TAG = "TouchController";

	private TouchEventListener mTouchEventListener;
	private ViewGroup mViewToListen;
	private ViewTreeObserver.OnScrollChangedListener mOnScrollListener;
	private boolean mIsNativeClick = false; // Just used to distinguish between click event and swipe/scroll/move
	private float mStartNativeX, mStartNativeY;

	public TouchController(ViewGroup viewToListen, TouchEventListener touchEventListener) {
		mViewToListen = viewToListen;
		mTouchEventListener = touchEventListener;
		mOnScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				if (mTouchEventListener != null) {
					mTouchEventListener.onMove();
				}
			}
		};
		// Registered at construction, so scroll notifications start at once.
		mViewToListen.getViewTreeObserver().addOnScrollChangedListener(mOnScrollListener);
	}

	public void setListener(TouchEventListener touchEventListener) {
		mTouchEventListener = touchEventListener;
		// Removed first, so the scroll listener is registered once whether or not removeListener
		// was called.
		mViewToListen.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollListener);
		mViewToListen.getViewTreeObserver().addOnScrollChangedListener(mOnScrollListener);
	}

	public void removeListener() {
		mViewToListen.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollListener);
		mTouchEventListener = null;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The mask strips pointer-index bits, so multi-touch actions still match the cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				// Native scroll detection variables
				mStartNativeX = event.getX();
				mStartNativeY = event.getY();
				mIsNativeClick = true;
				break ;
			}
			case MotionEvent.ACTION_UP: {
				// A click needs a DOWN followed by no move beyond the threshold.
				if (mIsNativeClick && mTouchEventListener != null) {
					mTouchEventListener.onClick();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mIsNativeClick) {
					if (Math.abs(mStartNativeX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mStartNativeY - event.getY()) > SCROLL_THRESHOLD) {
						mIsNativeClick = false;
					}
				}
				if (mTouchEventListener != null) {
					mTouchEventListener.onMove();
				}
				// Returns false so the touched view still handles the event itself.
				return false;
			}
		}
		return false;
	}

	// Call onMove on the listener manually
	public void forceOnMove() {
		// Does nothing when no listener is set or it was removed.
		if (null != mTouchEventListener) {
			mTouchEventListener.onMove();
		}
	}
}
