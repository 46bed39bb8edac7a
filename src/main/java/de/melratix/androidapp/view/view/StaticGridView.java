/*
 * A ViewGroup that shows up to rowCount times columnCount adapter views as a fixed grid of square
 * cells, or an optional empty layout when there is nothing to show. resetGrid rebuilds all
 * children from the adapter and runs after setAdapter, setDimensions, a width change, a re-attach,
 * and any data-set change reported to the observer. The observer is registered only while an
 * adapter is set and the view is attached, and observerRegistered keeps it from being registered
 * twice. Each child carries its position as a tag and sends clicks and long clicks to this view,
 * which passes the position on to the optional listeners.
 */
package de.melratix.androidapp.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.base.Preconditions;
import com.melratix.R;

/**
 * The grid is its own click and long-click listener for every child, reading the position from the
 * child's tag.
 */
public class StaticGridView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {

    private ArrayAdapter adapter;
    private int columnCount;
    private int rowCount;
    private final View emptyLayout;
    private OnGridItemClickListener gridItemClickListener;
    private OnGridItemLongClickListener gridItemLongClickListener;
    /**
     * True while dataSetObserver is registered with the current adapter; it keeps registration and
     * removal paired.
     */
    private boolean observerRegistered;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        public void onChanged() {
            StaticGridView.this.resetGrid();
        }

