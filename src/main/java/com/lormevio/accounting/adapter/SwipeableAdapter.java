/*
 * Base for RecyclerView adapters over a list of FundAccountMoney rows that the user can reorder by
 * dragging. The constructor wraps this adapter in a TouchCallback and attaches an ItemTouchHelper
 * to the given RecyclerView, so creating the adapter is enough to turn the gestures on. During a
 * drag the helper calls TouchCallback.onMove, which forwards to onItemMove to move the element in
 * data and notify. Swipes go to onItemDismiss, which subclasses supply along with setItems and
 * binding. SwipeableViewHolder rows are told when a gesture picks them up and when it lets them
 * go.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.lormevio.accounting.data.FundAccountMoney;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter whose rows are dragged into a new order by a long press (and swiped away
 * when swiping is enabled). The constructor attaches the touch helper to the RecyclerView.
 */
public abstract class SwipeableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    /**
     * Subclasses fill and read this list. onItemMove reorders it in place, so its order is the
     * order the user left.
     */
    protected final List<FundAccountMoney> data = new ArrayList<>();
    private final Context context;
    private final TouchCallback touchCallback;

    public SwipeableAdapter(RecyclerView recyclerView) {
        context = recyclerView.getContext();
        touchCallback = new TouchCallback(this);
        // After this the helper is tied to this RecyclerView; setSwipeEnable on getTouchCallback
        // changes swiping afterwards.
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
    }

    public Context getContext() {
        return context;
    }

    public TouchCallback getTouchCallback() {
        return touchCallback;
    }

    /** Shows the items, after the current ones when append, else in their place. */
    public abstract void setItems(List items, boolean append);

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The element is removed and then inserted at toPosition: moving 0 to 2 in [A,B,C] gives
        // [B,C] and then [B,C,A], which matches what notifyItemMoved reports. Both positions must
        // lie inside data.
        data.add(toPosition, data.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // Returning true tells the helper the move happened, so the drag continues from the new
        // spot.
        return true;
    }

    /**
     * Drives the adapter from the touch helper: a long press starts a drag up or down, moves go
     * to onItemMove, and the held row hears onItemSelected and onItemClear.
     */
    public static class TouchCallback extends ItemTouchHelper.Callback {
        private final ItemTouchHelperAdapter adapter;
        /**
         * True by default, so swiping stays on unless setSwipeEnable(false) is called.
         */
        private boolean swipeEnable = true;

        public TouchCallback(ItemTouchHelperAdapter adapter) {
            this.adapter = adapter;
        }

        public void setSwipeEnable(boolean swipeEnable) {
            this.swipeEnable = swipeEnable;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return swipeEnable;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // START | END allows swipes in either direction; 0 blocks swipes while dragging stays
            // enabled.
            int swipeFlags = swipeEnable ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
            // Drags are vertical only.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // When a gesture ends this is called with ACTION_STATE_IDLE, where the holder may be
            // null. Only drag or swipe starts reach onItemSelected, and instanceof also skips null
            // and other holder types.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SwipeableViewHolder) {
                ((SwipeableViewHolder) viewHolder).onItemSelected();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // clearView runs once the interaction and its animation are over, so onItemClear sees
            // the settled row.
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof SwipeableViewHolder) {
                ((SwipeableViewHolder) viewHolder).onItemClear();
            }
        }
    }
}
