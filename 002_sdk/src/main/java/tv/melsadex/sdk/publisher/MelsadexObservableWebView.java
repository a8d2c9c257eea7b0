/*
 * Forwards each scroll change of a WebView to at most one callback, so that another view can
 * follow the page. The WebView handles the scroll first, and then the callback gets the new left
 * and top offsets.
 */
package tv.melsadex.sdk.publisher;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll, so that a native video layout can follow the page.
 */
public class MelsadexObservableWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScroll(int left, int top);
    }

    /**
     * Holds a single listener: setting another replaces it, and setting null stops the forwarding.
     */
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public MelsadexObservableWebView(Context context) {
        super(context);
    }

    public MelsadexObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // The WebView's own handling runs before the callback is told, so its scroll state is
        // already current.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(left, top);
        }
    }
}
