/*
 * Stand-in for DragSortItemView of the drag-sort-listview library (com.mobeta.android.dslv), which
 * no served package provides: a frame that holds one row of a DragSortListView. This app only tests
 * for it among the list's children; the list here shows its rows as the adapter gives them and
 * makes no such frames.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.widget.FrameLayout;

public class DragSortItemView extends FrameLayout {

    public DragSortItemView(Context context) {
        super(context);
    }
}
