/*
 * Stateless view helpers, each working only on what it is passed. They measure a text view's
 * wrapped height, hit-test raw screen coordinates against a view, set a background, read the
 * display height, and build a blurred, darkened snapshot of a view.
 */
package tv.melsadex.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

public class ViewUtils {

    /**
     * Measures the text view at its width, or at the screen width before it is laid out.
     */
    public static int getTextViewHeight(TextView textView) {
        int width = textView.getWidth() > 0 ? textView.getWidth() : textView.getResources().getDisplayMetrics().widthPixels;
        // AT_MOST lets the text wrap within the width without being stretched to it; UNSPECIFIED
        // height lets it take every line it needs.
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }

    /**
     * @param x screen coordinate, as MotionEvent.getRawX()
     * @param y screen coordinate, as MotionEvent.getRawY()
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Both edges are inclusive, so a point on the right or bottom edge counts as inside.
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static int getScreenHeight(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * A snapshot of the view, blurred by scaling it down by the radius and back up, then darkened.
     */
    public static BitmapDrawable getDarkenDrawable(View view, int radius) {
        // Each size is at least 1 pixel, because createBitmap throws on a zero width or height, as
        // happens before layout.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(snapshot));
        // Worked example: a 300x200 view with radius 10 is shrunk to 30x20 and scaled back up, and
        // filtering smears the pixels into a blur. A radius of 0 throws ArithmeticException from
        // the integer division.
        Bitmap small = Bitmap.createScaledBitmap(snapshot, Math.max(1, width / radius), Math.max(1, height / radius), true);
        // The copy is mutable, which the Canvas below needs in order to draw on it.
        Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        // Black at alpha 150 of 255 covers the blur at about 59%.
        new Canvas(blurred).drawColor(Color.argb(150, 0, 0, 0));
        return new BitmapDrawable(view.getResources(), blurred);
    }
}
