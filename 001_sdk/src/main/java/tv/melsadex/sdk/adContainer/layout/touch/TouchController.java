/*
 * Turns raw touches on a view into tap and movement callbacks for a TouchEventListener, and also
 * reports scrolls anywhere in the container's view tree as movement. A press that stays within 10
 * pixels of its down point on both axes until release counts as a tap, and every move event
 * reports movement. onTouch always returns false, so the touched view still handles the event
 * itself.
 */
package tv.melsadex.sdk.adContainer.layout.touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class TouchController implements View.OnTouchListener {
    private static String TAG = "TouchController";
    private boolean tapPending = false;
    private float downX;
    private float downY;
    private TouchEventListener listener;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ViewGroup container;

    public TouchController(ViewGroup container, TouchEventListener listener) {
        this.container = container;
        this.listener = listener;

        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (TouchController.this.listener != null)
                    TouchController.this.listener.onViewMoved();
            }
        };

        // Registered at construction; release() removes it and drops the listener, so later tree
        // scrolls report nothing.
        this.container.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    public void setListener(TouchEventListener listener) {
        this.listener = listener;
        this.container.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    public void release() {
        this.container.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        this.listener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Masking keeps only the action code; pointer-down and pointer-up for extra fingers match
        // no case and are ignored.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                tapPending = true;
                break;
            case MotionEvent.ACTION_UP:
                if (tapPending)
                    listener.onTap();
                break;
            case MotionEvent.ACTION_MOVE:
                // a move beyond 10 pixels cancels the pending tap
                if (tapPending)
                    if (Math.abs(downX - e.getX()) > 10 || Math.abs(downY - e.getY()) > 10)
                        tapPending = false;

                listener.onViewMoved();
                return false;
        }

        return false;
    }

    /**
     * Lets callers report movement the view tree observer does not see; after release() it does
     * nothing.
     */
    public void notifyScrolled() {
        if (listener != null)
            listener.onViewMoved();
    }
}
