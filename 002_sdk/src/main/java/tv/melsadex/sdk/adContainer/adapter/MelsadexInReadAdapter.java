/*
 * Wraps a publisher's list adapter and splices one ad row in at adPosition, shifting every later
 * row by one when it reads from the wrapped adapter. The ad row is one ListViewNativeVideoLayout,
 * built at construction and reused. It stays 1 px high until setAdInserted(true), and each bind
 * hands it the ad container as its layout listener. Data-set observers are registered on both this
 * adapter and the wrapped one, so change notices from either reach the ListView. Changes made
 * through setAdPosition or setAdInserted appear only once the ListView asks for views again, for
 * example after notifyDataSetChanged.
 */
package tv.melsadex.sdk.adContainer.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;
import tv.melsadex.sdk.adContainer.layout.ListViewNativeVideoLayout;
import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * MelsadexInReadAdapter. Is a reference on the ListView Adapter. It will manage the In-Read Ad
 * that need to be inserted in the various list.
 */
public class MelsadexInReadAdapter extends BaseAdapter implements SectionIndexer {

    private static final String TAG = "MelsadexInReadAdapter";

    //ad position in list adapter starting by 0
    private int adPosition;
    /**
     * Used to build the ad view and to look up its resources by name.
     */
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Read only by isAdVisible.
     */
    private ListView listView;
    // wrapped Adapter
    private @NonNull
    final BaseAdapter wrappedAdapter;
    // melsadex View
    private @Nullable
    ListViewNativeVideoLayout adVideoView;
    // ad container object
    private ExpandableAdapterAdContainer adContainer;
    /**
     * While false, the ad row still exists in the list but is collapsed to 1 px high.
     */
    private boolean adInserted;

    // --------------------------------------------------------------------
    // Construtors
    // --------------------------------------------------------------------

    /**
     * Constructor of the Melsadex ListView Adapter implementing the standards ListView {@link BaseAdapter}.
     *
     * @param context        Application context
     * @param adContainer    the container the ad row reports to
     * @param wrappedAdapter Wrapped {@link BaseAdapter}}
     * @param listView       ListView
     * @param adPosition     ad position in the list, starting by 0
     */
    public MelsadexInReadAdapter(@NonNull Context context, ExpandableAdapterAdContainer adContainer, @NonNull BaseAdapter wrappedAdapter, ListView listView, int adPosition) {
        // All fields are set before the ad view is built, because buildAdVideoView and the first
        // bind read context and adContainer.
        this.context = context;
        this.adContainer = adContainer;
        this.wrappedAdapter = wrappedAdapter;
        this.listView = listView;
        this.adPosition = adPosition;

        // Must come before buildAdVideoView, which inflates through this inflater.
        layoutInflater = LayoutInflater.from(this.context);

        // Must be false before the first bind below, since only the not-inserted branch sets the 1
        // px layout params.
        adInserted = false;
        // The ad view is built once and reused for every getView call at adPosition. The layout
        // is looked up by resource name.
        adVideoView = buildAdVideoView();
        // The row starts collapsed.
        onBindListViewNativeVideoLayout(adVideoView);
    }

    // --------------------------------------------------------------------
    // Interface : MelsadexAdapter
    // --------------------------------------------------------------------

    /*
     * Tracks the Melsadex Ad Position, so that it can be skipped when accessing the
     * complete list (getItem, getItemId,...)
     */
    public void setAdPosition(int adPosition) {
        // Nothing is refreshed here. Rows on screen keep their old mapping until the ListView asks
        // for them again.
        this.adPosition = adPosition;
    }

    //Sets the ad container
    public void setAdContainer(ExpandableAdapterAdContainer baseAdContainer) {
        // Reaches the ad view only at its next bind, which getView performs each time it serves
        // adPosition.
        this.adContainer = baseAdContainer;
    }

