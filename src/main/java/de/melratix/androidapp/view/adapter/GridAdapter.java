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

/**
 * For making good gridviews, this adapter takes a normal adapter, and wrapped into gridrows.
 * It allows to make the decoration of a grid of images, without increasing the normal adapter.
 * <p/>
 * Example: MyList has 9 elements, the gridAdapter columnCount is 3 => The Grid View item count return by the adapter will be 3.
 *
 */
public class GridAdapter extends BaseAdapter {

    private final BaseAdapter wrapped;
    private final int columnCount;
    public final static AbsListView.LayoutParams PARAMS1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    public final static LinearLayout.LayoutParams PARAMS2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;
    private final Context context;

    public GridAdapter(Context context, BaseAdapter wrapped, int columnCount, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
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
        // Integer division: 10 items with columnCount 3 give 3 rows, and item 9 is never shown.
        // columnCount must not be 0.
        return wrapped.getCount() / columnCount;
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridRow view;
        if (convertView != null) {
            // A recycled view is assumed to be a GridRow built by this adapter.
            view = (GridRow) convertView;
        } else {
            view = new GridRow(context, columnCount, 1.35);
            view.setLayoutParams(PARAMS1);
        }

        /*
            * for eg. columCount=3 the first entry of 3 items in wrapped item (one row),
            * start := n*position where n = number of elements in one row
         */
        for (int i = 0, start = position * columnCount; i < columnCount; i++) {
            View child = view.getChildAt(i);
            if (child != null) {
                // The index tag is refreshed on every bind, so a recycled child always carries its
                // current item index.
                child.setTag(R.integer.index_tag, Integer.valueOf(start + i));
                // The return value is ignored, so the wrapped adapter must rebind the passed child
                // in place rather than return a new view.
                wrapped.getView(start + i, child, view);
            } else {
                // The wrapped adapter returns the views for the grid item
                child = wrapped.getView(start + i, child, view);
                child.setTag(R.integer.index_tag, Integer.valueOf(start + i));
                view.addView(child, i, PARAMS2);
                setViewPadding(child, i);
                // Listeners are attached only when the child is created and stay with it when
                // recycled.
                child.setOnClickListener(clickListener);
                child.setOnLongClickListener(longClickListener);
            }
        }

        return view;
    }

    /**
     * When a view item is first set into the GridAdapter, additional padding is put to it, to enhance the design and have a space between the grid items.
     *
     * @param view     The view item to which padding is to be added
     * @param position The index of the item in the grid
     */
    private void setViewPadding(View view, int position) {
        int padding_px = Math.round(ViewUtils.pxFromDp(context, 4));
        int left_right_px = Math.round(ViewUtils.pxFromDp(context, 8));
        // Outer padding treats index 2 as the last column, which fits three columns: column 0 gets
        // 8dp on the left, column 2 gets 8dp on the right, and other columns get 4dp on both
        // sides.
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
