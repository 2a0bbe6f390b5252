package android.support.v7.helper;

/**
 * What a list adapter does when the touch helper moves or swipes away one of its rows.
 */
public interface ItemTouchHelperAdapter {

    /** Moves the row; false refuses the move. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** The row at that position was swiped away. */
    void onItemDismiss(int position);
}
