/*
 * Stand-in for SackOfViewsAdapter of CommonsWare's cwac-sacklist library, which no served package
 * provides. Written from this app's callers: a list adapter over a fixed number of rows, each its own
 * view, made once by the subclass's newView and then kept and shown again as it is.
 */
package com.commonsware.cwac.sacklist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SackOfViewsAdapter extends BaseAdapter {

    private final List<View> views;

    public SackOfViewsAdapter(int count) {
        views = new ArrayList<View>(count);
        for (int i = 0; i < count; i++) {
            views.add(null);
        }
    }

    protected abstract View newView(int position, ViewGroup parent);

    @Override
    public int getCount() {
        return views.size();
    }

    /** The row's view, or null before it is first shown. */
    @Override
    public Object getItem(int position) {
        return views.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The kept views are never handed to the list's recycler. */
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = views.get(position);
        if (view == null) {
            view = newView(position, parent);
            views.set(position, view);
        }
        return view;
    }
}
