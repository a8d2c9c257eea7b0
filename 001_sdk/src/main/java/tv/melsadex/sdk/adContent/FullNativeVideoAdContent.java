/*
 * Adds click-through handling to native video content. When the loaded ad has a click-through URL,
 * loadVideo prepares a Chrome Custom Tabs manager. openBrowser then either launches that tab or
 * falls back to an in-app BrowserActivity. The tab connection is opened and closed through
 * openChromeTab and closeChromeTab, and cancelCountdowns also disconnects it.
 */
package tv.melsadex.sdk.adContent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import tv.melsadex.adserver.adData.AdContentData;
import tv.melsadex.sdk.adContainer.activity.BrowserActivity;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.util.CompatibilityUtils;
import tv.melsadex.sdk.util.chromeTabs.ChromeCustomManager;

public class FullNativeVideoAdContent extends NativeVideoAdContent {

    protected ChromeCustomManager chromeTabManager;

    public FullNativeVideoAdContent(Activity activity, @NonNull MelsadexConfiguration configuration) {
        super(activity, configuration);
    }

    @Override
    public void loadVideo(AdContentData data, boolean autoStart) {
        super.loadVideo(data, autoStart);
        // With no click-through URL this leaves chromeTabManager as it was.
        if (!TextUtils.isEmpty(adContentData.getClickTroughUrl())) {
            this.chromeTabManager = new ChromeCustomManager(activity, adContentData.getClickTroughUrl(), this.getConfiguration().activityTransition, this.getConfiguration().actionBarBackgroundColor, this.getConfiguration().isTitleHidden);
        }
    }

    public void openChromeTab() {
        if (this.chromeTabManager != null) {
            this.chromeTabManager.connect();
        }
    }

    public void closeChromeTab() {
        if (this.chromeTabManager != null) {
            this.chromeTabManager.disconnect();
        }
    }

    @Override
    public void cancelCountdowns() {
        super.cancelCountdowns();
        if (this.chromeTabManager != null) {
            this.chromeTabManager.disconnect();
        }
    }

    @Override
    protected void openBrowser(Context context, @NonNull String url) {
        if (context == null) {
            return;
        }
        // A custom tab is used only if the platform supports it, the manager is ready and the
        // configuration does not disable it; otherwise the in-app browser opens.
        if (CompatibilityUtils.supportsChromeCustomTabs(this.context) && this.chromeTabManager.isReady() && !getConfiguration().disableChromeCustomTab) {
            this.chromeTabManager.launch();
        } else {
            //Open in-app browser
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("extra_url", url);
            intent.putExtra("open_show_back", true);
            intent.putExtra("open_show_forward", true);
            intent.putExtra("open_show_refresh", true);
            intent.putExtra("adcontent_id", this.adContentId);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        }
    }
}
