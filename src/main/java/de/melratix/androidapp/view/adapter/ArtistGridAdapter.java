/*
 * Lays out the items of a wrapped adapter as rows of columnCount views, each row a GridRow whose
 * children come from the wrapped adapter's getView. The wrapped adapter's change and invalidation
 * notices are forwarded, so the rows refresh whenever the item data changes. Positions here are
 * row indices. The flat index of each child is stored under R.integer.index_tag so the shared
 * click listeners can find the item.
 */
package de.melratix.androidapp.view.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.util.ViewUtils;
import de.melratix.androidapp.view.view.GridRow;

public class ArtistGridAdapter extends BaseAdapter {

    private final BaseAdapter wrapped;
    private final int columnCount;
    public final static AbsListView.LayoutParams PARAMS1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    public final static LinearLayout.LayoutParams PARAMS2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;
    private final Context context;

    public ArtistGridAdapter(Context context, BaseAdapter wrapped, int columnCount, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.wrapped = wrapped;
        this.columnCount = columnCount;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;

        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        // Integer division drops a partial last row: 10 items in 3 columns give 3 rows, and the
        // tenth item is not shown.
        return wrapped.getCount() / columnCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's items as an array; row 1 with 3 columns holds items 3, 4 and 5.
        Object[] items = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            items[i] = wrapped.getItem(position * columnCount + i);
        }
        return items;
    }

    @Override
    public long getItemId(int position) {
        // A row takes the id of its first item.
        return wrapped.getItemId(position * columnCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridRow view;
        // A recycled row is assumed to be a GridRow made here with the same column count.
        if (convertView != null) {
            view = (GridRow) convertView;
        } else {
            view = new GridRow(context, columnCount, 1.15);
            view.setLayoutParams(PARAMS1);
        }

        // start is the flat index of the row's first item; row 2 with 3 columns fills its children
        // with items 6, 7 and 8.
        for (int i = 0, start = position * columnCount; i < columnCount; i++) {
            View child = view.getChildAt(i);
            if (child != null) {
                child.setTag(R.integer.index_tag, Integer.valueOf(start + i));
                // The return value is ignored, so the wrapped adapter must update the passed child
                // in place rather than return a new view.
                wrapped.getView(start + i, child, view);
            } else {
                child = wrapped.getView(start + i, child, view);
                child.setTag(R.integer.index_tag, Integer.valueOf(start + i));
                // New children get their weight-1 layout, padding and listeners only here;
                // recycled children keep them.
                view.addView(child, i, PARAMS2);
                setViewPadding(child, i);
                child.setOnClickListener(clickListener);
                child.setOnLongClickListener(longClickListener);
            }
        }
        return view;
    }

    /**
     * When a view item is first set into the grid, additional padding is put to it, to enhance the design and have a space between the grid items.
     *
     * @param view     The view item to which padding is to be added
     * @param position The index of the item in the grid
     */
    private void setViewPadding(View view, int position) {
        // Both sizes are converted from dp to pixels and rounded.
        int padding_px = Math.round(ViewUtils.pxFromDp(context, 4));
        int left_right_px = Math.round(ViewUtils.pxFromDp(context, 8));
        // Column 0 gets 8 dp on the left, column 2 gets 8 dp on the right, and any other column
        // gets 4 dp on each side. With three columns this gives 8 dp outer margins and a 4 dp gap
        // on each side of the middle item.
        switch (position) {
            case 0:
                view.setPadding(left_right_px, 0, 0, 0);
                break;
            case 2:
                view.setPadding(0, 0, left_right_px, 0);
                break;
            default:
                view.setPadding(padding_px, 0, padding_px, 0);
                break;
        }
    }
}
