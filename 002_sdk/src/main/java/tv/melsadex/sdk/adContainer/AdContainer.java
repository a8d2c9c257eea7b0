/*
 * Ties one AdContent at a time to the shared AdContentRegistry. setAdContent registers the
 * content, stores the returned id on both the container and the content, and keeps a reference to
 * it. removeAdContent unregisters the content by that id and drops the reference. Subclasses read
 * the context, window manager, display and configuration fields directly.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Class that define all the common behaviour of an AdContainer
 *
 */
public abstract class AdContainer implements AdContainerInterface {

    public static final String LOG_TAG = "AdContainer";

    /**
     * Null until setAdContent first runs; removeAdContent unregisters this id but leaves the field
     * set.
     */
    protected Integer mAdContentId;
    protected Context mContext;
    private AdContent mAdContent;
    protected WindowManager mWindowManager;
    protected Display mDisplay;
    protected MelsadexConfiguration mConfiguration;


    /**
     * Constructor of an AdContainer
     */
    protected AdContainer(Context context) {
        mContext = context;
    }

    protected AdContainer(Context context, MelsadexConfiguration melsadexConfiguration) {
        mContext = context;
        mConfiguration = melsadexConfiguration;
    }

    @Override
    public void setAdContent(AdContent adContent) {

        // Registration has to come first, because the content and the log line below both use the
        // id it returns.
        mAdContentId = AdContentRegistry.addAdContent(adContent);
        adContent.setAdContentId(mAdContentId);

        mAdContent = adContent;

        MelsadexLog.d(LOG_TAG, "registry setAdContent : id#" + Integer.toString(mAdContentId));
    }

    @Override
    public AdContent getAdContent() {
        return this.mAdContent;
    }

    @Override
    public void removeAdContent() {
        if (mAdContentId != null) {
            MelsadexLog.d(LOG_TAG, "registry removeAdContent #" + Integer.toString(mAdContentId));
            AdContentRegistry.removeAdContent(mAdContentId);
        } else {
            MelsadexLog.d(LOG_TAG, "registry removeAdContent null mAdContentId");
        }

        this.mAdContent = null;
    }

    public int getSize () {

        // A static registry call, so the answer is the same from every container.
        return AdContentRegistry.getSize();
    }
}
