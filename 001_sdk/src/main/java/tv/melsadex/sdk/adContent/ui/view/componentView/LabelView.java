/*
 * Text view that shows the ad's label: configure sets visibility from the Label component's
 * display flag and applies its text, and does nothing for a null label.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.melsadex.adserver.adData.components.Label;

public class LabelView extends TextView {

    public LabelView(Context context) {
        super(context);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LabelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void configure(Label label) {
        if (label == null) {
            return;
        }

        // GONE rather than INVISIBLE, so a hidden label frees its space in the parent layout.
        setVisibility(label.isDisplay() ? View.VISIBLE : View.GONE);
        // Text is applied even when the label is hidden, so showing the view later needs no second
        // configure.
        setText(label.getText());
    }
}
