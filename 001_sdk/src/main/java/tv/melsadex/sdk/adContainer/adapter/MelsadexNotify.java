package tv.melsadex.sdk.adContainer.adapter;

/**
 * One notification method per kind of adapter change: whole-set change or invalidation, single or
 * ranged change, insertion, move and removal. It also covers the end of add, move and remove
 * animations, keyed by item id. Ranged calls take a start position and an item count. Single-item
 * calls take one position, and moves take both the old and new position.
 */
public interface MelsadexNotify {

    /**
     * Will notify that the date set of the Adapter has changed
     */
    void melsadexNotifyDataSetChanged();

    /**
     * Will notify all registered observers that the data set is not valid anymore.
     * This can happen if the Adapter encounters an error and now the data set is not
     * consistent anymore.
     */
    void melsadexNotifyDataSetInvalidated();

    /**
     * Will notify the Adapter that the item at <code>position</code> has changed
     *
     * @param position position
     */
    void melsadexNotifyItemChanged(int position);

    /**
     * Will notify the Adapter that the <code>itemCount</code> items starting at <code>position</code> have changed
     * <p>
     *
     * @param positionStart : Position of the first item whose data has changed
     * @param itemCount     : Number of items whose data has changed
     */
    void melsadexNotifyItemRangeChanged(int positionStart, int itemCount);

    /**
     * Will notify the Adapter that an item at <code>position</code> has been inserted
     * <p>
     * This event does not specify what happened to other items in the dataset.
     *
     * @param position position
     */
    void melsadexNotifyItemInserted(int position);

    /**
     * Will notify the Adapter that an item at <code>fromPosition</code> has been moved to
     * <code>toPosition</code>
     *
     * @param fromPosition position
     * @param toPosition   position
     */
    void melsadexNotifyItemMoved(int fromPosition, int toPosition);

    /**
     * Will notify the Adapter that <code>itemCount</code> items starting at position
     * <code>positionStart</code> have been inserted
     *
     * @param positionStart position Start
     * @param itemCount     item count
     */
    void melsadexNotifyItemRangeInserted(int positionStart, int itemCount);

    /**
     * Will notify the Adapter that an item at <code>position</code> has been removed
     * <p>
     * This event does not specify what happened to other items in the data set.
     *
     * @param position position
     */
    void melsadexNotifyItemRemoved(int position);

    /**
     * Will notify the Adapter that <code>itemCount</code> items starting at <code>positionStart</code>
     * have been removed
     *
     * @param positionStart position Start
     * @param itemCount     item count
     */
    void melsadexNotifyItemRangeRemoved(int positionStart, int itemCount);

    /**
     * Will be called to notify the Adapter that a remove animation has finished
     * for the item with the given id.
     *
     * @param itemId item id
     */
    void melsadexNotifyRemoveAnimationFinished(long itemId);

    /**
     * Will be called to notify the Adapter that an add animation has finished
     * for the item with the given id.
     *
     * @param itemId item id
     */
    void melsadexNotifyAddAnimationFinished(long itemId);

    /**
     * Will be called to notify the Adapter that a move animation has finished
     * for the item with the given id.
     *
     * @param itemId item id
     */
    void melsadexNotifyMoveAnimationFinished(long itemId);
}
