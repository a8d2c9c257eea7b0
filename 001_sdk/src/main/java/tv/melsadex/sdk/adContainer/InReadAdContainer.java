/*
 * Adds two things to the expandable in-read behaviour. A content swap while expanded first resets
 * the container, and a WebView container waits until its view is ready before the content view is
 * attached. When a WebView container is restored while expanded, it also schedules an orientation
 * change on the web view.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.ui.view.WebViewAdContentVideoView;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public class InReadAdContainer extends ExpandableAdContainer {


    public InReadAdContainer(@NonNull Context context, @NonNull AdContainerCallbacks containerCallbacks, ViewGroup viewGroup,
                             @NonNull MelsadexConfiguration configuration, @Nullable WebViewClient webViewClient,
                             @Nullable ViewGroup adMediator, @Nullable ViewGroup contentMediator) {
        super(context, containerCallbacks, viewGroup, configuration, webViewClient, adMediator, contentMediator);
    }

    @Override
    public void setAdContent(@NonNull final AdContent adContent) {
        ConsoleLog.v("InReadAdContainer", "setAdContent InReadAdContainer");
        // The reset runs before super.setAdContent, so the old content and its expanded layout are
        // cleared before the new content is registered.
        if (expanded) {
            reset();
        }
        super.setAdContent(adContent);
        adContentView.setLayoutListener(this, true);
        // Non-WebView containers attach right away; a WebView container attaches here only if
        // viewReady is already set.
        if (containerType != AdContainerType.AdContainerWebView || viewReady) {
            attachAdContentView();
        }
    }


    @Override
    public void restoreView(ViewGroup parentViewGroup) {
        super.restoreView(parentViewGroup);
        // The cast to WebViewAdContentVideoView is only made for the WebView container type.
        if (AdContainerType.AdContainerWebView == containerType) {
            if (expanded) {
                ((WebViewAdContentVideoView) adContentView).scheduleOrientationChange();
            }
        }
    }
}
