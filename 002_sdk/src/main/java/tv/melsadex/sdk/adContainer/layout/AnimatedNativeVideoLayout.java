/*
 * Adds animated expand and collapse to NativeVideoLayout. expand and collapse run a one-second
 * Animation that rewrites the layout height on each frame between zero and mOptimalHeight.
 * setExpanded and setCollapsed jump straight to the end state through setHeight. updateSize
 * derives mOptimalHeight from the width, mRatio and the mention text, so it has to run before the
 * animations read that height. A ListViewNativeVideoLayout gets special handling: its video
 * container stays hidden until the animated height is above zero. Width changes are forwarded to
 * the layout callback.
 */
package tv.melsadex.sdk.adContainer.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.ViewUtils;

public abstract class AnimatedNativeVideoLayout extends NativeVideoLayout {
	private static final String LOG_TAG = "AnimatedNativeVideoLay";

	/**
	 * Height passed to setHeight by setCollapsed, in place of mOptimalHeight used by setExpanded.
	 */
	public static final int sCollapsedHeight = 1;
	/**
	 * Used by both animations and returned by getAnimationDuration.
	 */
	private final int mAnimationDuration = 1000; // ms
	/**
	 * Width seen at the last reported size change; onSizeChanged skips calls where it is
	 * unchanged.
	 */
	private int mLastWidthSizeCHanged;
    private int mLastHeightSizeCHanged;

	public AnimatedNativeVideoLayout(Context context) {
		super(context);
	}

	public AnimatedNativeVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AnimatedNativeVideoLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimatedNativeVideoLayout(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}



	@Override
	public void setViewHierarchy() {
		// The inline layout starts invisible; expand makes it visible. Inflating with this as root
		// attaches the children directly.
		setVisibility(View.INVISIBLE);
		setKeepScreenOn(true);
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View viewHierarchy = layoutInflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_nativevideolayout_inside"), this);
		mVideoContainerFrameLayout = (FrameLayout) viewHierarchy.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_VideoContainerFrameLayout"));
		mMentionTextView = (TextView) viewHierarchy.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_MentionTextView"));
		setControlViews(mVideoContainerFrameLayout);

		requestLayout();
	}

	@Override
	public void setFullScreenViewHierarchy() {
		// Full screen, the layout fills its parent, and the video container is centred with a
		// wrap-content height.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);

		setVisibility(View.VISIBLE);
		setKeepScreenOn(true);
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_nativevideolayout_inside_fullscreen"), this);
		mVideoContainerFrameLayout = (FrameLayout) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_VideoContainerFrameLayout"));
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.CENTER;
		mVideoContainerFrameLayout.setLayoutParams(frameParams);
		setControlViews(mVideoContainerFrameLayout);
		requestLayout();

	}
	
	public void setCollapsed() {
		setVisibility(View.INVISIBLE);
		setKeepScreenOn(false);
		super.setHeight(sCollapsedHeight, mVideoContainerOptimalHeight);
	}

	public void setExpanded() {
		setKeepScreenOn(true);
        // expand hides a list row's video container, so it is shown again here.
        if(this instanceof ListViewNativeVideoLayout)
            mVideoContainerFrameLayout.setVisibility(View.VISIBLE);
		super.setHeight(mOptimalHeight, mVideoContainerOptimalHeight);
	}
	
	public void expand(Animation.AnimationListener animationListener) {
		this.setVisibility(View.VISIBLE);
		boolean isListViewNativeVideoLayout = false;
		if(this instanceof ListViewNativeVideoLayout){
			isListViewNativeVideoLayout = true;
			// A list row keeps its container invisible until the animation gives the layout a
			// height above zero.
			mVideoContainerFrameLayout.setVisibility(View.INVISIBLE);
		}
		else 
			mVideoContainerFrameLayout.setVisibility(View.VISIBLE);
		View v = this.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_MentionTextView"));
		v.setVisibility(View.VISIBLE);
		final boolean finalIsListViewNativeVideoLayout = isListViewNativeVideoLayout;
		Animation a = new Animation() {
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	// For example, mOptimalHeight 400 at interpolatedTime 0.25 gives a height of 100.
		    	getLayoutParams().height = (int) (mOptimalHeight*interpolatedTime);
		    	if(finalIsListViewNativeVideoLayout){
		    		// the video container is only shown once the layout has a visible height
		    		if(getLayoutParams().height>0){
		    			if(!mVideoContainerFrameLayout.isShown())
		    				mVideoContainerFrameLayout.setVisibility(View.VISIBLE);			    		
		    			requestLayout();
		    		}		    				    		
		    	}
		    	else{
		    		requestLayout();
		    	}
		    }

		    @Override
		    public boolean willChangeBounds() {
		        return true;
		    }
		};

		a.setDuration(mAnimationDuration);
		a.setAnimationListener(animationListener);
		startAnimation(a);
	}

	public void collapse(Animation.AnimationListener animationListener) {
		// Controls are hidden before the height starts shrinking.
		setControlVisibility(View.GONE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The final frame only hides the container and does not set the height. The height
				// keeps its value from the previous frame; for example, mOptimalHeight 400 at 0.5
				// gives 200.
				if (interpolatedTime == 1) { 
					mVideoContainerFrameLayout.setVisibility(View.INVISIBLE);
				} else {
					getLayoutParams().height = mOptimalHeight - (int) (mOptimalHeight * interpolatedTime);
					requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(mAnimationDuration);
		a.setAnimationListener(animationListener);
		startAnimation(a);
	}

	public int getAnimationDuration() {
		return mAnimationDuration;
	}

	@Override
	public void updateSize() {
		// For example, mRatio 0.5625 and width 1080 give 607. The mention text height is added to
		// mOptimalHeight only, so the video container's height excludes it.
		mOptimalHeight = mVideoContainerOptimalHeight = (int) (mRatio * getWidth());
		if(mMentionTextView != null && mMentionTextView.getVisibility() != View.GONE)
			mOptimalHeight += ViewUtils.getTextViewHeight(mMentionTextView);
        MelsadexLog.d("NativeVideoLayout", "updatedSize : mOptimalHeight:" + Integer.toString(mOptimalHeight) + " mVideoContainerOptimalHeight:" + Integer.toString(mVideoContainerOptimalHeight) + " height : " + Integer.toString(getHeight()));

	}

	protected void onSizeChanged (int w, int h, int oldw, int oldh){
        // only width changes are reported to the callback
        if(mLastWidthSizeCHanged == getWidth())
            return;
        mLastWidthSizeCHanged = getWidth();
        if(mVideoLayoutCallback != null)
            mVideoLayoutCallback.sizeChanged();
    }
}
