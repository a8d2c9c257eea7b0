/*
 * The constructors read the XML attributes, onFinishInflate builds the view tree, and
 * onAttachedToWindow resolves the anchor view used for sizing. onAttachedToWindow then creates the
 * MelsadexVideo through the subclass's createMelsadexVideo, but only with a non-empty pid and an
 * Activity context. load applies the same two conditions when it has to create one. Every
 * forwarding call is skipped, or returns false, while melsadexVideo is null, and detaching from
 * the window only resets the video.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.R;
import tv.melsadex.sdk.adContainer.layout.touch.TouchController;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.publisher.PublicInterface;
import tv.melsadex.sdk.publisher.MelsadexVideo;
import tv.melsadex.utils.MelsadexRes;

/**
 * Ad view declared in a layout. It reads the pid, autoload, topView and maxHeight attributes,
 * creates its MelsadexVideo once attached to a window, and forwards the public API to it.
 */
public abstract class BaseInReadTopAdView extends AnimatedAdContentVideoView implements PublicInterface {
    /**
     * Resource id meaning that no topView attribute was given, in which case the direct parent
     * becomes the anchor.
     */
    public static final int ATTR_DEFAULT_TOPVIEW = -1;
    private static final String TAG = BaseInReadTopAdView.class.getSimpleName();

    @Nullable
    private String pid;
    /**
     * Read from the maxHeight attribute in pixels; 0 when the attribute is absent.
     */
    protected int maxHeight;

    private int topViewId;
    /**
     * Passed to updateSize in place of the caller's anchor. It is never reset to null, so without
     * a topView id a later attachment keeps the first parent.
     */
    private View topView;

    protected TouchController touchController;

    /**
     * Null until load or onAttachedToWindow creates it; setMelsadexVideo can also replace it or
     * set it to null.
     */
    @Nullable
    protected MelsadexVideo melsadexVideo;

    private boolean autoLoad;


    public BaseInReadTopAdView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public BaseInReadTopAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public BaseInReadTopAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // The one-argument constructor passes null attrs, so each value falls back to the default
        // given below.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.melsadex_LiteAdContentVideoView, defStyle, 0);
        this.pid = a.getString(R.styleable.melsadex_LiteAdContentVideoView_pid);
        // autoload defaults to true, so a view that has a pid loads as soon as it is attached.
        this.autoLoad = a.getBoolean(R.styleable.melsadex_LiteAdContentVideoView_autoload, true);
        this.topViewId = a.getResourceId(R.styleable.melsadex_LiteAdContentVideoView_topView, ATTR_DEFAULT_TOPVIEW);
        this.maxHeight = a.getDimensionPixelSize(R.styleable.melsadex_LiteAdContentVideoView_maxHeight, 0);

        a.recycle();

