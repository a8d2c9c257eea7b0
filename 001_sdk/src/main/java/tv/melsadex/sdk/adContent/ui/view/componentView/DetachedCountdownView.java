/*
 * Abstract frame pairing a countdown text with a separate button child that replaces it once
 * clickable. Subclasses must bind mCountDownView and mButtonView after calling
 * super.onFinishInflate, since the display methods here dereference both. configureClickableButton
 * or showButton hide the countdown and reveal the button, resetView hides both, and isShowing
 * reads the button's visibility. When ViewRestorable.sSaveStateEnabled is set, the clickable flag,
 * countdown visibility and animation duration are stored in a Bundle and the matching visual state
 * is rebuilt on restore.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.melsadex.sdk.adContent.ui.view.ViewRestorable;
import tv.melsadex.utils.MelsadexRes;

public abstract class DetachedCountdownView extends FrameLayout {

  protected TextView mCountDownView;
  protected View mButtonView;
  /**
   * Set when the button has been revealed; subclasses use it to decide whether a tap is forwarded.
   */
  protected boolean mClickable;
  protected int mAnimationDuration;
  /**
   * Whether the countdown text should show while the view is not clickable; it is read back on
   * restore.
   */
  protected boolean mVisibleCountdown;

  public DetachedCountdownView(Context context) {
    super(context);
  }

  public DetachedCountdownView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachedCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    mClickable = false;
    mVisibleCountdown = true;
  }

  public void configureClickableButton(boolean animate) {
    mClickable = true;
    mCountDownView.setVisibility(View.INVISIBLE);
    // The button background is applied only in the clickable state; resetView and the restore of a
    // non-clickable view set it back to transparent.
    this.setBackgroundResource(
        MelsadexRes.getResId(getContext(), "drawable", "melsadex_button_selector"));
    mButtonView.setVisibility(View.VISIBLE);
    // The button is already visible at this point; animate only adds a fade-in on top.
    if (animate) {
      showButton(mAnimationDuration);
    }
  }

  public void resetView() {
    clearAnimation();
    mClickable = false;
    mCountDownView.setVisibility(View.INVISIBLE);
    mButtonView.setVisibility(View.INVISIBLE);
    setBackgroundColor(Color.TRANSPARENT);
  }

  @SuppressLint("MissingSuperCall")
  @Override protected Parcelable onSaveInstanceState() {
    // Only with the global flag does the view save its own Bundle; otherwise the plain FrameLayout
    // state is returned and the flags are not kept.
    if (ViewRestorable.sSaveStateEnabled) {
      return getSaveInstanteStateBundle();
    }
    return super.onSaveInstanceState();
  }

  @Override protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;

      mClickable = bundle.getBoolean("mClickable");
      // The restored duration overrides the value the subclass set in onFinishInflate.
      mAnimationDuration = bundle.getInt("mAnimationDuration");
      mVisibleCountdown = bundle.getBoolean("mVisibleCountdown");

      // A clickable view is rebuilt without animation: countdown hidden, button and background
      // shown.
      if (mClickable) {
        showCountdown(false);
        mButtonView.setVisibility(View.VISIBLE);
        this.setBackgroundResource(
            MelsadexRes.getResId(getContext(), "drawable", "melsadex_button_selector"));
      } else {
        showCountdown(mVisibleCountdown);
        mButtonView.setVisibility(View.INVISIBLE);
        setBackgroundColor(Color.TRANSPARENT);
      }
      // The framework's own state was nested under instanceState and is unwrapped before reaching
      // super.
      state = bundle.getParcelable("instanceState");
    }
    super.onRestoreInstanceState(state);
  }

  protected Bundle getSaveInstanteStateBundle() {
    Bundle bundle = new Bundle();

    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    bundle.putBoolean("mClickable", mClickable);
    bundle.putBoolean("mVisibleCountdown", mVisibleCountdown);
    bundle.putInt("mAnimationDuration", mAnimationDuration);

    return bundle;
  }

  private void showButton(int duration) {
    // The alpha fade runs only above API 12; on older versions the button just stays visible.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
      AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(duration);
      mButtonView.startAnimation(animation);
    }
  }

  public TextView getCountDownView() {
    return mCountDownView;
  }

  private void showCountdown(boolean isVisible) {
    if (isVisible) {
      mCountDownView.setVisibility(View.VISIBLE);
    } else {
      mCountDownView.setVisibility(View.INVISIBLE);
    }
  }

  public void showButton() {
    mClickable = true;
    // Cancels any running fade so the button is fully visible at once.
    mButtonView.clearAnimation();
    showCountdown(false);
    mButtonView.setVisibility(View.VISIBLE);
  }

  public boolean isShowing() {
    // The button's visibility decides the result, so a button shown by configureClickableButton,
    // by showButton or by restore all count.
    return (mButtonView.getVisibility() == VISIBLE);
  }
}
