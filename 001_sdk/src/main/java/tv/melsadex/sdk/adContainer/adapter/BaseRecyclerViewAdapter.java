/*
 * Wraps a host RecyclerView adapter so that one ad row can sit at adPosition among the host's
 * items. Subclasses implement the on... hooks using their own data positions. The final overrides
 * of getItemCount, getItemViewType, getItemId, onCreateViewHolder and onBindViewHolder shift every
 * adapter position past the ad down by one before calling those hooks, or serve the ad's
 * ViewHolder at the ad row itself. The melsadexNotify... methods take host positions, send shifted
 * notify calls to the RecyclerView, move adPosition when items change before it, and report the
 * new position to the AdMovedListener. When adPosition is null, everything passes through
 * unchanged.
 */
package tv.melsadex.sdk.adContainer.adapter;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.AdMovedListener;
import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;
import tv.melsadex.sdk.adContent.ui.view.AdapterAdContentVideoView;
import tv.melsadex.utils.MelsadexRes;

/**
 * BaseRecyclerViewAdapter
 */
public abstract class BaseRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements MelsadexAdapter, MelsadexNotify {
    /**
     * View type reserved for the ad row. A host onGetItemViewType that returned this value would
     * be treated as the ad.
     */
    public static final int MELSADEX_VH_TYPE = 19101991;
    /**
     * Null means no ad row, and positions are not shifted. Otherwise it is the ad's adapter
     * position, kept up to date by the notify methods.
     */
    @Nullable
    private Integer adPosition;
    private ExpandableAdapterAdContainer adContainer;
    /**
     * Tracks whether the ad row's view is attached to the window. It is set in
     * onViewAttachedToWindow and cleared in onViewDetachedFromWindow.
     */
    private boolean adVisible;
    /**
     * Decides whether the ad row gets a real height when it is bound.
     */
    private boolean adInserted;
    private AdMovedListener adMovedListener;

    /**
     * setAdPosition
     *
     * @param adPosition the ad position
     */
    @Override
    @SuppressWarnings("PublicMethod")
    public final void setAdPosition(final int adPosition) {
        this.adPosition = adPosition;
    }

    /**
     * setAdContainer
     *
     * @param adContainer the ad container
     */
    @Override
    @SuppressWarnings("PublicMethod")
    public final void setAdContainer(final ExpandableAdapterAdContainer adContainer) {
        this.adContainer = adContainer;
    }

    /**
     * isAdVisible
     *
     * @return isAdVisible
     */
    @Override
    @SuppressWarnings("PublicMethod")
    public final boolean isAdVisible() {
        return adVisible;
    }

    /**
     * setAdInserted
     *
     * @param adInserted whether the ad is inserted
     */
    @Override
    @SuppressWarnings("PublicMethod")
    public final void setAdInserted(final boolean adInserted) {
        this.adInserted = adInserted;
    }

    /**
     * isAdInserted
     *
     * @return isAdInserted
     */
    @Override
    @SuppressWarnings("PublicMethod")
    public final boolean isAdInserted() {
        return adInserted;
    }

    /**
     * onBindListViewNativeVideoLayout
     *
     * @param videoContainer the ad view
     */
    @Override
    @SuppressWarnings("PublicMethod")
    public final void onBindListViewNativeVideoLayout(final AdapterAdContentVideoView videoContainer) {
        if (!adInserted) {
            ConsoleLog.d("BaseRecyclerViewAdapter", "Ad Not inserted, setting default height");
            // A 1 pixel height keeps the row in the list but practically invisible until the ad is
            // inserted.
            videoContainer.getLayoutParams().height = 1;
            videoContainer.requestLayout();
        } else {
            ConsoleLog.d("BaseRecyclerViewAdapter", "Ad inserted");
        }

        // The container is registered on the ad view whether or not the ad has been inserted.
        videoContainer.setLayoutListener(adContainer, true);
    }

    /**
     * you could add your own delegation inside this method
     */
    @Override
    public abstract void notifyDataSetChangedDelegated();

    /**
     * you could add your own delegation inside this method
     */
    @Override
    public abstract void notifyDataSetInvalidatedDelegated();

