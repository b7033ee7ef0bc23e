package com.landemex.vodacast.fragment;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the drag handle of a row in an edit list is pressed, so the row can be dragged.
 */
public interface IEditListener {
    /**
     * The holder is the row whose handle was pressed; the listener starts its drag.
     */
    void onEditStartDrag(RecyclerView.ViewHolder viewHolder);
}