    @Override
    public int getCount() {
        // The ad row is always counted, whether or not adInserted is set, so 10 wrapped items give
        // 11 rows.
        // One extra row for the melsadex ad view
        return wrappedAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        //check position for ad
        if (position == adPosition) { // Ad position
            // The ad row yields the Integer -1 rather than a wrapped item. Rows after it read one
            // position lower, so with adPosition 3, row 4 returns wrapped item 3.
            return -1;
        } else if (position > adPosition) {
            return wrappedAdapter.getItem(position - 1);
        } else {
            return wrappedAdapter.getItem(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (position > adPosition) {
            // With adPosition 3, row 4 carries the wrapped adapter's id for item 3.
            return wrappedAdapter.getItemId(position - 1);
        } else if (position == adPosition) {
            // The ad row's id is its own list position. Other rows keep the wrapped adapter's ids.
            return position;
        } else {
            return wrappedAdapter.getItemId(position);
        }
    }

    /**
     * The ad row ignores convertView and always returns the one adVideoView instance.
     */
    @Override
    public @NonNull
    View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        //this view;
        View view;

        //check position
        if (position == adPosition) {
            // Re-inflated with the same layout and id as in the constructor if the view has been
            // cleared.
            if (adVideoView == null) {
                adVideoView = buildAdVideoView();
            }
            // Rebinding on every call picks up the current adInserted state and adContainer.
            onBindListViewNativeVideoLayout(adVideoView);
            view = adVideoView;
        } else {
            /*
             * The position parameter is the position where the view will be added in the list.
             * To access the content of the originalAdapter, we need to calculate to -1 the
             * position for the originalAdapter.
            */
            int adapterPosition = position;
            if (adapterPosition > adPosition) {
                // For example, with adPosition 2, row 5 reads wrapped position 4.
                adapterPosition -= 1;
            }

            // Null convertView for the ad view if necessary.
            if (convertView instanceof ListViewNativeVideoLayout) {
                // A recycled ad-type view is never handed to the wrapped adapter. It gets null and
                // creates its own row view.
                view = wrappedAdapter.getView(adapterPosition, null, parent);
            } else {
                // Any other convertView comes from a row of one of the wrapped adapter's own
                // types, because getItemViewType gives the ad row a type of its own. It can
                // therefore be handed on for reuse.
                view = wrappedAdapter.getView(adapterPosition, convertView, parent);
            }
        }
        return view;
    }

    /**
     * Will verify it the Ad is visible from the current visible areas or not ?
     *
     * @return true if the ad position is between the first and last visible positions
     */
    public boolean isAdVisible() {
        // These positions count the ad row, as adPosition does, so no offset is applied.
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();

        // Both ends are inclusive, so a partly visible first or last row counts as visible.
        return ((adPosition >= firstPosition) && (adPosition <= lastPosition));
    }

    /**
     * Will set whether the Ad is inserted in the {@link android.widget.ListView}.
     *
     * @param inserted Boolean true if inserted, false otherwise
     */
    public void setAdInserted(boolean inserted) {
        // Only stores the flag. The row's height changes the next time getView binds it.
        this.adInserted = inserted;
    }

    /**
     * Will verify if the Ad is currently added,
     * or not added to {@link android.widget.ListView}
     *
     * @return true if inserted, false otherwise
     */
    public boolean isAdInserted() {
        return this.adInserted;
    }

    /**
     * Inflates the layout with the new ListViewNativeVideoLayout as its parent, then finds the
     * video container inside it. getIdentifier yields 0 for a missing name, and inflating id 0
     * throws.
     */
    private ListViewNativeVideoLayout buildAdVideoView() {
        ListViewNativeVideoLayout view = new ListViewNativeVideoLayout(context);
        layoutInflater.inflate(MelsadexRes.getResId(context, "layout", "melsadex_nativevideolayout_inside"), view);
        // The controls are inflated once here, not on each attach of the row.
        view.setControlViews((ViewGroup) view.findViewById(MelsadexRes.getResId(context, "id", "melsadex_VideoContainerFrameLayout")));
        return view;
    }

    /**
     * Bind to de adapter melsadex view an instance of {@link ExpandableAdapterAdContainer}
     *
     * @param melsadexAdapterContentVideoView {@link ListViewNativeVideoLayout}
     */
    public void onBindListViewNativeVideoLayout(ListViewNativeVideoLayout melsadexAdapterContentVideoView) {
        // New params are built on each call. The width stays MATCH_PARENT and the height is forced
        // to 1 px, in the AbsListView.LayoutParams type that ListView uses for its rows.
        if (!adInserted) {
            MelsadexLog.d(TAG, "Ad Not inserted, setting default height");
            //We need to set dimension
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The row is kept in the list at a single pixel until an ad is inserted.
            params.height = 1;
            melsadexAdapterContentVideoView.setLayoutParams(params);
            melsadexAdapterContentVideoView.requestLayout();
        } else {
            // This branch leaves the view's current layout params untouched.
            MelsadexLog.d(TAG, "Ad inserted");
        }
        // Set in both branches, so the view always reports layout changes to the container.
        melsadexAdapterContentVideoView.setLayoutListener(adContainer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Passes the wrapped adapter's answer through unchanged, although isEnabled always enables
        // the ad row.
        return wrappedAdapter.areAllItemsEnabled();
    }

    @Override
    public @NonNull
    View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return wrappedAdapter.getDropDownView(position, convertView, parent);
    }

    /**
     * Example: a wrapped adapter with 2 view types (0 and 1) gives the ad row type 2, and
     * getViewTypeCount reports 3. ListView expects every type to be below that count.
     */
    @Override
    public int getItemViewType(int position) {
        // The ad row takes the extra type that getViewTypeCount reserves.
        return position == adPosition ? wrappedAdapter.getViewTypeCount() : wrappedAdapter.getItemViewType(position > adPosition ? position - 1 : position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        // Reserves one view type beyond the wrapped adapter's count for the ad row.
        return wrappedAdapter.getViewTypeCount() + 1; // taking into account the Ad
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        // Ids pass through unchanged, except the ad row's, whose id is its own position.
        return wrappedAdapter.hasStableIds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled(int position) {
        // The ad row is always enabled. Other rows map to wrapped positions as in getItem.
        return position == adPosition || wrappedAdapter.isEnabled(position > adPosition ? position - 1 : position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        // this for when the Ad is inserted.
        super.notifyDataSetChanged();
        // An ArrayAdapter wrapped adapter is not notified here.
        if (!(wrappedAdapter instanceof ArrayAdapter)) {
            // The ListView's observer is also registered on the wrapped adapter, so this second
            // call notifies it again.
            wrappedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Delegates to {@link #notifyDataSetChanged()}.
     */
    public void notifyDataSetChangedDelegated() {
        // Kept for the MelsadexAdapter interface. It runs the same super and wrapped notifications.
        this.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetInvalidated() {
        // Does not call super. The ListView still hears of it because its observer is also
        // registered on the wrapped adapter.
        wrappedAdapter.notifyDataSetInvalidated();
    }

    /**
     * Delegates to {@link #notifyDataSetInvalidated()}.
     */
    public void notifyDataSetInvalidatedDelegated() {
        this.notifyDataSetInvalidated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerDataSetObserver(@NonNull DataSetObserver observer) {
        // The ListView's observer is held by this adapter, for its own notify calls (an
        // ArrayAdapter is not notified through them), and by the wrapped adapter, for the
        // publisher's.
        super.registerDataSetObserver(observer);
        wrappedAdapter.registerDataSetObserver(observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterDataSetObserver(@NonNull DataSetObserver observer) {
        // Undoes both registrations made in registerDataSetObserver, so neither adapter keeps the
        // observer.
        super.unregisterDataSetObserver(observer);
        wrappedAdapter.unregisterDataSetObserver(observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Without a SectionIndexer on the wrapped adapter, positions and sections are 0 and the
        // section list is empty.
        return (wrappedAdapter instanceof SectionIndexer) ? ((SectionIndexer) wrappedAdapter).getPositionForSection(sectionIndex) : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSectionForPosition(int position) {
        return (wrappedAdapter instanceof SectionIndexer) ? ((SectionIndexer) wrappedAdapter).getSectionForPosition(position) : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull
    Object[] getSections() {
        return (wrappedAdapter instanceof SectionIndexer) ? ((SectionIndexer) wrappedAdapter).getSections() : new Object[0];
    }
}
