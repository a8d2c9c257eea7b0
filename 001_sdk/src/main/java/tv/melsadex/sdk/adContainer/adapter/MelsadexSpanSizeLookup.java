package tv.melsadex.sdk.adContainer.adapter;

import android.support.v7.widget.GridLayoutManager;

/**
 * Wraps another SpanSizeLookup for a grid with an ad row at adPosition. The ad takes the full span
 * count, and positions after it are shifted down by one before the wrapped lookup is asked for
 * their span size.
 */
public class MelsadexSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {


    private GridLayoutManager gridLayoutManager;
    private GridLayoutManager.SpanSizeLookup wrappedLookup;
    private int adPosition;

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    public MelsadexSpanSizeLookup(GridLayoutManager gridLayoutManager, GridLayoutManager.SpanSizeLookup wrappedLookup, int adPositon) {
        this.wrappedLookup = wrappedLookup;
        this.adPosition = adPositon;
        this.gridLayoutManager = gridLayoutManager;
    }

    // --------------------------------------------------------------------
    // Override
    // --------------------------------------------------------------------

    @Override
    public int getSpanSize(int position) {
        // For example, with 3 spans and adPosition 4, position 4 spans 3 columns and position 6
        // asks the wrapped lookup about 5.
        if (adPosition == position) {
            return gridLayoutManager.getSpanCount();
        } else if (adPosition < position) {
            return wrappedLookup.getSpanSize(position - 1);
        } else {
            return wrappedLookup.getSpanSize(position);
        }
    }

    @Override
    public void setSpanIndexCacheEnabled(boolean spanIndexCacheEnabled) {
        // Cache settings go only to the wrapped lookup, which answers every shifted position.
        wrappedLookup.setSpanIndexCacheEnabled(spanIndexCacheEnabled);
    }

    @Override
    public void invalidateSpanIndexCache() {
        wrappedLookup.invalidateSpanIndexCache();
    }

    @Override
    public boolean isSpanIndexCacheEnabled() {
        return wrappedLookup.isSpanIndexCacheEnabled();
    }

    @Override
    public int getSpanIndex(int position, int spanCount) {
        if (position == adPosition) {
            // The ad row is full width, so the base implementation places it at span index 0.
            return super.getSpanIndex(position, spanCount);
        } else if (position > adPosition) {
            // Columns restart at 0 after the full-width ad, so the base implementation counts them
            // with this lookup's span sizes.
            return super.getSpanIndex(position, spanCount);
        } else {
            return wrappedLookup.getSpanIndex(position, spanCount);
        }
    }

    public int getSpanGroupIndex(int position, int spanCount) {
        // The ad row and the rows after it are counted by the base implementation, which includes
        // the ad's full-width row.
        if (position == adPosition) {
            return super.getSpanGroupIndex(position, spanCount);
        } else if (position > adPosition) {
            return super.getSpanGroupIndex(position, spanCount);
        } else {
            return wrappedLookup.getSpanGroupIndex(position, spanCount);
        }
    }

    // --------------------------------------------------------------------
    // Setters
    // --------------------------------------------------------------------

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }
}
