/*
 * Shows an ad from an activity by launching a separate fullscreen activity rather than placing a
 * view inline. The constructor keeps the activity and marks the slot available. setAdContent
 * installs a screen-state watcher that skips playback when the screen turns off. expand reports
 * the slot reached, gives VAST fullscreen content a darkened background drawn from the activity's
 * root view, and starts FullscreenActivity with type 1 and the content id. reset stops the watcher
 * and removes the content, and cleanContainer only calls reset; most other hooks just log or do
 * nothing.
 */
package tv.melsadex.sdk.adContainer;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import tv.melsadex.adserver.adData.AdContentData;
import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.FullscreenAdContent;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.ViewUtils;

public class InFlowAdContainer extends AdContainer {

    /**
     * Kept so expand can read this activity's window, since the superclass receives only the
     * application context.
     */
    private Activity activity;
    protected ApplicationVisibility visibility;

    public InFlowAdContainer(Activity activity, AdContainerCallbacks containerCallbacks, MelsadexConfiguration configuration) {
        super(activity.getApplicationContext(), containerCallbacks, configuration);
        this.activity = activity;
        // Set here and never cleared in this class, so addViewListener always sends both
        // availability codes.
        slotAvailable = true;
    }

    @Override
    public void addViewListener() {
        // Code 0 is always sent first, then 1 while slotAvailable holds.
        callbacks.onSlotAvailability(0);
        if (slotAvailable) {
            callbacks.onSlotAvailability(1);
        }
    }

    @Override
    public void setAdContent(@NonNull final AdContent adContent) {
        ConsoleLog.d("InFlowAdContainer", "setAdContent");
        super.setAdContent(adContent);
        // A new watcher is created for each piece of content; reset is what stops it.
        visibility = new ApplicationVisibility(context, new ApplicationVisibility.VisibilityListener() {
            @Override
            public void onUserPresent() {
                //Do nothing here
            }

            @Override
            public void onScreenOff() {
                // The content is looked up when the event arrives, so this check covers a
                // screen-off after the content has been removed.
                if (getAdContent() != null && getAdContent().isPlaying()) {
                    getAdContent().skipPlayback();
                }
            }
        });
    }

    @Override
    public void restoreView(ViewGroup parentViewGroup) {
        //noop
    }

    @Override
    public void collapse() {
        ConsoleLog.d("InFlowAdContainer", "closeAdContainer");
    }


    @Override
    public void attachAdContentView() {
        ConsoleLog.d("InFlowAdContainer", "setView");
    }

    @Override
    public void expand() {
        ConsoleLog.d("InFlowAdContainer", "showAdContainer");
        callbacks.onSlotReached();
        if (getAdContent() instanceof FullscreenAdContent) {
            // Only fullscreen content whose data is VAST gets the darkened background; any other
            // content launches without it.
            if (getAdContent().getAdContentData() != null && getAdContent().getAdContentData().getCreativeDataType() == AdContentData.CreativeDataType.CreativeDataVast) {
                ((FullscreenAdContent) getAdContent())
                        .setBackgroundDrawable(
                                ViewUtils.getDarkenDrawable(activity.getWindow().getDecorView().getRootView(), 12));
            }

        }
        Intent melsadexIntent = new Intent(context, FullscreenActivity.class);
        melsadexIntent.putExtra(FullscreenActivity.fullscreenTypeExtra, 1);
        melsadexIntent.putExtra("adcontent_id", adContentId);
        // The context is the application context, and Android needs NEW_TASK to start an activity
        // from a non-activity context.
        melsadexIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(melsadexIntent);
    }

    @Override
    public void openFullscreen() {

    }

    @Override
    public void notifyPublisherLoad() {
        //noop
    }

    @Override
    public void reset() {
        ConsoleLog.d("InFlowAdContainer", "resetAdContainer");
        if (visibility != null) {
            visibility.stop();
        }
        if (getAdContent() != null) {
            removeAdContent();
        }
    }

    @Override
    public void cleanContainer() {
        ConsoleLog.d("InFlowAdContainer", "cleanAdContainer");
        reset();
    }

    @Override
    public void onSurfaceChanged(boolean isSurfaceAvailable) {
        ConsoleLog.d("InFlowAdContainer", "onPlayerChange");
    }

    @Override
    public boolean isVisible() {
        // Always false for this container.
        return false;
    }

    @Override
    public void onPlayerStarted() {
        //noop
    }

    @Override
    public void onPlayerStopped() {
        //noop
    }
}
