package de.melratix.androidapp.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import caching.CachedTrackData;
import com.solo.v2.android.R;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Fan;
import domain.models.Track;

import java.util.Collections;
import java.util.Vector;

import javax.inject.Inject;

/**
 * Despite its name this is a list fragment. Each resume rebuilds the whole list adapter for the
 * current search type, including a panel of earlier queries, and then shows one of three states:
 * search results, history or tutorial.
 */
public class AdvancedSearchActivity extends MelratixListFragment implements View.OnClickListener {
	private static final String TAG = AdvancedSearchActivity.class.getSimpleName();

	/**
	 * All four search types share one loader ID, so restarting it for one type replaces any
	 * running or finished search of another type.
	 */
	private int loaderID = 831992;
	/**
	 * This selects the branch in onResume: 0 is tracks, 1 albums, 2 artists and 3 fans. Any other
	 * value builds no adapter and only sets the icon. Because it is static, every instance shares
	 * it and it persists across resumes for the life of the process.
	 */
	public static int SearchType = 0;
	/**
	 * This is a one-shot flag. When it is 1, the next onResume switches to fan search and sets it
	 * back to 0.
	 */
	public static int friendtest = 0;
	/**
	 * This is also passed as the parent when building the second-stage loading row, so it must be
	 * set before onResume runs.
	 */
	public static ListView listResults;
	private ImageView ivSearchType;

	private TriStateMergeAdapter triStateMergeAdapter;
	private EntityAdapter<Artist> listAdapterArtist;
	private EntityAdapter<Track> listAdapterTrack;
	private EntityAdapter<Album> listAdapterAlbum;
	private EntityAdapter<Fan> listAdapterFan;

	public EditText searchBox;
	SharedPreferences prefs;
	/**
	 * Each history holds one query per entry in stored order and is filled only from the
	 * preferences in onResume.
	 */
	Vector<String> TrackHistory;
	Vector<String> AlbumHistory;
	Vector<String> ArtistHistory;
	Vector<String> FanHistory;

	@Inject
	DownloadManager downloadManager;
	@Inject
	CachedTrackData cachedTrackData;
	@Inject
	FavoritesManager favoritesManager;


