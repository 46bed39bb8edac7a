/*
 * A merge adapter holding one content list adapter plus optional status views for loading, error,
 * empty, history, base, importing and tutorial states, each accepted at most once. Every state
 * setter stores an AdapterState and calls updateViews, which also runs whenever the list adapter
 * reports a change. updateViews activates the list only when it has items and each status view
 * only when the state matches and the list is empty or absent; the second-stage loading view
 * instead shows during FirstLoaded whatever the list holds. The Builder fixes the order of pieces,
 * and getView detaches newly produced views from any earlier parent.
 */
package de.melratix.androidapp.view.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;

import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult.Stage;

public class TriStateMergeAdapter extends MergeAdapter {

	public enum AdapterState {
		Loading, FirstLoaded, SecondLoaded, Error, Importing, EmptySet, History, Base, Recent, Tutorial
	}

	private ListAdapter listAdapter;
	private View errorView;
	private View emptyView;
	private View firstLoadingView;
	private View secondLoadingView;
	private View historyView;
	private View recentView;
	private View baseView;
	private View importingView;
	private View tutorialView;
	/**
	 * Starts as Loading, so the first updateViews, from a setter or a data change, shows the first
	 * loading view while the list is empty.
	 */
	private AdapterState adapterState = AdapterState.Loading;