    /**
     * getMelsadexAdapterPosition implementation
     */
    @Override
    public int getMelsadexAdapterPosition(final Object object) {
        // Any argument that is not a RecyclerView.ViewHolder yields 0.
        int result = 0;
        if (!(object instanceof RecyclerView.ViewHolder)) {
            ConsoleLog.w("BaseRecyclerViewAdapter", "Calling getMelsadexAdapterPosition(...) without an instance of RecyclerView.ViewHolder.");
            return result;
        }

        final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) object;
        if (adPosition == null) {
            result = holder.getAdapterPosition();
        } else {
            final int itemAdapterPosition = holder.getAdapterPosition();
            // Removes the ad row from the count. For example, with adPosition 3 a holder at 5 maps
            // to host position 4, a holder at 2 stays 2, and the ad row itself returns 3.
            if (itemAdapterPosition > adPosition) {
                result = itemAdapterPosition - 1;
            } else {
                result = itemAdapterPosition;
            }
        }

        return result;
    }

    //abstract all super implementation
    public abstract void onNotifyItemChanged(final int position);

    public abstract void onNotifyItemInserted(final int position);

    public abstract void onNotifyItemRangeInserted(final int positionStart, final int itemCount);

    public abstract void onNotifyItemRemoved(final int position);

    public abstract void onNotifyItemRangeRemoved(final int positionStart, final int itemCount);

    public abstract void onNotifyItemMoved(final int fromPosition, final int toPosition) ;

    public abstract void onNotifyItemRangeChanged(final int positionStart, final int itemCount);

    public abstract long onGetItemId(final int position);

    public abstract int onGetItemCount();

    public abstract int onGetItemViewType(final int position);

    public abstract void onOnViewAttachedToWindow(final VH holder);

    public abstract void onOnViewDetachedFromWindow(final VH holder);

    public abstract VH onOnCreateViewHolder(final ViewGroup parent, final int viewType);

    public abstract void onOnBindViewHolder(final VH holder, final int position);

    /**
     * final methods for overriding all parent method behaviour, prevent use of super keyword
     */
    @Override
    public final void melsadexNotifyItemInserted(final int position) {
        if (adPosition == null) {
            onNotifyItemInserted(position);
            return;
        }

        // The ad moves down when the insert lands at or before it. For example, with adPosition 4,
        // an insert at 2 notifies position 2 and the ad becomes 5. An insert at 6 notifies
        // position 7 and the ad stays at 4.
        if (adPosition >= position) {
            notifyItemInserted(position);
            adPosition++;
        } else {
            notifyItemInserted(position + 1);
        }

        notifyAdMoved(adPosition);
        onNotifyItemInserted(position);
    }

    @Override
    public final void melsadexNotifyItemRangeInserted(final int positionStart, final int itemCount) {
        if (adPosition == null) {
            onNotifyItemRangeInserted(positionStart, itemCount);
            return;
        }

        // Same rule for a range. With adPosition 4, inserting 3 items at 4 notifies 4 to 6 and the
        // ad becomes 7. Inserting at 5 notifies from 6.
        if (adPosition >= positionStart) {
            notifyItemRangeInserted(positionStart, itemCount);
            adPosition = adPosition + itemCount;
        } else {
            notifyItemRangeInserted(positionStart + 1, itemCount);
        }

        notifyAdMoved(adPosition);
        onNotifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public final void melsadexNotifyItemRemoved(final int position) {
        if (adPosition == null) {
            onNotifyItemRemoved(position);
            return;
        }

        int newPosition = position;
        // With adPosition 2, removing host item 5 notifies adapter position 6 and the ad stays.
        // Removing host item 1 notifies position 1 and the ad moves to 1. The hook receives the
        // shifted newPosition.
        if (adPosition <= position) {
            newPosition = newPosition + 1;
        } else {
            adPosition--;
        }

        notifyItemRemoved(newPosition);
        notifyAdMoved(adPosition);
        onNotifyItemRemoved(newPosition);
    }

    @Override
    public final void melsadexNotifyItemRangeRemoved(final int positionStart, final int itemCount) {
        if (adPosition == null) {
            onNotifyItemRangeRemoved(positionStart, itemCount);
            return;
        }

        final int positionEnd = positionStart + itemCount - 1;
        // The ad counts as inside the range only when it lies strictly after positionStart. If
        // adPosition equals positionStart, the last branch runs: the range is shifted by one and
        // the ad stays.
        final boolean removeThisRange = (adPosition > positionStart && adPosition <= positionEnd);
        int newPosition = positionStart;
        int newItemCount = itemCount;

        // Splits the removal around the ad. For example, with adPosition 5, start 3 and count 4,
        // it notifies removal of 3 to 4, then 2 items from 4, which are the items that followed
        // the ad. It calls the hook with (6, 2), sets the ad to 3, and then calls the hook again
        // with (3, 2).
        if (removeThisRange) {
            newItemCount = adPosition - newPosition;
            notifyItemRangeRemoved(newPosition, newItemCount);
            notifyItemRangeRemoved(newPosition + 1, itemCount - newItemCount);

            onNotifyItemRangeRemoved(adPosition + 1, itemCount - newItemCount);

            adPosition = positionStart;
        } else if (adPosition > positionEnd) {
            notifyItemRangeRemoved(newPosition, newItemCount);
            adPosition = adPosition - newItemCount;
        } else {
            newPosition = newPosition + 1;
            notifyItemRangeRemoved(newPosition, newItemCount);
        }

        notifyAdMoved(adPosition);
        onNotifyItemRangeRemoved(newPosition, newItemCount);
    }

    @Override
    public final void melsadexNotifyItemMoved(final int fromPosition, final int toPosition) {
        if (adPosition == null) {
            onNotifyItemMoved(fromPosition, toPosition);
            return;
        }

        // True when the ad lies between the source and target, so the move shifts it by one. For
        // example, with adPosition 3, moving 1 to 5 gives adapter move 1 to 6 and the ad becomes
        // 2. Moving 5 to 2 gives adapter move 6 to 2 and the ad becomes 4.
        final boolean moveThisItem = (adPosition > fromPosition && adPosition <= toPosition)
                || ((adPosition <= fromPosition && adPosition >= toPosition));
        int newFromPos = fromPosition;
        int newToPos  = toPosition;

        if (adPosition <= fromPosition) {
            newFromPos = newFromPos + 1;
        }

        // An item moved from after the ad to the ad's index lands before the ad, which moves down.
        if (adPosition < toPosition || (adPosition == toPosition && fromPosition < adPosition)) {
            newToPos = newToPos + 1;
        }

        if (moveThisItem && fromPosition < adPosition) {
            adPosition--;
        } else if (moveThisItem) {
            adPosition++;
        }

        notifyItemMoved(newFromPos, newToPos);
        notifyAdMoved(adPosition);
        onNotifyItemMoved(newFromPos, newToPos);
    }

    @Override
    public final void melsadexNotifyItemRangeChanged(final int positionStart, final int itemCount) {
        if (adPosition == null) {
            onNotifyItemRangeChanged(positionStart, itemCount);
            return;
        }

        final int positionEnd = positionStart + itemCount - 1;
        // Changes never move the ad, so nothing is reported to the listener. For example, with
        // adPosition 5, start 3 and count 4 notifies (3, 2) and (6, 2). The hook still gets the
        // host positions.
        final boolean changeThisRange = (adPosition > positionStart && adPosition <= positionEnd);
        int newPosition = positionStart;
        int newItemCount = itemCount;

        if (changeThisRange) {
            notifyItemRangeChanged(newPosition, adPosition - positionStart);
            notifyItemRangeChanged(adPosition + 1, positionEnd - adPosition + 1);
        } else if (adPosition > positionEnd) {
            notifyItemRangeChanged(newPosition, newItemCount);
        } else {
            newPosition = positionStart + 1;
            notifyItemRangeChanged(newPosition, newItemCount);
        }

        onNotifyItemRangeChanged(positionStart, itemCount);
    }

    @Override
    public final void melsadexNotifyItemChanged(final int position) {
        if (adPosition == null) {
            onNotifyItemChanged(position);
            return;
        }

        int newPosition = position;
        // Host positions at or past the ad are one higher in the adapter.
        if (adPosition <= position) {
            newPosition = newPosition + 1;
            notifyItemChanged(newPosition);
        } else {
            notifyItemChanged(newPosition);
        }

        onNotifyItemChanged(position);
    }


    @Override
    public void melsadexNotifyRemoveAnimationFinished(final long delayMills) {
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // with a looper. adContainer must be set before the delay runs out. The remove, add and
        // move variants all behave the same way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adContainer.onReady();
            }
        }, delayMills);
    }

    @Override
    public void melsadexNotifyAddAnimationFinished(final long delayMills) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adContainer.onReady();
            }
        }, delayMills);
    }

    @Override
    public void melsadexNotifyMoveAnimationFinished(final long delayMills) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adContainer.onReady();
            }
        }, delayMills);
    }

    /**
     * final methods for overriding all parent method behaviour, prevent use of super keyword
     */
    @Override
    public final VH onCreateViewHolder(ViewGroup viewGroup, int type) {
        // The ad row inflates its own layout. Its root view must be an AdapterAdContentVideoView,
        // because ViewHolder casts it.
        if (type == MELSADEX_VH_TYPE) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(MelsadexRes.getResId(viewGroup.getContext(), "layout", "melsadex_ad_view_adapter"), viewGroup, false);
            final RecyclerView.ViewHolder holder = new ViewHolder(view);
            //noinspection unchecked
            return (VH) holder;
        }

        return onOnCreateViewHolder(viewGroup, type);
    }

    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {
        if (adPosition == null) {
            onOnBindViewHolder(viewHolder, position);
            return;
        }

        // The ad row binds only when the holder is the ad ViewHolder. Rows after the ad are bound
        // with their host position, one lower.
        if (position == adPosition) {
            if (viewHolder instanceof ViewHolder) {
                final ViewHolder nativeVideoViewHolder = (ViewHolder) viewHolder;
                onBindListViewNativeVideoLayout(nativeVideoViewHolder.videoView);
            }
        } else if (position < adPosition) {
            onOnBindViewHolder(viewHolder, position);
        } else {
            onOnBindViewHolder(viewHolder, position - 1);
        }
    }

    @Override
    public final long getItemId(int position) {
        if (adPosition == null) {
            return onGetItemId(position);
        }

        if (position > adPosition) {
            return onGetItemId(position - 1);
        }

        // The ad row's id is its own position. Host ids come from the shifted hook.
        if (position == adPosition) {
            return position;
        }

        return onGetItemId(position);
    }

    @Override
    public final int getItemViewType(int position) {
        if (adPosition == null) {
            return onGetItemViewType(position);
        }

        if (position > adPosition) {
            return onGetItemViewType(position - 1);
        }

        if (position == adPosition) {
            return MELSADEX_VH_TYPE;
        }

        return onGetItemViewType(position);
    }

    @Override
    public final void onViewAttachedToWindow(VH viewHolder) {
        // adVisible follows the ad row's attach and detach. super and the hook are called only
        // for host rows, since the ad's holder is not of the subclass's holder type.
        if (viewHolder instanceof ViewHolder) {
            adVisible = true;
        } else {
            super.onViewAttachedToWindow(viewHolder);
            onOnViewAttachedToWindow(viewHolder);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(VH viewHolder) {
        if (viewHolder instanceof ViewHolder) {
            final ViewHolder nativeVideoViewHolder = (ViewHolder) viewHolder;
            // Clear all running animation
            nativeVideoViewHolder.videoView.clearAnimation();
            ConsoleLog.d("BaseRecyclerViewAdapter", "onViewDetachedFromWindow");
            adVisible = false;
        } else {
            super.onViewDetachedFromWindow(viewHolder);
            onOnViewDetachedFromWindow(viewHolder);
        }
    }

    @Override
    public final int getItemCount() {
        if (adPosition == null) {
            return onGetItemCount();
        }

        // One extra row for the ad.
        return onGetItemCount() + 1;
    }

    /**
     * Holder for the ad row only. The instanceof checks in bind, attach and detach use it to tell
     * the ad row apart from host rows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        AdapterAdContentVideoView videoView;
        public ViewHolder(View itemView) {
            super(itemView);
            // The cast fails if the inflated root view is not an AdapterAdContentVideoView.
            this.videoView = (AdapterAdContentVideoView) itemView;
        }
    }

    /**
     * set AdMoved listener
     * @param adMovedListener the listener
     */
    public final void setAdMovedListener(AdMovedListener adMovedListener) {
        this.adMovedListener = adMovedListener;
    }

    /**
     * The listener is optional. Without one, position changes are not reported.
     */
    private void notifyAdMoved(int adPosition) {
        if (adMovedListener != null) {
            adMovedListener.onAdMoved(adPosition);
        }
    }
}