	/**
	 * Everything is rebuilt on every resume, so changes to SearchType, friendtest or the stored
	 * histories made while paused take effect here. The history vectors must already exist,
	 * because they are cleared before the read.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The histories are refilled by appending, so without clearing them first each resume
		// would duplicate every entry.
		TrackHistory.clear();
		AlbumHistory.clear();
		ArtistHistory.clear();
		FanHistory.clear();

		// histories are stored as ";"-separated strings
		prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);		
		// A missing key gives null, and that history stays empty.
		String strTrackHistory = prefs.getString("TrackHistoryString", null);
		String strAlbumHistory = prefs.getString("AlbumHistoryString", null);
		String strArtistHistory = prefs.getString("ArtistHistoryString", null);
		String strFanHistory = prefs.getString("FanHistoryString", null);
		
		// These log the raw stored strings of all four histories at info level.
		Log.i(TAG, "TracksTest REBUILD" + strTrackHistory);
		Log.i(TAG, "TracksTest REBUILD" + strAlbumHistory);
		Log.i(TAG, "TracksTest REBUILD" + strArtistHistory);
		Log.i(TAG, "TracksTest REBUILD" + strFanHistory);
		
		if(strTrackHistory != null){
			// split drops trailing empty tokens, so "a;b;" gives two entries. "a;;b" keeps an
			// empty middle entry, which shows as a blank row.
			String[] tokensTracks = strTrackHistory.split(";");
			Collections.addAll(TrackHistory, tokensTracks);
		}
		if(strAlbumHistory != null){
			String[] tokensAlbums = strAlbumHistory.split(";");
			Collections.addAll(AlbumHistory, tokensAlbums);
		}
		if(strArtistHistory != null){
			String[] tokensArtists = strArtistHistory.split(";");
			Collections.addAll(ArtistHistory, tokensArtists);
		}
		if(strFanHistory != null){
			String[] tokensFan = strFanHistory.split(";");
			Collections.addAll(FanHistory, tokensFan);
		}
		
		// The four branches differ only in the history vector, its preference key, the display
		// strategy, the loader callbacks and the icon.
		if(SearchType == 0){
		TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
		final Activity context = getActivity();
		final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

		// This is inflated with the activity's own theme, unlike the state views below, which use
		// the light-themed local inflater.
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
		final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
		final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
		// Clearing removes both the in-memory entries and the stored key, then switches to the
		// tutorial. apply() writes to disk asynchronously, but a later read through the same
		// preferences already sees the key removed.
		ClearHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackHistory.clear();	
				prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
				prefs.edit().remove("TrackHistoryString").apply();
				triStateMergeAdapter.setTutorial();
			}
		});
		
		AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
		HistoryLayout.setLayoutParams(LLParams1);
		
		for(int x=0;x<TrackHistory.size();x++){
			
			// This is a final copy of the loop index for the click listener. The entry is looked
			// up by this index when the row is tapped, not captured as text.
			final int i5 = x;
			
			final LinearLayout RowLayout = new LinearLayout(getActivity());
			RowLayout.setOrientation(LinearLayout.VERTICAL);		
			LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			RowLayout.setLayoutParams( LLParams3 );
			// Padding values are raw pixels, not density-independent units.
			RowLayout.setPadding(20, 20, 10, 10);
			RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
				
			final TextView tvTest = new TextView(getActivity());
			tvTest.setText(TrackHistory.elementAt(x));
			// Text size is in scaled pixels, the TextView default unit.
			tvTest.setTextSize(20f);
			tvTest.setTextColor(getResources().getColor(R.color.black));
			tvTest.setPadding(20, 0, 0, 0);
			LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			tvTest.setLayoutParams( LLParams2 );
			// With no ellipsis, long queries wrap instead of being cut off.
			tvTest.setEllipsize(null);
			
			// thin divider line below the entry
			final LinearLayout LL = new LinearLayout(getActivity());
			LL.setBackgroundColor(getResources().getColor(R.color.black));
			LL.setOrientation(LinearLayout.VERTICAL);		
			// The divider is full width and 2 pixels high.
			LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
			LL.setLayoutParams( LLParams );

			RowLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a row only fills the search box and hides the keyboard. The search
					// itself is not started here.
					searchBox.setText(TrackHistory.get(i5));
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
		   	});
			
			RowLayout.addView(tvTest);
			RowLayout.addView(LL);
			HistoryLayout.addView(RowLayout);
		}
		
		// The error and empty states use separate inflations of the same layout, because one View
		// cannot have two parents.
		builder.errorView(inflater.inflate(R.layout.search_empty, null));
		// Two loading views are registered, one per TwoStageLoaderResult stage. The second stage
		// is a progress row built against listResults further down.
		builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
		builder.emptyView(inflater.inflate(R.layout.search_empty, null));
		builder.importingView(inflater.inflate(R.layout.importing, null));
		builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
		builder.historyView(view);
		
		EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
		// Each entity adapter receives the same injected download, cache and favorites managers.
		listAdapterTrack = new EntityAdapter.Builder<Track>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
		listAdapterTrack.setDividerVisible(false);
		builder.listAdapter(listAdapterTrack);
		builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
		triStateMergeAdapter = builder.build();

		// The adapter must be installed before its state is chosen, so the loader result or the
		// setHistory/setTutorial call applies to the adapter the list actually shows.
		setListAdapter(triStateMergeAdapter);
		// A non-empty search box takes priority and reruns the search for this type. History is
		// shown only when the box is empty and holds at least one entry; otherwise the tutorial is
		// shown.
		if(searchBox.getText().toString().length() != 0){
			getLoaderManager().restartLoader(loaderID, null, new SearchTracks() );		
		}else if(TrackHistory.size() > 0){
			triStateMergeAdapter.setHistory();	
		}else{
			triStateMergeAdapter.setTutorial();
		}
		// The icon shows which search type is active.
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
		}else if(SearchType == 1){
			TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
			final Activity context = getActivity();
			final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
			final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
			final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
			ClearHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlbumHistory.clear();
					prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
					prefs.edit().remove("AlbumHistoryString").apply();
					triStateMergeAdapter.setTutorial();
				}
			});
			
			AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			HistoryLayout.setLayoutParams(LLParams1);
			
			for(int x=0;x<AlbumHistory.size();x++){
				
				final int i5 = x;
				
				final LinearLayout RowLayout = new LinearLayout(getActivity());
				RowLayout.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				RowLayout.setLayoutParams( LLParams3 );
				RowLayout.setPadding(20, 20, 10, 10);
				RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
					
				final TextView tvTest = new TextView(getActivity());
				tvTest.setText(AlbumHistory.elementAt(x));
				tvTest.setTextSize(20f);
				tvTest.setTextColor(getResources().getColor(R.color.black));
				tvTest.setPadding(20, 0, 0, 0);
				LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				tvTest.setLayoutParams( LLParams2 );
				tvTest.setEllipsize(null);
				
				final LinearLayout LL = new LinearLayout(getActivity());
				LL.setBackgroundColor(getResources().getColor(R.color.black));
				LL.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
				LL.setLayoutParams( LLParams );

				RowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText(AlbumHistory.get(i5));
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					}
			   	});
				
				RowLayout.addView(tvTest);
				RowLayout.addView(LL);
				HistoryLayout.addView(RowLayout);
			}
			
			builder.errorView(inflater.inflate(R.layout.search_empty, null));
			builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
			builder.emptyView(inflater.inflate(R.layout.search_empty, null));
			builder.importingView(inflater.inflate(R.layout.importing, null));
			builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
			builder.historyView(view);
			
			EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;
			listAdapterAlbum = new EntityAdapter.Builder<Album>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
			listAdapterAlbum.setDividerVisible(false);
			builder.listAdapter(listAdapterAlbum);
			builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
			triStateMergeAdapter = builder.build();

			setListAdapter(triStateMergeAdapter);
			if(searchBox.getText().toString().length() != 0){
				getLoaderManager().restartLoader(loaderID, null, new SearchAlbums() );		
			}else if(AlbumHistory.size() > 0){
				triStateMergeAdapter.setHistory();	
			}else{
				triStateMergeAdapter.setTutorial();
			}
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
		}else if(SearchType == 2){
			TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
			final Activity context = getActivity();
			final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
			final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
			final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
			ClearHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArtistHistory.clear();
					prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
					prefs.edit().remove("ArtistHistoryString").apply();
					triStateMergeAdapter.setTutorial();
				}
			});
			
			AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			HistoryLayout.setLayoutParams(LLParams1);
			
			for(int x=0;x<ArtistHistory.size();x++){
				
				final int i5 = x;
				
				final LinearLayout RowLayout = new LinearLayout(getActivity());
				RowLayout.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				RowLayout.setLayoutParams( LLParams3 );
				RowLayout.setPadding(20, 20, 10, 10);
				RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
					
				final TextView tvTest = new TextView(getActivity());
				tvTest.setText(ArtistHistory.elementAt(x));
				tvTest.setTextSize(20f);
				tvTest.setTextColor(getResources().getColor(R.color.black));
				tvTest.setPadding(20, 0, 0, 0);
				LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				tvTest.setLayoutParams( LLParams2 );
				tvTest.setEllipsize(null);
				
				final LinearLayout LL = new LinearLayout(getActivity());
				LL.setBackgroundColor(getResources().getColor(R.color.black));
				LL.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
				LL.setLayoutParams( LLParams );

				RowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText(ArtistHistory.get(i5));
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					}
			   	});
				
				RowLayout.addView(tvTest);
				RowLayout.addView(LL);
				HistoryLayout.addView(RowLayout);
			}
			
			builder.errorView(inflater.inflate(R.layout.search_empty, null));
			builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
			builder.emptyView(inflater.inflate(R.layout.search_empty, null));
			builder.importingView(inflater.inflate(R.layout.importing, null));
			builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
			builder.historyView(view);
			
			EntityAdapter.EntityDisplayStrategy<Artist> displayStrategy = EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY;
			listAdapterArtist = new EntityAdapter.Builder<Artist>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
			listAdapterArtist.setDividerVisible(false);
			builder.listAdapter(listAdapterArtist);
			builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
			triStateMergeAdapter = builder.build();

			setListAdapter(triStateMergeAdapter);
			if(searchBox.getText().toString().length() != 0){
				getLoaderManager().restartLoader(loaderID, null, new SearchArtists() );		
			}else if(ArtistHistory.size() > 0){
				triStateMergeAdapter.setHistory();	
			}else{
				triStateMergeAdapter.setTutorial();
			}
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
		}else if(SearchType == 3){
			TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
			final Activity context = getActivity();
			final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
			final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
			final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
			ClearHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FanHistory.clear();
					prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
					prefs.edit().remove("FanHistoryString").apply();
					triStateMergeAdapter.setTutorial();
				}
			});
			
			AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			HistoryLayout.setLayoutParams(LLParams1);
			
			for(int x=0;x<FanHistory.size();x++){
				
				final int i5 = x;
				
				final LinearLayout RowLayout = new LinearLayout(getActivity());
				RowLayout.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				RowLayout.setLayoutParams( LLParams3 );
				RowLayout.setPadding(20, 20, 10, 10);
				RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
					
				final TextView tvTest = new TextView(getActivity());
				tvTest.setText(FanHistory.elementAt(x));
				tvTest.setTextSize(20f);
				tvTest.setTextColor(getResources().getColor(R.color.black));
				tvTest.setPadding(20, 0, 0, 0);
				LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				tvTest.setLayoutParams( LLParams2 );
				tvTest.setEllipsize(null);
				
				final LinearLayout LL = new LinearLayout(getActivity());
				LL.setBackgroundColor(getResources().getColor(R.color.black));
				LL.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
				LL.setLayoutParams( LLParams );

				RowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText(FanHistory.get(i5));
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					}
			   	});
				
				RowLayout.addView(tvTest);
				RowLayout.addView(LL);
				HistoryLayout.addView(RowLayout);
			}
			
			builder.errorView(inflater.inflate(R.layout.search_empty, null));
			builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
			builder.emptyView(inflater.inflate(R.layout.search_empty, null));
			builder.importingView(inflater.inflate(R.layout.importing, null));
			builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
			builder.historyView(view);
			
			EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
			listAdapterFan = new EntityAdapter.Builder<Fan>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
			listAdapterFan.setDividerVisible(false);
			builder.listAdapter(listAdapterFan);
			builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
			triStateMergeAdapter = builder.build();

			setListAdapter(triStateMergeAdapter);
			if(searchBox.getText().toString().length() != 0){
				getLoaderManager().restartLoader(loaderID, null, new SearchFans() );		
			}else if(FanHistory.size() > 0){
				triStateMergeAdapter.setHistory();	
			}else{
				triStateMergeAdapter.setTutorial();
			}
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
		}else{
			// For an unknown type the songs icon is set as the background rather than the image,
			// so the image drawable keeps its previous value.
			ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
		}
		
		// a pending request to open the fan search switches to that type
		if(friendtest == 1){
			// This runs after the type branch above, so it replaces whatever adapter that branch
			// installed. Setting SearchType to 3 keeps later resumes on fan search, and resetting
			// the flag makes the switch happen only once.
			friendtest = 0;
		 	SearchType = 3;
			TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
			final Activity context = getActivity();
			final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
			final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
			final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
			ClearHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FanHistory.clear();
					prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
					prefs.edit().remove("FanHistoryString").apply();
					triStateMergeAdapter.setTutorial();
				}
			});
			
			AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			HistoryLayout.setLayoutParams(LLParams1);
			
			for(int x=0;x<FanHistory.size();x++){
				
				final int i5 = x;
				
				final LinearLayout RowLayout = new LinearLayout(getActivity());
				RowLayout.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				RowLayout.setLayoutParams( LLParams3 );
				RowLayout.setPadding(20, 20, 10, 10);
				RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
					
				final TextView tvTest = new TextView(getActivity());
				tvTest.setText(FanHistory.elementAt(x));
				tvTest.setTextSize(20f);
				tvTest.setTextColor(getResources().getColor(R.color.black));
				tvTest.setPadding(20, 0, 0, 0);
				LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				tvTest.setLayoutParams( LLParams2 );
				tvTest.setEllipsize(null);
				
				final LinearLayout LL = new LinearLayout(getActivity());
				LL.setBackgroundColor(getResources().getColor(R.color.black));
				LL.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
				LL.setLayoutParams( LLParams );

				RowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText(FanHistory.get(i5));
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					}
			   	});
				
				RowLayout.addView(tvTest);
				RowLayout.addView(LL);
				HistoryLayout.addView(RowLayout);
			}
			
			builder.errorView(inflater.inflate(R.layout.search_empty, null));
			builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
			builder.emptyView(inflater.inflate(R.layout.search_empty, null));
			builder.importingView(inflater.inflate(R.layout.importing, null));
			builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
			builder.historyView(view);
			
			EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
			listAdapterFan = new EntityAdapter.Builder<Fan>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
			listAdapterFan.setDividerVisible(false);
			builder.listAdapter(listAdapterFan);
			builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
			triStateMergeAdapter = builder.build();

			setListAdapter(triStateMergeAdapter);
			if(searchBox.getText().toString().length() != 0){
				getLoaderManager().restartLoader(loaderID, null, new SearchFans() );		
			}else if(FanHistory.size() > 0){
				triStateMergeAdapter.setHistory();	
			}else{
				triStateMergeAdapter.setTutorial();
			}
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
		}
	}
	
}
