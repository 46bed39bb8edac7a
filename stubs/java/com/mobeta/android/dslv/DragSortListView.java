/*
 * Stand-in for DragSortListView of the drag-sort-listview library (com.mobeta.android.dslv), which no
 * served package provides. Written from this app's callers: a ListView whose rows can be dragged to
 * another place or removed while dragging is enabled. The touches are read by a DragSortController;
 * the list keeps the drag and reports it to its DragSortListener in item positions, which leave the
 * header views out. The adapter moves the rows itself when the listener tells it to.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DragSortListener {
        /** The dragged item, first at from, is now over to. */
        void drag(int from, int to);

        /** The dragged item was let go: it moves from from to to. */
        void drop(int from, int to);

        void remove(int which);
    }

    /** Gives the view that follows the finger during a drag. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private DragSortListener dragSortListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;
    private int dragFrom = -1;
    private int dragTo = -1;
    private View floatView;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragSortListener(DragSortListener listener) {
        this.dragSortListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    /** Switching dragging off ends a drag under way without a drop. */
    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
        if (!enabled) {
            endDrag(false);
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    boolean isDragging() {
        return dragFrom >= 0;
    }

    int toItem(int position) {
        final int item = position - getHeaderViewsCount();
        final int items = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        return (item >= 0 && item < items) ? item : -1;
    }

    /** Starts dragging the row at the given list position. */
    boolean startDrag(int position) {
        final int item = toItem(position);
        if (!dragEnabled || isDragging() || item < 0) {
            return false;
        }
        dragFrom = item;
        dragTo = item;
        if (floatViewManager != null) {
            floatView = floatViewManager.onCreateFloatView(position);
        }
        return true;
    }

    View getFloatView() {
        return floatView;
    }

    /** The finger is over the given list position; a row outside the items keeps the last one. */
    void dragOver(int position) {
        final int item = toItem(position);
        if (isDragging() && item >= 0 && item != dragTo) {
            dragTo = item;
            if (dragSortListener != null) {
                dragSortListener.drag(dragFrom, item);
            }
        }
    }

    /** Ends the drag, with a drop where the finger is when drop is true. */
    void endDrag(boolean drop) {
        if (!isDragging()) {
            return;
        }
        final int from = dragFrom;
        final int to = dragTo;
        dragFrom = -1;
        dragTo = -1;
        if (floatViewManager != null && floatView != null) {
            floatViewManager.onDestroyFloatView(floatView);
        }
        floatView = null;
        if (drop && from != to && dragSortListener != null) {
            dragSortListener.drop(from, to);
        }
    }

    /** Removes the row at the given list position through the listener. */
    void removeAt(int position) {
        final int item = toItem(position);
        if (dragEnabled && item >= 0 && dragSortListener != null) {
            dragSortListener.remove(item);
        }
    }
}
