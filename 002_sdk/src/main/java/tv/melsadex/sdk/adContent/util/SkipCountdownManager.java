/*
 * Runs one countdown of a given number of seconds. Every 100 ms it shows the remaining whole
 * seconds, rounded up, in each registered TextView, and it calls each registered listener once
 * when time runs out. The constructor starts the timer at once. addTextView lets further views and
 * listeners join while the countdown runs, and clean cancels it.
 */
package tv.melsadex.sdk.adContent.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.melsadex.sdk.publisher.MelsadexLog;

public class SkipCountdownManager {

    private static final String LOG_TAG = SkipCountdownManager.class.getSimpleName();
    /**
     * Tick period in milliseconds passed to CountDownTimer.
     */
    private static final int UPDATE_INTERVAL = 100;

    private CopyOnWriteArrayList<SkipCountdownListener> mListenerList;
    private List<TextView> mTextViewList;

    private SkipCountDownTimer mCountDownTimer;
    /**
     * Updated on every tick, so a view added later by addTextView starts from the current
     * remaining time rather than the full duration.
     */
    private int mTimeLeft = 0; // In milliseconds
    private boolean mFinished;

    /**
     * Logs and throws NullPointerException when the TextView is null. The listener is stored
     * without a null check.
     */
    public SkipCountdownManager(int countDownSecondsDuration, TextView countDownTextView, SkipCountdownListener skipCountdownListener) {

        if (countDownTextView == null) {
            MelsadexLog.e(LOG_TAG, "Skip countdown TextView has not been found");
            throw new NullPointerException();
        }

        // Seconds are converted to milliseconds here, so 5 becomes 5000.
        mTimeLeft = countDownSecondsDuration * 1000;

        mTextViewList = new ArrayList<>();
        mTextViewList.add(countDownTextView);

        mListenerList = new CopyOnWriteArrayList<>();
        mListenerList.add(skipCountdownListener);

        mCountDownTimer = new SkipCountDownTimer(mTimeLeft, UPDATE_INTERVAL);
        mCountDownTimer.start();

    }

    public void addTextView(TextView countDownTextView, SkipCountdownListener skipCountdownListener) {

        if (mListenerList == null || mTextViewList == null) {

            MelsadexLog.v(LOG_TAG, "SkipCountdown not initialized");
            skipCountdownListener.skipCountDownFinished();

        } else if (mFinished) {

            // A listener that arrives after the countdown has ended is notified immediately
            // instead of being stored.
            skipCountdownListener.skipCountDownFinished();

        } else {
            mTextViewList.add(countDownTextView);
            mListenerList.add(skipCountdownListener);
            // Fills the new view right away rather than waiting for the next tick; for example,
            // 2300 ms left shows "3".
            countDownTextView.setText(Integer.toString((int) Math.ceil((double) mTimeLeft / 1000)));
        }
    }

    public void clean() {
        mCountDownTimer.cancel();
    }

    private class SkipCountDownTimer extends CountDownTimer {

        public SkipCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mTimeLeft = (int) millisUntilFinished;
            // Rounding up keeps a partial second on screen, so 2300 ms shows "3" and 1 ms shows
            // "1".
            int timeLeftSecond = (int) Math.ceil((double) millisUntilFinished / 1000);
            for (TextView textView : mTextViewList) {
                textView.setText(Integer.toString(timeLeftSecond));
            }
        }

        @Override
        public void onFinish() {
            // The flag is set before the callbacks run, so an addTextView call made from inside a
            // listener is answered immediately.
            mFinished = true;
            // CopyOnWriteArrayList iterates over a snapshot, so removing each listener inside the
            // loop does not throw, and each listener is called once.
            for (SkipCountdownListener listener : mListenerList) {
                listener.skipCountDownFinished();
                mListenerList.remove(listener);
            }

        }
    }

    public interface SkipCountdownListener {
        public void skipCountDownFinished();
    }

}
