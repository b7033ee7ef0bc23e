/*
 * Callbacks for moving a list item to another position or dismissing it.
 */
package com.landemex.vodacast.view;

public interface IItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
