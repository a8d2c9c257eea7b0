/*
 * Skip button whose image child gets the skip-ad drawable after inflation, with taps forwarded
 * only once the detached countdown logic has made it clickable. configure only sets visibility
 * from the server component; making the button clickable is done through configureClickableButton
 * or showButton.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import tv.melsadex.adserver.adData.components.CloseButton;
import tv.melsadex.utils.MelsadexRes;

public class CloseButtonView extends CountdownImageButtonView {


  public CloseButtonView(Context context) {
    super(context);
  }

  public CloseButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CloseButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    // In a layout without melsadex_ic_image, no image is set.
    if (mButtonView != null) {
      ((ImageView) mButtonView).setImageResource(
          MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_skip_ad"));
    }
    mAnimationDuration = 500;
  }

  @Override public void setOnClickListener(final OnClickListener l) {
    super.setOnClickListener(new OnClickComponentListener(l));
  }

  public void configure(CloseButton closeButton) {
    if (closeButton == null) {
      return;
    }

    setVisibility(closeButton.isDisplay() ? View.VISIBLE : View.GONE);
  }

  private class OnClickComponentListener implements OnClickListener {
    private OnClickListener clickListener;

    public OnClickComponentListener(OnClickListener clickListener) {
      this.clickListener = clickListener;
    }

    @Override public void onClick(View v) {
      // mClickable is set by configureClickableButton or showButton; before that, taps are
      // ignored.
      if (mClickable) {
        clickListener.onClick(v);
        // After a handled tap the view returns to its hidden, non-clickable state, so a second tap
        // does nothing until it is made clickable again.
        resetView();
      }
    }
  }
}