        public void onInvalidated() {
            StaticGridView.this.resetGrid();
        }
    };

    public StaticGridView(final Context context, final int columnCount, final int rowCount, final int emptyLayoutResId) {
    	super(context);
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        // Inflated with this as parent for layout parameters but not attached; resetGrid adds it
        // when no items are shown.
        this.emptyLayout = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(emptyLayoutResId, this, false);
    }

    public StaticGridView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public StaticGridView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.StaticGridView);
        // Attributes are read by index: 0 is the column count, 1 the empty layout, 2 the row
        // count. A missing count defaults to 0, which leaves only the empty layout.
        rowCount = array.getInt(2, 0);
        columnCount = array.getInt(0, 0);
        // -1 means no empty layout attribute, so an empty grid measures as 0 by 0.
        int id_empty_layout = array.getResourceId(1, -1);
        if (id_empty_layout != -1) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            emptyLayout = inflater.inflate(id_empty_layout, this, false);
        }
        else {
            emptyLayout = null;
        }
        array.recycle();

        Preconditions.checkArgument(this.columnCount >= 0, "columnCount must be >= 0");
        Preconditions.checkArgument(this.rowCount >= 0, "rowCount must be >= 0");
    }

    public final void setAdapter(ArrayAdapter adapter)
    {
        // The old adapter's observer is removed before the swap so that adapter can no longer
        // trigger rebuilds.
        unregisterObserver();
        this.adapter = adapter;
        registerObserver();
        resetGrid();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The grid is rebuilt only when registration is new, as after a detach, so changes missed
        // while detached appear; an observer still registered from setAdapter means the grid is
        // already current.
        if (registerObserver()) {
            resetGrid();
        }
    }

    protected void onDetachedFromWindow() {
        unregisterObserver();
        super.onDetachedFromWindow();
    }

    private boolean registerObserver() {
        if (this.adapter == null || observerRegistered) {
            return false;
        }
        this.adapter.registerDataSetObserver(dataSetObserver);
        observerRegistered = true;
        return true;
    }

    private void unregisterObserver() {
        if (this.adapter != null && observerRegistered) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        // The flag is cleared even without an adapter, so the next registerObserver starts fresh.
        observerRegistered = false;
    }

    /**
     * Note the argument order: rows first, then columns.
     */
    public void setDimensions(int rowCount, int columnCount) {
        Preconditions.checkArgument(columnCount >= 0, "columnCount must be >= 0");
        Preconditions.checkArgument(rowCount >= 0, "rowCount must be >= 0");
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        resetGrid();
    }

    public final void setOnGridItemClickListener(OnGridItemClickListener listener) {
        gridItemClickListener = listener;
    }

	public final void setOnGridItemLongClickListener(OnGridItemLongClickListener listener) {
		gridItemLongClickListener = listener;
	}

    protected final void onMeasure(int widthSpec, int heighthint) {
		// Zero rows or columns, no adapter or no items make the grid show the empty layout, which
		// is measured with the parent's specs and whose size is adopted.
		if (columnCount == 0 || rowCount == 0 || adapter == null || adapter.getCount() == 0) {
			if (emptyLayout != null) {
	            emptyLayout.measure(widthSpec, heighthint);
	            setMeasuredDimension(emptyLayout.getMeasuredWidth(),
	                    emptyLayout.getMeasuredHeight());
	        }
	        else {
	            setMeasuredDimension(0, 0);
	        }
			return;
		}
        int maxWidth = MeasureSpec.getSize(widthSpec);
        // The spec width is used whatever its mode, and the height is rows times the integer cell
        // size: width 1000 with 3 columns and 2 rows gives 333-pixel cells and a height of 666.
        setMeasuredDimension(maxWidth, maxWidth / columnCount * rowCount);
        int cellSpec = MeasureSpec.makeMeasureSpec(maxWidth / columnCount, MeasureSpec.EXACTLY);
        for (int c = 0; c < getChildCount(); c++) {
            getChildAt(c).measure(cellSpec, cellSpec);
        }
    }

    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        int width = r - l;
        // The empty condition must match onMeasure, since the empty layout is the only child in
        // that case.
        if (columnCount == 0 || rowCount == 0 || adapter == null || adapter.getCount() == 0) {
            if (emptyLayout != null) {
                emptyLayout.layout(0, 0, width, emptyLayout.getMeasuredHeight());
            }
            return ;
        }
        // square cells, each column gets an equal share of the width
        int size = width / columnCount;
        int j = 0;
        int bottom = size;
        while (j < rowCount) {
            int left = 0;
            int right = size;
            int i = 0;
            while (i < columnCount) {
                // Children are laid out row by row, so child j * columnCount + i sits at row j,
                // column i; with 333-pixel cells and 3 columns, child 4 covers 333,333 to 666,666.
                View child = getChildAt(j * columnCount + i);
                // Fewer items than cells leave the remaining cells empty, and layout stops at the
                // first missing child.
                if (child == null)
                    return;
                child.layout(left, top, right, bottom);
                left += size;
                right += size;
                ++i;
            }
            top += size;
            bottom += size;
            ++j;
        }
    }
    protected final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // Cell size depends only on the width, so height-only changes need no rebuild.
        if (newWidth != oldWidth)
            resetGrid();
    }

    public final void onClick(View view)
    {
        if (this.gridItemClickListener != null)
        {
            // Relies on the Integer position tag that resetGrid sets on every child.
            int position = ((Integer)view.getTag()).intValue();
            this.gridItemClickListener.onGridItemClicked(this, position);
        }
    }

    public boolean onLongClick(final View v) {
		if (this.gridItemLongClickListener != null) {
			final int position = (Integer) v.getTag();
			this.gridItemLongClickListener.onGridItemLongClicked(this, position);
			// Returning true consumes the long click; without a listener false lets it go
			// unhandled.
			return true;
		}
		return false;
	}

    private void resetGrid() {
        // Children are removed without a layout request; one requestLayout follows after all views
        // are added.
        removeAllViewsInLayout();
        boolean empty = true;
        if (this.adapter != null) {
            // Items beyond the cell count are not shown: 10 items in a 3 by 2 grid create 6
            // children.
            int count = Math.min(this.adapter.getCount(), this.rowCount * this.columnCount);
            for (int i=0; i < count; i++) {
                empty = false;
                // No view is recycled, since null is passed as convertView each time.
                View child = this.adapter.getView(i, null, this);
                child.setTag(Integer.valueOf(i));
                child.setOnClickListener(this);
                child.setOnLongClickListener(this);
                addView(child);
            }
        }
        // The empty layout is added only when no item views were added, including when rows or
        // columns are 0.
        if (empty && emptyLayout != null) {
            addView(this.emptyLayout);
        }
        requestLayout();
    }

    public static abstract interface OnGridItemClickListener {
        public abstract void onGridItemClicked(StaticGridView gridView, int position);
    }

    public static abstract interface OnGridItemLongClickListener {
		public abstract void onGridItemLongClicked(StaticGridView gridView, int position);
	}
}
