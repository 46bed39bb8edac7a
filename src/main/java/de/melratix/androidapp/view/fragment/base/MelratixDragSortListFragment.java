/*
 * List fragment built on a DragSortListView, where rows are dragged by a handle to reorder them
 * and removed by tapping a remove icon. Each drag, drop and removal is passed to an
 * EditModeController, with rows named by their adapter item ids rather than their positions.
 * setEditModeController must be called before the user drags, because the listener uses the field
 * without a null check. Subclasses can theme the inflated layout by overriding getTheme. The
 * editMode flag is only stored and returned here.
 */
package de.melratix.androidapp.view.fragment.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

@SuppressWarnings("UnusedDeclaration")
public abstract class MelratixDragSortListFragment extends MelratixListFragment {
    /**
     * Hides the parent class's listView field of the same name; after onViewCreated, both point to
     * the same view.
     */
    protected DragSortListView listView;
    private DragSortController dragSortController;
    protected EntityAdapter.EditModeController editModeController;
    private boolean editMode = false;
    /**
     * Static, so one value is shared by every instance; when it is 1, onViewCreated paints row
     * text black.
     */
    public static int test = 0;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.listView = (DragSortListView) view.findViewById(android.R.id.list);
        // The controller both draws the floating row and reads touches, so it is installed in both
        // roles.
        this.dragSortController = this.buildController(this.listView);
        this.listView.setFloatViewManager(this.dragSortController);
        this.listView.setOnTouchListener(this.dragSortController);
        this.listView.setDragSortListener(new DragSortListView.DragSortListener() {
            @Override
            public void drag(int from, int to) {
                // Reports only that an edit began; positions are not passed on until the drop.
                editModeController.changeStarted();
            }
            @Override
            public void drop(int dropInitial, int drop) {

                // The listener's positions do not count header views, so the header count is added
                // before the id lookup. For example, with one header, a drop from 2 to 0 swaps the
                // ids at list positions 3 and 1. The long ids are cast to int.
                editModeController.swap((int) listView.getItemIdAtPosition(listView.getHeaderViewsCount() + dropInitial),
                                        (int) listView.getItemIdAtPosition(listView.getHeaderViewsCount() + drop));
            }
            @Override
            public void remove(int which) {
                // Uses the same header offset as drop.
                editModeController.remove((int) listView.getItemIdAtPosition(listView.getHeaderViewsCount() + which));
            }
        });
        // Visits only the rows already laid out as children at this point, going down through
        // DragSortItemView, RelativeLayout and LinearLayout to TextView. Each child of a
        // DragSortItemView is cast to RelativeLayout without a check, so any other child type
        // throws ClassCastException.
        ViewGroup vg = this.getListView();
        for (int i=0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof DragSortItemView) {
                for (int z=0; z < ((DragSortItemView) v).getChildCount(); z++) {
                    View v2 = ((DragSortItemView) v).getChildAt(z);
                    for (int c=0; c < ((RelativeLayout) v2).getChildCount(); c++) {
                        View v3 = ((RelativeLayout) v2).getChildAt(c);
                        if (v3 instanceof LinearLayout) {
                            for (int l=0; l < ((LinearLayout) v3).getChildCount(); l++) {
                                View v4 = ((LinearLayout) v3).getChildAt(l);
                                if (v4 instanceof TextView) {
                                    TextView tv = (TextView) v4;
                                    if (test == 1) {
                                        tv.setTextColor(Color.BLACK);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int themeId = this.getTheme();
        // A theme id of 0 means no theme, so the inflater passed in is used as it is.
        LayoutInflater localInflater = (themeId != 0) ? ViewUtils.buildLocalInflater(this.getActivity(), themeId) : inflater;
        // The layout must contain a DragSortListView with id android.R.id.list, because
        // onViewCreated casts it.
        return localInflater.inflate(R.layout.drag_list_frag, container, false);
    }

    public DragSortController getDragSortController() {
        return this.dragSortController;
    }

    protected int getTheme() {
        // The default of 0 keeps the caller's inflater.
        return 0;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setEditModeController(EntityAdapter.EditModeController editModeController) {
            this.editModeController = editModeController;
    }

    @Override
    public DragSortListView getListView() {
        // Returns null before onViewCreated has run.
        return this.listView;
    }

    private DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        // Drags start only from the view with the drag_handle id, and removal is triggered by
        // clicking the remove_icon view inside a row.
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.remove_icon);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(0);
        controller.setRemoveMode(0);
        return controller;
    }

}
