/*
 * Connects the edit, accept and cancel buttons of a two-page filter bar to a drag-sort list
 * fragment and its entity adapter. Edit switches the bar to page 1 and puts the list and the
 * adapter's edit controller into edit mode. Accept commits the edit and passes both the pre-edit
 * and the current entity lists to the subclass's doCommitReorder. Cancel aborts the edit. Accept
 * and cancel both return the bar to page 0.
 */
package de.melratix.androidapp.view.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewAnimator;

import com.google.common.collect.ImmutableList;
import com.mobeta.android.dslv.DragSortListView;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;

import domain.models.EntityObject;

import images.PhotoObject;

public abstract class EditBar<E extends EntityObject & PhotoObject> implements View.OnClickListener {

	private final MelratixDragSortListFragment listFragment;

	private final EntityAdapter<E> adapter;

	private final ViewAnimator filterBar;

	public EditBar(MelratixDragSortListFragment listFragment, ViewAnimator filterBar, EntityAdapter<E> adapter) {
		this.listFragment = listFragment;
		this.adapter = adapter;
		this.filterBar = filterBar;
		
		View editBtn = filterBar.findViewById(R.id.edit_btn);
		editBtn.setOnClickListener(this);
		// Clickability is decided once, from the adapter's sort mode at construction.
		editBtn.setClickable(adapter.getSortMode() == EntityAdapter.SortMode.MANUAL);
        
		ImageButton accept = (ImageButton) filterBar.findViewById(R.id.accept);
		accept.setOnClickListener(this);
        
		ImageButton cancel = (ImageButton) filterBar.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
        
	}

	@Override
	public void onClick(View v) {
		DragSortListView listView = listFragment.getListView();
		int id = v.getId();
		if (id == R.id.edit_btn) {
			// Reordering is enabled only under manual sort mode, but edit mode and dragging are
			// switched on either way. Fast scroll is turned off while editing.
			final boolean sortEnabled = adapter.getSortMode() == EntityAdapter.SortMode.MANUAL;
			final EntityAdapter<E>.EditModeController controller = adapter.getEditModeController();
			listFragment.setEditModeController(controller);
			listFragment.getDragSortController().setSortEnabled(sortEnabled);
			listFragment.setEditMode(true);
			listView.setFastScrollEnabled(false);
			controller.enableEditMode(sortEnabled, true);
			listView.setDragEnabled(true);
			filterBar.setDisplayedChild(1);
		} else if (id == R.id.accept) {
			final EntityAdapter<E>.EditModeController controller = adapter.getEditModeController();
			listView.setFastScrollEnabled(true);
			// The controller is committed first; after that, its pre-edit snapshot and the
			// adapter's entities are handed to the subclass together with the manual-sort flag.
			controller.commit();
			final ImmutableList<E> originalEntities = controller.getPreEditEntities();
			
			doCommitReorder(v.getContext(), originalEntities, adapter.getAllEntities(), adapter.getSortMode() == EntityAdapter.SortMode.MANUAL);
			
			listFragment.setEditMode(false);
			listView.setDragEnabled(false);
			filterBar.setDisplayedChild(0);
		} else if (id == R.id.cancel) {
			abortEdit();
		}
	}
	
	public void abortEdit() {
		// Does nothing outside edit mode, so it can be called repeatedly or when no edit is in
		// progress.
		if (listFragment.isEditMode()) {
			final EntityAdapter<E>.EditModeController controller = adapter.getEditModeController();
			controller.abort();
			DragSortListView listView = listFragment.getListView();
			listView.setFastScrollEnabled(true);
			listFragment.setEditMode(false);
			listView.setDragEnabled(false);
			filterBar.setDisplayedChild(0);
		}
	}
	
	/**
	 * Subclasses persist the result of an edit here, given the entities from before the edit, the
	 * adapter's entities after the commit, and whether sorting is manual.
	 */
	protected abstract void doCommitReorder(Context context, final ImmutableList<E> originalEntities, final ImmutableList<E> currentEntities, final boolean manualSort);

}
