/*
 * Connects a view animator's sort buttons, search field and edit buttons to an entity adapter and
 * a drag-sort list fragment. The constructor finds each control inside the animator and registers
 * this object as its click, text and editor-action listener, so all input arrives at onClick,
 * afterTextChanged and onEditorAction. Typing feeds the adapter's filter, the sort toggle cycles
 * the adapter's sort mode, and the manual-sort button starts a drag edit that shows the animator's
 * second child. Accept or cancel ends the edit by showing child 0 again, and subclasses decide
 * through doCommitReorder how an accepted order is stored.
 */
package de.melratix.androidapp.view.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.common.collect.ImmutableList;
import com.mobeta.android.dslv.DragSortListView;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.adapter.EntityAdapter.SortMode;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
import de.melratix.androidapp.view.view.TappableCompoundDrawableEditText;
import de.melratix.androidapp.view.view.TappableCompoundDrawableEditText.CompoundDrawableLocation;
import de.melratix.androidapp.view.view.TappableCompoundDrawableEditText.OnCompoundDrawableTapListener;

import domain.models.EntityObject;

import images.PhotoObject;

public abstract class FilterBar<E extends EntityObject & PhotoObject> implements TextWatcher, OnClickListener,
		OnEditorActionListener {
	private final EntityAdapter<E> adapter;
	private final MelratixDragSortListFragment listFragment;
	private final ImageButton manualSortButton;
	private final ImageButton toggleSortButton;
	private final TappableCompoundDrawableEditText searchBox;
	private final Drawable clearDrawable;
	/**
	 * Child 0 holds the normal filter controls and child 1 the accept/cancel controls shown while
	 * reordering.
	 */
	private final ViewAnimator filterBar;

	/**
	 * Holds the latest search text, replaced on every edit of the search box.
	 */
	private String filterString;

	public FilterBar(MelratixDragSortListFragment listFragment, ViewAnimator filterBar, EntityAdapter<E> adapter,
			int filterHint) {
		this.listFragment = listFragment;
		this.adapter = adapter;
		this.filterBar = filterBar;

		manualSortButton = (ImageButton) filterBar.findViewById(R.id.manual_sort);
		manualSortButton.setOnClickListener(this);

		toggleSortButton = (ImageButton) filterBar.findViewById(R.id.sort_toggle);
		toggleSortButton.setOnClickListener(this);
		// The icon starts in step with the adapter's current mode; the toggle branch of onClick
		// keeps it in step afterwards.
		toggleSortButton.setImageResource(adapter.getSortMode().sortIcon);

		// Manual reordering is only offered in MANUAL sort mode; the toggle branch re-evaluates
		// this after each mode change.
		manualSortButton.setEnabled(adapter.getSortMode() == SortMode.MANUAL);

		searchBox = (TappableCompoundDrawableEditText) filterBar.findViewById(R.id.filter_field);
		searchBox.setHint(filterHint);
		searchBox.addTextChangedListener(this);
		searchBox.setOnEditorActionListener(this);
		// Tapping the right-hand drawable clears the text, which runs afterTextChanged and so
		// removes the drawable and resets the filter; the tap is consumed even when the box is
		// already empty.
		searchBox.setCompoundDrawableTouchListener(CompoundDrawableLocation.Right,
				new OnCompoundDrawableTapListener() {
					@Override
					public boolean onCompoundDrawableTap() {
						if (searchBox.getText().length() > 0) {
							searchBox.setText("");
						}
						return true;
					}
				});
		Drawable drawable = filterBar.getResources().getDrawable(R.drawable.ic_clear);
		// mutate() gives this drawable its own state, so the colour filter does not tint other
		// drawables loaded from the same resource.
		drawable = drawable.mutate();
		drawable.setColorFilter(filterBar.getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
		clearDrawable = drawable;

		ImageButton acceptEditButton = (ImageButton) filterBar.findViewById(R.id.accept);
		acceptEditButton.setOnClickListener(this);

		ImageButton cancelEditButton = (ImageButton) filterBar.findViewById(R.id.cancel);
		cancelEditButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		DragSortListView listView = listFragment.getListView();

		switch (v.getId()) {
		case R.id.manual_sort:
			// Hands the adapter's edit controller to the fragment and disables the drag-sort
			// controller's sorting and fast scroll before edit mode starts; drag is enabled only
			// after the controller is in edit mode.
			EntityAdapter<E>.EditModeController editModeController = adapter.getEditModeController();
			listFragment.setEditModeController(editModeController);
			listFragment.getDragSortController().setSortEnabled(false);
			listFragment.setEditMode(true);
			listView.setFastScrollEnabled(false);
			editModeController.enableEditMode(false, true);
			listView.setDragEnabled(true);
			filterBar.setDisplayedChild(1);
			break;
		case R.id.sort_toggle:
			// Next mode comes from the current one; icon, adapter, manual-button state and a toast
			// are all updated from that single value.
			SortMode newSortMode = adapter.getSortMode().toggle();
			ImageButton toggleSortButton = (ImageButton) v;
			toggleSortButton.setImageResource(newSortMode.sortIcon);
			adapter.setSortMode(newSortMode);
			manualSortButton.setEnabled(newSortMode == SortMode.MANUAL);
			Toast.makeText(toggleSortButton.getContext(), newSortMode.toastStringResId, Toast.LENGTH_SHORT).show();
			break;
		// The edited list is read before commit(), which restores a stashed filter; the pre-edit
		// entities after it. Both are passed on. Positions are updated only when the adapter is in
		// manual sort mode.
		case R.id.accept:
			editModeController = adapter.getEditModeController();
			// Fast scroll was switched off when manual sorting began, so it is restored here.
			listView.setFastScrollEnabled(true);
			ImmutableList<E> editedEntities = adapter.getAllEntities();
			editModeController.commit();
			ImmutableList<E> originalEntities = editModeController.getPreEditEntities();
			doCommitReorder(v.getContext(), originalEntities, editedEntities,
					adapter.getSortMode() == SortMode.MANUAL);
			// Leaves edit mode in the same order as abortEdit: fragment flag, then drag, then back
			// to child 0.
			listFragment.setEditMode(false);
			listView.setDragEnabled(false);
			filterBar.setDisplayedChild(0);
			break;

		case R.id.cancel:
			abortEdit();
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The clear icon is only present while there is text to clear.
		if (s.length() == 0) {
			searchBox.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			searchBox.setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
		}
		filterString = s.toString();
		// The whole current text is passed on each change, not just the edited range.
		adapter.getFilter().setFilterString(filterString);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean consumed = false;

		// Only the Done action is consumed, hiding the keyboard; any other action returns false
		// and gets its default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			consumed = true;
		}

		return consumed;
	}

	/**
	 * Does nothing unless the fragment is in edit mode, so repeated calls have no further effect;
	 * otherwise the controller discards the edit and the list and animator return to normal
	 * browsing.
	 */
	public void abortEdit() {
		if (listFragment.isEditMode()) {
			EntityAdapter<E>.EditModeController editModeController = adapter.getEditModeController();
			editModeController.abort();

			DragSortListView listView = listFragment.getListView();
			listView.setFastScrollEnabled(true);
			listFragment.setEditMode(false);
			listView.setDragEnabled(false);
			filterBar.setDisplayedChild(0);
		}
	}

	/**
	 * updatePositions is true only when the adapter was in MANUAL sort mode at the moment of
	 * acceptance.
	 */
	protected abstract void doCommitReorder(Context context, ImmutableList<E> originalEntities,
			ImmutableList<E> allEntities, boolean updatePositions);
}
