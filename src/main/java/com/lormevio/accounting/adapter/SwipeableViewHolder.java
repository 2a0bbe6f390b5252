/*
 * A row holder that keeps its adapter so it can ask for a rebind once a drag or swipe on it ends.
 * SwipeableAdapter.TouchCallback calls onItemSelected when the gesture picks the row up and
 * onItemClear when it lets the row go.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of a SwipeableAdapter: told when a drag lifts it and when it is let go.
 */
public class SwipeableViewHolder extends RecyclerView.ViewHolder {
    private final SwipeableAdapter adapter;

    public SwipeableViewHolder(SwipeableAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
    }

    /** The row was lifted by a long-press drag (or a swipe began). */
    public void onItemSelected() {
    }

    /**
     * The row was let go. It is bound again, after the current pass, since it was left alone
     * while it was held.
     */
    public void onItemClear() {
        // The position is captured now. When the posted task runs it is checked only against the
        // item count, so it must still be in range at that point.
        final int pos = getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            // Posting delays notifyItemChanged until after the current pass, since RecyclerView
            // rejects change notifications while it is computing layout or scrolling.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    if (pos < adapter.getItemCount()) {
                        adapter.notifyItemChanged(pos);
                    }
                }
            });
        }
    }
}
