/*
 * Sets up a JavaScript-enabled WebView whose client turns the first finished page load into a
 * single onReady call and every load error into onFail. The remaining members hold placement
 * values set by the owner and pass fullscreen display and close on to the listeners.
 * buildCloseButton supplies a drawn placeholder close control.
 */
package tv.melsadex.sdk.legacy.ebz.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import tv.melsadex.sdk.adContent.AdContent;

/**
 * A WebView that shows an ad creative from its URL, and tells its listener when the creative is
 * ready or failed, and its activity when it closes.
 */
public class AdView extends WebView {

    /**
     * Of these callbacks, this class calls only onReady, onFail, onDisplayFullscreen and
     * onCloseFullscreen.
     */
    public interface AdViewListener {
        boolean onFail();

        boolean onReady();

        boolean onResize();

        boolean onExpand();

        boolean onExpandClose();

        boolean onResizeClose();

        boolean onEventFired();

        boolean handleExpand();

        boolean onDisplayFullscreen();

        boolean onCloseFullscreen();

        boolean onRewardUnlocked();

        void handleRequest(String request);
    }

    /**
     * Receives handleClose from notifyClose, after the ad listener has been told.
     */
    public interface AdViewActivityListener {
        boolean handleClose();
    }

    private AdViewListener mAdViewListener;
    private AdViewActivityListener mAdViewActivityListener;
    private AdContent.PlacementAdType mCurrentPlacementAdType;
    private int mAdContentId;
    private boolean mViewable;
    /**
     * Set by the first onPageFinished that finds a listener, so later loads in the same view do
     * not repeat onReady. If no listener is set at that first finish, the flag stays false and a
     * later load can still fire it.
     */
    private boolean mReady;

    public AdView(Context context) {
        // The cast selects the listener constructor. A bare null would be ambiguous against the
        // AttributeSet one.
        this(context, (AdViewListener) null);
    }

    public AdView(Context context, AdViewListener listener) {
        super(context);
        mAdViewListener = listener;
        init();
    }

    /**
     * Built from XML, the view has no listener until setAdViewListener is called.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Replaces any client set earlier. A later setWebViewClient call would in turn remove the
        // ready and fail reporting.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mReady && mAdViewListener != null) {
                    mReady = true;
                    mAdViewListener.onReady();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // No flag guards this, unlike onReady, so each reported error calls onFail again.
                if (mAdViewListener != null) {
                    mAdViewListener.onFail();
                }
            }
        });
    }

    public void setCurrentPlacementAdType(AdContent.PlacementAdType placementAdType) {
        mCurrentPlacementAdType = placementAdType;
    }

    public AdContent.PlacementAdType getCurrentPlacementAdType() {
        return mCurrentPlacementAdType;
    }

    public void setAdViewListener(AdViewListener listener) {
        mAdViewListener = listener;
    }

    public void setAdViewActivityListener(AdViewActivityListener listener) {
        mAdViewActivityListener = listener;
    }

    public void setAdContentId(int adContentId) {
        mAdContentId = adContentId;
    }

    public void setViewable(boolean viewable) {
        mViewable = viewable;
    }

    public void onDisplayInterstitial() {
        if (mAdViewListener != null) {
            mAdViewListener.onDisplayFullscreen();
        }
    }

    /**
     * The ad listener is told before the activity listener, and either one may be absent.
     */
    public void notifyClose() {
        if (mAdViewListener != null) {
            mAdViewListener.onCloseFullscreen();
        }
        if (mAdViewActivityListener != null) {
            mAdViewActivityListener.handleClose();
        }
    }

    /** No creative here draws its own close button. */
    public boolean shouldUseCustomClose() {
        return false;
    }

    public float getDensity() {
        // Pixels per dp, for example 2.0 on a 320 dpi screen. It converts dp sizes to pixels.
        return getResources().getDisplayMetrics().density;
    }

    /** A plain placeholder: a dark square with the word "Close". */
    public ImageView buildCloseButton() {
        // The image view gets no size or click handling here. The caller places it and attaches
        // any listener.
        ImageView closeButton = new ImageView(getContext());
        closeButton.setContentDescription("Close");
        closeButton.setImageDrawable(new Drawable() {
            private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(Color.DKGRAY);
                mPaint.setColor(Color.WHITE);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // The text is a third of the bounds height, so a 120 px button draws 40 px text.
                mPaint.setTextSize(getBounds().height() / 3f);
                // drawText positions the baseline. Moving it down by a third of the text size
                // brings the word close to the vertical center.
                canvas.drawText("Close", getBounds().exactCenterX(), getBounds().exactCenterY() + mPaint.getTextSize() / 3, mPaint);
            }

            @Override
            public void setAlpha(int alpha) {
                mPaint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                mPaint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                // OPAQUE matches draw, which fills the whole bounds with dark gray.
                return PixelFormat.OPAQUE;
            }
        });
        return closeButton;
    }
}
