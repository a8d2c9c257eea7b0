package tv.melsadex.sdk.legacy.ebz.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.melsadex.sdk.adContent.AdContent;

/**
 * This class is like an override of AdView to make some instruction occurs regarding interstitial ads
 */
public class InterstitialAdView extends AdView {

    /**
     * Set some settings specific for interstitial ads
     *
     * @param context The current context
     * @param listener The listener to this view
     * @see AdView
     */
    public InterstitialAdView(Context context, AdViewListener listener) {
        super(context, listener);
        // The type is set right after super() in every constructor, because EbzInterstitial reads
        // getCurrentPlacementAdType() straight after construction to build its AdServerClient.
        this.setCurrentPlacementAdType(AdContent.PlacementAdType.PlacementAdTypeInterstitial);
    }

    /**
     * Set some settings specific for interstitial ads
     *
     * @param context The current context
     * @see AdView
     */
    public InterstitialAdView(Context context) {
        super(context);
        this.setCurrentPlacementAdType(AdContent.PlacementAdType.PlacementAdTypeInterstitial);
    }

    /**
     * Set some properties specific for interstitial view
     *
     * @param context The current context
     * @param attrs A Collection of attribute keys and values from the XML
     * @see AdView
     */
    public InterstitialAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML-inflated views get the same interstitial placement type as views built in code.
        this.setCurrentPlacementAdType(AdContent.PlacementAdType.PlacementAdTypeInterstitial);
    }
}