        // The flag is static, so switching it off applies beyond this one view.
        ViewRestorable.restoreEnabled = false;
        // Unlike the parent class, this view stays visible when setCollapsed runs.
        defaultVisibility = View.VISIBLE;
        ratio = 1.8;
    }


    /////////////////////////////////////////////////
    // Getters & Setters
    /////////////////////////////////////////////////

    @Nullable
    public MelsadexVideo getMelsadexVideo() {
        return this.melsadexVideo;
    }

    public void setMelsadexVideo(@Nullable MelsadexVideo melsadexVideo) {
        this.melsadexVideo = melsadexVideo;
    }

    /**
     * Called only while melsadexVideo is null, from load or onAttachedToWindow, and always with a
     * non-empty pid and an Activity context.
     */
    protected abstract MelsadexVideo createMelsadexVideo(Activity activity, String pid, BaseInReadTopAdView topAdView);

    @Nullable
    public String getPid() {
        return this.pid;
    }

    public void setPid(@Nullable String pid) {
        this.pid = pid;
    }

    public boolean isAutoLoad() {
        return this.autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }



    /////////////////////////////////////////////////
    // APIs
    /////////////////////////////////////////////////

    @Override
    public void load() {
        // An existing MelsadexVideo is reused. A new one is created only with a non-empty pid and an
        // Activity context.
        if (this.melsadexVideo != null) {
            this.melsadexVideo.load();
        } else if (TextUtils.isEmpty(pid) || !(getContext() instanceof Activity)) {
            if (getContext() instanceof Activity) {
                ConsoleLog.w(TAG, "Unable to load the ad, no pid supplied.");
            } else {
                ConsoleLog.w(TAG, "Unable to instantiate MelsadexVideo, context is not an Activity");
            }
        } else {
            this.melsadexVideo = createMelsadexVideo((Activity) getContext(), pid, this);
            this.melsadexVideo.load();
        }
    }

    @Override
    public void reset() {
        if (melsadexVideo != null) {
            melsadexVideo.reset();
        }
    }

    @Override
    public void clean() {
        if (melsadexVideo != null) {
            melsadexVideo.clean();
        }
    }

    @Override
    public void requestPause() {
        if (melsadexVideo != null) {
            melsadexVideo.requestPause();
        }
    }

    @Override
    public void requestResume() {
        if (melsadexVideo != null) {
            melsadexVideo.requestResume();
        }
    }

    @Override
    public boolean isLoading() {
        // Each of these state queries returns false while no MelsadexVideo exists.
        return melsadexVideo != null && melsadexVideo.isLoading();
    }

    @Override
    public boolean isLoaded() {
        return melsadexVideo != null && melsadexVideo.isLoaded();
    }

    @Override
    public boolean isSoundEnable() {
        return melsadexVideo != null && melsadexVideo.isSoundEnable();
    }

    @Override
    public void setViewHierarchy() {
        // Starts GONE instead of using defaultVisibility, so the view takes no space until
        // something makes it visible.
        this.setVisibility(View.GONE);
        setKeepScreenOn(true);
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_ad_view"), this);

        if(viewGroup == null) {
            return;
        }

        videoContainer = (FrameLayout) viewGroup.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_VideoContainerFrameLayout"));
        setControlViews(viewGroup);
        requestLayout();
        viewHierarchySet = true;
    }

    @Override
    public void updateSize(@Nullable View anchorView) {
        // The argument is ignored; sizing always uses topView, which stays null until the first
        // attachment.
        super.updateSize(topView);
    }

    @Override
    public void setTouchListener(ViewGroup touchInterceptor, TouchEventListener listener) {
        // Only one TouchController is ever built: later calls only swap its listener and keep the
        // first touchInterceptor.
        if (touchController != null) {
            touchController.setListener(listener);
        } else {
            touchController = new TouchController(touchInterceptor, listener);
        }
    }

    @Override
    public void removeTouchListener() {
        // The controller is released but kept, so a later setTouchListener reuses it with a new
        // listener.
        if (touchController != null) {
            this.touchController.release();
        }
    }


    /////////////////////////////////////////////////
    // Lifecycle
    /////////////////////////////////////////////////

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The ad layout is built once inflation of this view from XML has finished, before it is
        // attached.
        this.setViewHierarchy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //View not added to the hierarchy
        if (getParent() == null) {
            ConsoleLog.e(TAG, "No parent View, aborting MelsadexVideo construction");
            return;
        }

        // Find view with given id
        if (topViewId != ATTR_DEFAULT_TOPVIEW) {
            ViewParent parent = getParent();
            // Walks up the parents to the View whose id is topViewId; reaching a parent that is
            // not a View ends the search with nothing found.
            while (parent != null && parent instanceof View && ((View) parent).getId() != topViewId) {
                parent = parent.getParent();
            }

            if (parent != null && parent instanceof View) {
                topView = (View) parent;
            } else {
                ConsoleLog.w(TAG, "Unable to find topView");
            }
        }

        // Default: parent view group
        if (topView == null) {
            // When no topView id was given, or it was not found, the direct parent is the anchor.
            topView = (View) getParent();
        }

        // Instantiate the MelsadexVideo when a pid is set, and load it if autoload is enabled
        if (!TextUtils.isEmpty(pid)) {
            if (getContext() instanceof Activity) {
                // A MelsadexVideo from an earlier attachment or load call is reused rather than
                // built again.
                if (melsadexVideo == null) {
                    ConsoleLog.i(TAG, "Instantiate MelsadexVideo");
                    melsadexVideo = createMelsadexVideo((Activity) getContext(), pid, this);
                }
                if (autoLoad) {
                    ConsoleLog.i(TAG, "Autoloading MelsadexVideo");
                    if (melsadexVideo != null) {
                        melsadexVideo.load();
                    }
                }
            } else {
                ConsoleLog.e(TAG, "Unable to instantiate MelsadexVideo, context is not an Activity");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.melsadexVideo != null) {
            // It is reset, not cleaned or dropped, so a reattached view reuses it and loads it
            // again when autoload is on.
            this.melsadexVideo.reset();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The callback is told before the superclass saves the state.
        if (this.callback != null) {
            this.callback.onSaveState();
        }

        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
}
