package tv.melsadex.sdk.publisher;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.adapter.BaseRecyclerViewAdapter;

/**
 * Melsadex {@link android.support.v7.widget.RecyclerView.Adapter}
 *
 * {@link android.support.v7.widget.RecyclerView.Adapter#notifyDataSetChanged()} will work properly
 * to refresh dedicated ad item position.
 *
 * Replace :
 * <ul>
 *     <li>{@link #getItemCount()} ({@link #melsadexGetItemCount()})</li>
 *     <li>{@link #onCreateViewHolder(ViewGroup, int)} ({@link #melsadexOnCreateViewHolder(ViewGroup, int)})</li>
 *     <li>{@link #onBindViewHolder(Object, int)} ({@link #melsadexOnBindViewHolder(Object, int)})</li>
 *     <li>{@link #getItemViewType(int)} ({@link #melsadexGetItemViewType(int)})</li>
 *     <li>{@link #getItemId(int)}  ({@link #melsadexGetItemId(int)})</li>
 *     <li>{@link #onViewAttachedToWindow(RecyclerView.ViewHolder)} ({@link #melsadexOnViewAttachedToWindow(RecyclerView.ViewHolder)})</li>
 *     <li>{@link #onViewDetachedFromWindow(RecyclerView.ViewHolder)} ({@link #melsadexOnViewDetachedFromWindow(RecyclerView.ViewHolder)})</li>
 * </ul>
 */
public abstract class MelsadexRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends BaseRecyclerViewAdapter<VH> {

    public static final String LOG_TAG = "MelsadexRecyclerViewAd";

    /**
     * The melsadex notify hooks are final and empty, so subclasses cannot override them. Of all the
     * delegated notify hooks, only notifyDataSetChangedDelegated reaches the RecyclerView. Range,
     * move, insert, remove and change notices do nothing here.
     */
    @Override
    public final void melsadexNotifyDataSetChanged() {
    }

    @Override
    public final void melsadexNotifyDataSetInvalidated() {
    }

    @Override
    public final void notifyDataSetChangedDelegated() {
        // Forwards to RecyclerView.Adapter, which rebinds every item, including the ad item's
        // position.
        notifyDataSetChanged();
    }

    @Override
    public final void notifyDataSetInvalidatedDelegated() {
    }

    @Override
    public final void onNotifyItemRangeChanged(int positionStart, int itemCount) {
    }

    @Override
    public final void onNotifyItemMoved(int fromPosition, int toPosition) {
    }

    @Override
    public final void onNotifyItemInserted(int position) {
    }

    @Override
    public final void onNotifyItemRangeInserted(int positionStart, int itemCount) {
    }

    @Override
    public final void onNotifyItemRemoved(int position) {
    }

    @Override
    public final void onNotifyItemRangeRemoved(int positionStart, int itemCount) {
    }

    @Override
    public final void onNotifyItemChanged(int position) {
    }

    /**
     * Each final on* hook forwards unchanged to its melsadex* counterpart. Subclasses supply content
     * only through the melsadex* methods.
     */
    @Override
    public final long onGetItemId(int position) {
        return melsadexGetItemId(position);
    }

    @Override
    public final int onGetItemCount() {
        return melsadexGetItemCount();
    }

    @Override
    public final int onGetItemViewType(int position) {
        return melsadexGetItemViewType(position);
    }

    @Override
    public final void onOnViewAttachedToWindow(VH holder) {
        melsadexOnViewAttachedToWindow(holder);
    }

    @Override
    public final void onOnViewDetachedFromWindow(VH holder) {
        melsadexOnViewDetachedFromWindow(holder);
    }

    @Override
    public final VH onOnCreateViewHolder(ViewGroup parent, int viewType) {
        return melsadexOnCreateViewHolder(parent, viewType);
    }

    @Override
    public final void onOnBindViewHolder(VH holder, int position) {
        melsadexOnBindViewHolder(holder, position);
    }

    /**
     * Subclasses must implement creation, binding and counting.
     */
    public abstract VH melsadexOnCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void melsadexOnBindViewHolder(VH holder, int position);

    public abstract int melsadexGetItemCount();

    /**
     * By default items have no stable ids.
     */
    public long melsadexGetItemId(int position) {
        return RecyclerView.NO_ID;
    }

    /**
     * By default there is a single view type, 0.
     */
    public int melsadexGetItemViewType(int position) {
        return 0;
    }

    public void melsadexOnViewAttachedToWindow(VH holder) {

    }

    public void melsadexOnViewDetachedFromWindow(VH holder) {

    }
}
