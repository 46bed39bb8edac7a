/*
 * Stand-in for MergeAdapter of CommonsWare's cwac-merge library, which no served package provides.
 * Written from this app's callers: one list adapter made of pieces in the order they are added,
 * single views and whole ListAdapters. A piece can be set inactive, and then its rows leave the
 * list until it is set active again. A change in a merged adapter is passed on to this adapter's
 * observers.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private static final class Piece {
        final View view;
        final boolean enabled;
        final ListAdapter adapter;
        boolean active = true;

        Piece(View view, boolean enabled, ListAdapter adapter) {
            this.view = view;
            this.enabled = enabled;
            this.adapter = adapter;
        }

        int getCount() {
            if (!active) {
                return 0;
            }
            return adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> pieces = new ArrayList<Piece>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };
    private Piece foundPiece;
    private int foundPosition;
    private int foundTypeOffset;

    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        pieces.add(new Piece(view, enabled, null));
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(null, false, adapter));
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void setActive(ListAdapter adapter, boolean active) {
        for (Piece piece : pieces) {
            if (piece.adapter != null && piece.adapter == adapter) {
                setActive(piece, active);
            }
        }
    }

    public void setActive(View view, boolean active) {
        for (Piece piece : pieces) {
            if (piece.view != null && piece.view == view) {
                setActive(piece, active);
            }
        }
    }

    private void setActive(Piece piece, boolean active) {
        if (piece.active != active) {
            piece.active = active;
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the piece that holds the given position and sets foundPiece, foundPosition (the position
     * inside that piece) and foundTypeOffset (the view types of the adapters before it).
     */
    private boolean find(int position) {
        int typeOffset = 0;
        for (Piece piece : pieces) {
            final int count = piece.getCount();
            if (position < count) {
                foundPiece = piece;
                foundPosition = position;
                foundTypeOffset = typeOffset;
                return true;
            }
            position -= count;
            if (piece.adapter != null) {
                typeOffset += piece.adapter.getViewTypeCount();
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    /** A view piece is its own item. */
    @Override
    public Object getItem(int position) {
        if (!find(position)) {
            return null;
        }
        return foundPiece.adapter != null ? foundPiece.adapter.getItem(foundPosition) : foundPiece.view;
    }

    @Override
    public long getItemId(int position) {
        if (!find(position)) {
            return -1;
        }
        return foundPiece.adapter != null ? foundPiece.adapter.getItemId(foundPosition) : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!find(position)) {
            throw new IndexOutOfBoundsException("No row at " + position);
        }
        if (foundPiece.adapter != null) {
            return foundPiece.adapter.getView(foundPosition, convertView, parent);
        }
        return foundPiece.view;
    }

    /** Each merged adapter keeps its own view types; the single views are never recycled. */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Piece piece : pieces) {
            if (piece.adapter != null) {
                count += piece.adapter.getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (!find(position) || foundPiece.adapter == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        final int type = foundPiece.adapter.getItemViewType(foundPosition);
        return type < 0 ? type : foundTypeOffset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (!find(position)) {
            return false;
        }
        return foundPiece.adapter != null ? foundPiece.adapter.isEnabled(foundPosition) : foundPiece.enabled;
    }
}
