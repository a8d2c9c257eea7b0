/*
 * Inline read container that reuses ExpandableAdContainer, adding a reset before new content is
 * set and an orientation refresh of the web view layout on restore.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import tv.melsadex.sdk.adContainer.layout.WebViewNativeVideoLayout;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;

public class InReadAdContainer extends ExpandableAdContainer {
    private static String LOG_TAG = InReadAdContainer.class.getSimpleName();

    public InReadAdContainer(Context context, ViewGroup containerView) {
        super(context, containerView);
    }

    public InReadAdContainer(Context context, @NonNull ViewGroup containerView, @NonNull MelsadexConfiguration melsadexConfiguration, @Nullable WebViewClient externalWebViewClient) {
        super(context, containerView, melsadexConfiguration, externalWebViewClient);
    }

    @Override
    public void setAdContent(@NonNull AdContent adContent) {
        MelsadexLog.v(LOG_TAG, "setAdContent InReadAdContainer");

        // An ad that is still open is reset first, so the new content does not arrive in an open
        // container.
        if (mIsOpen) {
            resetAdContainer();
        }
        super.setAdContent(adContent);
        // The listener and the frame layout are set only after the superclass has taken the
        // content.
        mNativeVideoLayout.setLayoutListener(this);
        setFrameLayout();
    }

    @Override
    public void externalViewRestore(ViewGroup rootView) {
        super.externalViewRestore(rootView);

        // Only open web view containers refresh. The cast relies on the web view container type
        // using a WebViewNativeVideoLayout.
        if (AdContainerType.AdContainerWebView == mAdContainerType && mIsOpen) {
            ((WebViewNativeVideoLayout) mNativeVideoLayout).orientationChanged(true);
        }
    }
}
