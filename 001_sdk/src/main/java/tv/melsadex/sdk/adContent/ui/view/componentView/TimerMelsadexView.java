package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.melsadex.adserver.adData.components.TimerMelsadex;

/**
 * Represents a timer addable in XML for a Melsadex Ad View
 */
public class TimerMelsadexView extends TextView {

    public TimerMelsadexView(final Context context) {
        super(context);
    }

    public TimerMelsadexView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerMelsadexView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Configures the view with the given model
     *
     * @param model a TimerMelsadex
     */
    public void configure(final TimerMelsadex model) {
        // A null model leaves the visibility unchanged. Otherwise the display flag chooses
        // VISIBLE, or GONE, which frees the timer's layout space.
        if (model == null) {
            return;
        }
        setVisibility(model.isDisplay() ? View.VISIBLE : View.GONE);
    }
}
