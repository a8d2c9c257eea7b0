/*
 * Base frame for an overlay whose single button stays hidden until video playback passes a
 * countdown, then fades in. Subclasses call super.onFinishInflate and then assign mButton and
 * mAnimationDuration there. initCountdown arms the threshold, updateCountdown is fed the current
 * video position and reveals the button once, and resetView hides it again. Clicks reach the
 * wrapped listener only while the button is visible. When ViewRestorable.sSaveStateEnabled is set,
 * the shown flag and the threshold are kept in a Bundle across state save and restore.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import tv.melsadex.sdk.adContent.ui.view.ViewRestorable;

public class AttachedCountdownView extends FrameLayout {

  /**
   * True once the button has been revealed; it gates updateCountdown so the fade-in runs only once
   * per arming.
   */
  protected boolean mIsShowing;
  /**
   * Video position in milliseconds at which the button appears, compared against the progress
   * passed to updateCountdown.
   */
  protected long mCountdown;
  protected int mAnimationDuration;
  protected View mButton;

  public AttachedCountdownView(Context context) {
    super(context);
  }

  public AttachedCountdownView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AttachedCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public AttachedCountdownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    mIsShowing = false;
  }

  /**
   * Methode qui permet la mise a jour du countdown
   *
   * @param progress temps courant de la video en millisecondes
   */
  public void updateCountdown(long progress) {
    // Fires when progress reaches the threshold: with mCountdown 5000, progress 4999 does nothing
    // and 5000 shows the button. Later calls are skipped because showButton sets mIsShowing.
    if (!mIsShowing && mCountdown - progress <= 0) {
      showButton(mAnimationDuration);
    }
  }

  /**
   * Methode qui permet d'initialiser le countdown
   *
   * @param countDown temps avant l'apparition du bouton
   */
  public void initCountdown(long countDown) {
    // A button already on screen is left alone, so re-arming while it is displayed does not hide
    // it.
    if (mIsShowing && mButton.getVisibility() == View.VISIBLE) {
      return;
    }
    mCountdown = countDown;
    mIsShowing = false;
    mButton.setVisibility(INVISIBLE);
    setBackgroundColor(Color.TRANSPARENT);
  }

  public void resetView() {
    mIsShowing = false;
    mButton.setVisibility(INVISIBLE);
    setBackgroundColor(Color.TRANSPARENT);
    clearAnimation();
  }

  @Override public void setOnClickListener(OnClickListener l) {
    // A null listener is passed through as null, which clears the click handler instead of
    // wrapping it.
    super.setOnClickListener(l == null ? null : new OnClickComponentListener(l));
  }

  private class OnClickComponentListener implements OnClickListener {
    private OnClickListener clickListener;

    public OnClickComponentListener(OnClickListener clickListener) {
      this.clickListener = clickListener;
    }

    @Override public void onClick(View v) {
      // Taps on the frame while the button is still invisible are swallowed.
      if (mButton.getVisibility() == View.VISIBLE) {
        clickListener.onClick(v);
      }
    }
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      // Reads the keys written by getSaveInstanteStateBundle; the button is then redrawn directly,
      // without the fade.
      mIsShowing = bundle.getBoolean("mIsShowing");
      mCountdown = bundle.getLong("mCountdown");

      if (mIsShowing) {
        showButton();
      } else {
        mButton.setVisibility(INVISIBLE);
        setBackgroundColor(Color.TRANSPARENT);
      }
      // The framework's own state was nested under instanceState, so it is unwrapped before
      // reaching super; a state that is not a Bundle goes to super unchanged.
      state = bundle.getParcelable("instanceState");
    }
    super.onRestoreInstanceState(state);
  }

  @SuppressLint("MissingSuperCall")
  @Override protected Parcelable onSaveInstanceState() {
    // Only with the global flag does the view save its own Bundle; otherwise the plain FrameLayout
    // state is returned and the countdown fields are not kept.
    if (ViewRestorable.sSaveStateEnabled) {
      return getSaveInstanteStateBundle();
    }
    return super.onSaveInstanceState();
  }

  public Bundle getSaveInstanteStateBundle() {
    Bundle bundle = new Bundle();

    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    bundle.putLong("mCountdown", mCountdown);
    bundle.putBoolean("mIsShowing", mIsShowing);

    return bundle;
  }

  protected void showButton(int duration) {
    mButton.setVisibility(View.VISIBLE);
    mIsShowing = true;
    // The alpha fade runs only above API 12; on older versions the button simply becomes visible.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
      AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(duration);
      mButton.startAnimation(animation);
    }
  }

  public void showButton() {
    // Used on restore: any running fade is cancelled so the button appears fully at once.
    mButton.clearAnimation();
    mButton.setVisibility(VISIBLE);
    mIsShowing = true;
  }

  public boolean isShowing() {
    return mIsShowing;
  }
}
