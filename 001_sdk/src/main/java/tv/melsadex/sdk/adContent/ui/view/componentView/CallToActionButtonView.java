/*
 * Call-to-action overlay built on the countdown frame: after inflation it binds the
 * melsadex_textbutton child as the revealed button with a 500 ms fade, and configure applies the
 * component's display flag and label text.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.melsadex.adserver.adData.components.CallToActionButton;
import tv.melsadex.utils.MelsadexRes;

/**
 * Call-to-action button that appears after a countdown; its button is the melsadex_textbutton child.
 */
public class CallToActionButtonView extends AttachedCountdownView {

    public CallToActionButtonView(Context context) {
        super(context);
    }

    public CallToActionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallToActionButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mButton = findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_textbutton"));
        mAnimationDuration = 500;
    }

    /**
     * Applique un text au bouton
     *
     * @param text à appliquer
     */
    public void setText(String text) {
        // In a layout where the bound child is absent or not a TextView, the text is dropped.
        if (mButton != null && mButton instanceof TextView) {
            ((TextView) mButton).setText(text);
        }
    }

    public void configure(CallToActionButton callToActionButton) {
        // A null component leaves the view as inflated.
        if (callToActionButton == null) {
            return;
        }

        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        setVisibility(callToActionButton.isDisplay() ? View.VISIBLE : View.GONE);

        initCountdown(mCountdown * 1000);
        setText(callToActionButton.getText());
    }
}
