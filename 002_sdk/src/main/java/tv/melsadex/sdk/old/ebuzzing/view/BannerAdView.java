package tv.melsadex.sdk.old.ebuzzing.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.legacy.ebz.view.AdView;

/**
 * <b>Instructions :</b>
 * <u>Via xml</u> :<br>
 * <i>In your layout file like in 'res/layout/main.xml', add :</i>
 * <pre>
 * &lt;tv.melsadex.sdk.old.ebuzzing.view.BannerAdView
 * android:id="@+id/AdViewId"
 * android:layout_width="fill_parent"
 * android:layout_height="wrap_content" /&gt;
 * </pre>
 * <p>
 * <u>Via java</u> :<br>
 * <i>In your Activity Java like in 'src/main/java/yourPackageName/MainActivity.java', add :</i>
 * <pre>
 * AdView = (BannerAdView) findViewById(R.id.AdViewId);
 * </pre>
 * */
public class BannerAdView extends AdView {

    /**
     * Every constructor calls the superclass constructor first and then sets the placement type to
     * banner, so the view reports itself as a banner however it was built.
     */
    public BannerAdView(Context context) {
        super(context);
        setCurrentPlacementAdType(AdContent.PlacementAdType.PlacementAdTypeBanner);
    }


    public BannerAdView(Context context, AdViewListener adViewListener) {
        super(context, adViewListener);
        setCurrentPlacementAdType(AdContent.PlacementAdType.PlacementAdTypeBanner);
    }


    /**
     * This is the constructor used when the view is inflated from XML, as in the layout example
     * above.
     */
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCurrentPlacementAdType(AdContent.PlacementAdType.PlacementAdTypeBanner);
    }
}