	/**
	 * Instances come from the Builder or from subclasses.
	 */
	protected TriStateMergeAdapter() {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		// Status and header views are the same objects every time, so one may still belong to an
		// earlier parent; Android refuses to add a child that already has a parent, hence the
		// detach.
		if (convertView == null) {
			try {
				if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
					((ViewGroup) v.getParent()).removeView(v);
				}
			} catch (Exception e) {
				// detaching failed; the view is returned as it is
			}
		}
		return v;
	}

	public final void setHistory() {
		adapterState = AdapterState.History;
		updateViews();
	}

	public final void setBase() {
		adapterState = AdapterState.Base;
		updateViews();
	}

	public final void setLoading() {
		adapterState = AdapterState.Loading;

		updateViews();
	}

	public final void setImporting() {
		adapterState = AdapterState.Importing;

		updateViews();
	}

	/**
	 * Any other stage leaves the state as it is, though the views are still refreshed.
	 */
	public final void setLoaded(Stage stage) {
		if (stage == Stage.First) {
			adapterState = AdapterState.FirstLoaded;
		} else if (stage == Stage.Second) {
			adapterState = AdapterState.SecondLoaded;
		}
		updateViews();
	}

	public final void setError() {
		adapterState = AdapterState.Error;

		updateViews();
	}

	public final void setEmpty() {
		adapterState = AdapterState.EmptySet;

		updateViews();
	}

	public final void setTutorial() {
		adapterState = AdapterState.Tutorial;

		updateViews();
	}

	public AdapterState getAdapterState() {
		return adapterState;
	}

	/**
	 * Fills the first-stage slot, so it clashes with a later first-stage loadingView call and the
	 * reverse.
	 */
	protected void setLoadingView(View loadingViewIn) {
		if (firstLoadingView != null)
			throw new IllegalStateException("Can only add one loading view");

		// Added as a non-enabled item, so the status view is shown but cannot be selected like a
		// list row.
		addView(loadingViewIn, false);
		firstLoadingView = loadingViewIn;
	}

	protected void setLoadingView(View loadingViewIn, Stage stage) {
		if (stage == Stage.First && firstLoadingView != null)
			throw new IllegalStateException("Already have a first stage loading view");
		if (stage == Stage.Second && secondLoadingView != null)
			throw new IllegalStateException("Already have a second stage loading view");

		addView(loadingViewIn, false);
		if (stage == Stage.First) {
			firstLoadingView = loadingViewIn;
		} else if (stage == Stage.Second) {
			secondLoadingView = loadingViewIn;
		}
	}

	protected void setErrorView(View errorViewIn) {
		if (errorView != null)
			throw new IllegalStateException("Can only add one error view");

		addView(errorViewIn, false);
		errorView = errorViewIn;
	}

	protected void setEmptyView(View emptyViewIn) {
		if (emptyView != null)
			throw new IllegalStateException("Can only add one empty view");

		addView(emptyViewIn, false);
		emptyView = emptyViewIn;
	}

	protected void setTutorialView(View tutorialViewIn) {
		if (tutorialView != null)
			throw new IllegalStateException("Can only add one tutorial view");

		addView(tutorialViewIn, false);
		tutorialView = tutorialViewIn;
	}

	protected void setHistoryView(View historyViewIn) {
		if (historyView != null)
			throw new IllegalStateException("Can only add one history view");

		addView(historyViewIn, false);
		historyView = historyViewIn;
	}

	protected void setBaseView(View baseViewIn) {
		if (baseView != null)
			throw new IllegalStateException("Can only add one base view");

		addView(baseViewIn, false);
		baseView = baseViewIn;
	}

	protected void setImportingView(View importingViewIn) {
		if (importingView != null)
			throw new IllegalStateException("Can only add one importing view");

		addView(importingViewIn, false);
		importingView = importingViewIn;
	}

	protected void setListAdapter(ListAdapter listAdapterIn) {
		if (listAdapter != null)
			throw new IllegalStateException("Can only add one list adapter");

		// Content changes re-run updateViews, so status views follow the list's emptiness without
		// any setter call.
		listAdapterIn.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updateViews();
			}

			@Override
			public void onInvalidated() {
				updateViews();
			}
		});
		// Takes its place after everything the Builder added earlier; pieces appear in the order
		// they were added.
		addAdapter(listAdapterIn);
		listAdapter = listAdapterIn;
	}

	private void updateViews() {
		// With no list adapter the list counts as empty, so the status view for the current state
		// can show.
		boolean empty = true;
		if (listAdapter != null) {
			empty = listAdapter.isEmpty();
			setActive(listAdapter, !empty);
		}

		if (importingView != null) {
			// Example: state Error with 3 list items gives empty false, so the error view stays
			// hidden and only the list is active.
			final boolean showImporting = adapterState == AdapterState.Importing && empty;
			setActive(importingView, showImporting);
		}

		if (firstLoadingView != null) {
			final boolean showFirstLoading = adapterState == AdapterState.Loading && empty;
			setActive(firstLoadingView, showFirstLoading);
			if (showFirstLoading)
				ViewUtils.resumeAnyProgressBarAnimations(firstLoadingView);
		}

		if (secondLoadingView != null) {
			// Ignores emptiness: in FirstLoaded with 20 items, both the list and this spinner are
			// active, showing that more is coming.
			final boolean showSecondLoading = adapterState == AdapterState.FirstLoaded;
			setActive(secondLoadingView, showSecondLoading);
			if (showSecondLoading)
				ViewUtils.resumeAnyProgressBarAnimations(secondLoadingView);
		}

		if (adapterState == AdapterState.EmptySet) {
			setActive(secondLoadingView, false);
		}

		if (emptyView != null)
			setActive(emptyView, adapterState == AdapterState.EmptySet && empty);

		if (errorView != null)
			setActive(errorView, adapterState == AdapterState.Error && empty);

		if (historyView != null)
			setActive(historyView, adapterState == AdapterState.History && empty);

		if (baseView != null)
			setActive(baseView, adapterState == AdapterState.Base && empty);

		if (recentView != null)
			setActive(recentView, adapterState == AdapterState.Recent && empty);

		if (tutorialView != null)
			setActive(tutorialView, adapterState == AdapterState.Tutorial && empty);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The adapter is created with the Builder, and build returns that same instance each time.
	 */
	public final static class Builder {
		private final TriStateMergeAdapter mergeAdapter = new TriStateMergeAdapter();

		private Builder() {

		}

		/**
		 * Focus is requested before the header joins the merge order, and it appears wherever it
		 * was added relative to the list.
		 */
		public Builder header(View headerIn) {
			headerIn.requestFocus();
			mergeAdapter.addView(headerIn);
			return this;
		}

		/**
		 * Plain views are never touched by updateViews, so they stay visible in every state.
		 */
		public Builder view(View viewIn, boolean enabled) {
			mergeAdapter.addView(viewIn, enabled);
			return this;
		}

		public Builder listAdapter(ListAdapter listAdapterIn) {
			mergeAdapter.setListAdapter(listAdapterIn);
			return this;
		}

		public Builder errorView(View errorViewIn) {
			mergeAdapter.setErrorView(errorViewIn);
			return this;
		}

		public Builder loadingView(View loadingViewIn) {
			mergeAdapter.setLoadingView(loadingViewIn);
			return this;
		}

		public Builder loadingView(View loadingViewIn, Stage stage) {
			mergeAdapter.setLoadingView(loadingViewIn, stage);
			return this;
		}

		public Builder emptyView(View emptyViewIn) {
			mergeAdapter.setEmptyView(emptyViewIn);
			return this;
		}

		public Builder historyView(View historyViewIn) {
			mergeAdapter.setHistoryView(historyViewIn);
			return this;
		}

		public Builder baseView(View baseViewIn) {
			mergeAdapter.setBaseView(baseViewIn);
			return this;
		}

		public Builder importingView(View importingView) {
			mergeAdapter.setImportingView(importingView);
			return this;
		}

		public Builder tutorialView(View tutorialIn) {
			mergeAdapter.setTutorialView(tutorialIn);
			return this;
		}

		/**
		 * Visibility is applied only once a state setter or a data change runs updateViews.
		 */
		public TriStateMergeAdapter build() {
			return mergeAdapter;
		}
	}
}
