/*
 * Concrete detached countdown that binds its two children after inflation: melsadex_countdown as
 * the countdown text and melsadex_ic_image as the button, which starts INVISIBLE until
 * configureClickableButton or showButton reveals it.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.melsadex.utils.MelsadexRes;

public class CountdownImageButtonView extends DetachedCountdownView {

  public CountdownImageButtonView(Context context) {
    super(context);
  }

  public CountdownImageButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CountdownImageButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    mCountDownView =
        (TextView) findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_countdown"));
    mButtonView = findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ic_image"));
    // A layout without the image child leaves mButtonView null, and the initial hide is skipped.
    if (mButtonView != null) {
      mButtonView.setVisibility(INVISIBLE);
    }
    mAnimationDuration = 500;
  }
}
