/*
 * Gives an image button press feedback by tinting its background on touch-down and clearing the
 * tint on release or cancel. It runs the wrapped click listener on release, just before clearing.
 */
package tv.melsadex.sdk.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class OnTouchWithFeedbackListener implements View.OnTouchListener {

    private View.OnClickListener onClickListener;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view must be an ImageButton, or the casts throw. Returning true consumes every
        // event, so the view's own click handling does not run, and clicks arrive only through the
        // wrapped listener. Other actions, such as moves, leave the tint as it is.
        switch (event.getAction()) {
            //while you press
            case MotionEvent.ACTION_DOWN:
                ImageButton imageButton = (ImageButton) v;
                imageButton.setBackgroundColor(0x55FFFFFF);
                imageButton.getBackground().setColorFilter(0x770000FF, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;

           //on click, then falls through to reset the feedback
            case MotionEvent.ACTION_UP:
                onClickListener.onClick(v);

            //on release or cancel
            case MotionEvent.ACTION_CANCEL:
                ImageButton releasedButton = (ImageButton) v;
                releasedButton.setBackgroundColor(Color.TRANSPARENT);
                releasedButton.getBackground().clearColorFilter();
                v.invalidate();
                break;
        }
        return true;
    }

    public OnTouchWithFeedbackListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
