/*
 * On construction, registers one broadcast receiver on the application context for screen-off and
 * user-present broadcasts. Screen-off is mapped to onHidden and every other matching broadcast to
 * onVisible. Calls keep coming until clear() unregisters the receiver; after that, the object does
 * nothing more.
 */
package tv.melsadex.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener, on the main thread, when the screen goes off (hidden) and when the user is
 * back on the unlocked screen (visible), until clear() is called.
 */
public class ApplicationVisibility {

    public interface VisibilityListener {
        void onVisible();

        void onHidden();
    }

    private final Context mContext;
    private BroadcastReceiver visibilityReceiver;

    public ApplicationVisibility(Context context, final VisibilityListener listener) {
        // The application context is kept, not the one passed in, so the registration is not tied
        // to an activity's lifetime.
        mContext = context.getApplicationContext();
        visibilityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    listener.onHidden();
                } else {
                    listener.onVisible();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(visibilityReceiver, filter);
    }

    public void clear() {
        // The null check means a second clear() does nothing, instead of unregistering a receiver
        // that is already gone.
        if (visibilityReceiver != null) {
            mContext.unregisterReceiver(visibilityReceiver);
            visibilityReceiver = null;
        }
    }
}
