/*
 * Text view that shows the ad's credits line, building the spanned text lazily and storing it on
 * the Credits object.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.melsadex.adserver.adData.components.Credits;
import tv.melsadex.utils.MelsadexRes;

public class CreditsView extends TextView {

    public CreditsView(Context context) {
        super(context);
    }

    public CreditsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void configure(Credits credits) {
        if (credits == null) {
            return;
        }

        setVisibility(credits.isDisplay() ? View.VISIBLE : View.GONE);

        // Spanned text is built once and cached on the Credits object, so later configure calls
        // reuse it.
        if (credits.mSpannedText == null) {
            // A missing plain text falls back to a fixed default before formatting.
            if (credits.mText == null) credits.mText = "[inRead] invented by Examplecorp";

            // The color resource is read as a string; replacing "#ff" turns a fully opaque
            // #ffRRGGBB value into #RRGGBB, e.g. #ff3366cc becomes #3366cc.
            String color = getContext().getString(MelsadexRes.getResId(getContext(), "color", "melsadex_credit_link_color")).replace("#ff", "#");
            credits.formatSpannedText(credits.mText, color);
        }
        setText(credits.mSpannedText);
    }
}
