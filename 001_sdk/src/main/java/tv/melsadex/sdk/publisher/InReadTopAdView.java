/*
 * Builds the video ad behind an in-read top ad view. The base view supplies the activity and
 * placement, and the override returns a MelsadexVideo attached to that view as an inReadTop
 * container.
 */
package tv.melsadex.sdk.publisher;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import tv.melsadex.sdk.adContent.ui.view.BaseInReadTopAdView;

public class InReadTopAdView extends BaseInReadTopAdView {

	public InReadTopAdView(final Context context) {
		super(context);
	}

	public InReadTopAdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public InReadTopAdView(final Context context, final AttributeSet attrs,
						   final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected MelsadexVideo createMelsadexVideo(final Activity activity, final String placementId,
										  final BaseInReadTopAdView view) {

		MelsadexConfiguration configuration = new MelsadexConfiguration();
		// Only a positive maxHeight is copied. Otherwise configuration.maxHeight stays null.
		if (maxHeight > 0) {
			configuration.maxHeight = maxHeight;
		}

		return new MelsadexVideo.MelsadexVideoBuilder(activity, placementId)
				.viewGroup(view).containerType(MelsadexContainerType.inReadTop)
				.configuration(configuration).build();
	}

}
