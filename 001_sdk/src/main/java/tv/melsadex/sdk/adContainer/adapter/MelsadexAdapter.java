package tv.melsadex.sdk.adContainer.adapter;

import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;
import tv.melsadex.sdk.adContent.ui.view.AdapterAdContentVideoView;

/**
 * MelsadexAdapter. must be implemented by all MelsadexAdapter.
 */
public interface MelsadexAdapter {

    /**
     * Will set the position of the Melsadex Ad into the Adapter
     *
     * @param position Int position of the Melsadex Ad
     */
    void setAdPosition(int position);

    /**
     * Will set the Ad container linked to the Adapter
     *
     * @param adContainer {@link ExpandableAdapterAdContainer}
     */
    void setAdContainer(ExpandableAdapterAdContainer adContainer);

    /**
     * Verify if the Melsadex Ad is visible in the List.
     *
     * @return true/false
     */
    boolean isAdVisible();

    /**
     * Will set if the Melsadex Ad is inserted in the List.
     *
     * @param adInserted true/false
     */
    void setAdInserted(boolean adInserted);

    /**
     * Will return if the Melsadex Ad is inserted in the List or not.
     *
     * @return true/false
     */
    boolean isAdInserted();

    /**
     * Will bind its internal container ad view with current Melsadex Ad and linked Ad container
     *
     * @param melsadexListViewAdVideoView {@link AdapterAdContentVideoView}
     */
    void onBindListViewNativeVideoLayout(AdapterAdContentVideoView melsadexListViewAdVideoView);

    /**
     * Will notify the adapter that the data set has changed.
     */
    void notifyDataSetChangedDelegated();

    /**
     * Will notify the adapter that the data set is no longer valid.
     */
    void notifyDataSetInvalidatedDelegated();

    /**
     * Will return the adapter position for the given viewType, for RecyclerView only.
     */
    int getMelsadexAdapterPosition(Object viewType);
}
