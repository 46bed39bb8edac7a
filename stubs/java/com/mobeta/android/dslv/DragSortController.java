/*
 * Stand-in for DragSortController of the drag-sort-listview library (com.mobeta.android.dslv), which
 * no served package provides. Written from this app's callers: the touch listener of a
 * DragSortListView. A touch on the row's drag handle starts a drag (the row follows the finger,
 * half transparent) and letting go drops it; a tap on the row's remove view removes the row.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    /** Drag mode: the drag starts as soon as the handle is touched. */
    private static final int ON_DOWN = 0;
    /** Remove mode: a tap on the remove view removes the row. */
    private static final int CLICK_REMOVE = 0;

    private final DragSortListView listView;
    private int dragHandleId;
    private int clickRemoveId;
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int removeMode = CLICK_REMOVE;
    private int downY;
    private int removePosition = AdapterView.INVALID_POSITION;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        this.dragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        this.clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        this.removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        this.dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        this.removeMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!listView.isDragEnabled()) {
                return false;
            }
            final int position = listView.pointToPosition(x, y);
            if (sortEnabled && dragInitMode == ON_DOWN && isOnView(position, dragHandleId, x, y)
                    && listView.startDrag(position)) {
                downY = y;
                return true;
            }
            if (removeEnabled && removeMode == CLICK_REMOVE && isOnView(position, clickRemoveId, x, y)) {
                removePosition = position;
                return true;
            }
            return false;
        case MotionEvent.ACTION_MOVE:
            if (listView.isDragging()) {
                final View floatView = listView.getFloatView();
                // The floating row is hit-tested at its own place, so the row under the finger is found.
                if (floatView != null) {
                    floatView.setTranslationY(0);
                }
                listView.dragOver(listView.pointToPosition(x, y));
                if (floatView != null) {
                    floatView.setTranslationY(y - downY);
                }
                return true;
            }
            return removePosition != AdapterView.INVALID_POSITION;
        case MotionEvent.ACTION_UP:
            if (listView.isDragging()) {
                listView.endDrag(true);
                return true;
            }
            if (removePosition != AdapterView.INVALID_POSITION) {
                final int removed = removePosition;
                removePosition = AdapterView.INVALID_POSITION;
                if (isOnView(removed, clickRemoveId, x, y)) {
                    listView.removeAt(removed);
                }
                return true;
            }
            return false;
        case MotionEvent.ACTION_CANCEL:
            final boolean handled = listView.isDragging() || removePosition != AdapterView.INVALID_POSITION;
            listView.endDrag(false);
            removePosition = AdapterView.INVALID_POSITION;
            return handled;
        default:
            return false;
        }
    }

    /** Whether (x, y) in list coordinates lies on the shown view with the given id in that row. */
    private boolean isOnView(int position, int id, int x, int y) {
        final View row = getRow(position);
        final View target = (row == null || id == 0) ? null : row.findViewById(id);
        if (target == null || !target.isShown()) {
            return false;
        }
        final Rect rect = new Rect();
        target.getDrawingRect(rect);
        listView.offsetDescendantRectToMyCoords(target, rect);
        return rect.contains(x, y);
    }

    private View getRow(int position) {
        if (position == AdapterView.INVALID_POSITION) {
            return null;
        }
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /** The dragged row itself floats, half transparent. */
    @Override
    public View onCreateFloatView(int position) {
        final View row = getRow(position);
        if (row != null) {
            row.setAlpha(0.5f);
        }
        return row;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        floatView.setAlpha(1f);
        floatView.setTranslationY(0);
    }
}
