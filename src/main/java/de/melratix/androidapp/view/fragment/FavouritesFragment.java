/*
 * Shows a profile's favourite artists, albums and tracks as one scrolling list: three titled
 * sections are stacked in a MergeAdapter, and that adapter is wrapped in a TriStateMergeAdapter
 * that switches between loading, error, empty and content views. onActivityCreated either swaps in
 * the offline discovery screen or adds an optional header fragment. onStart then builds the
 * adapters and starts a loader whose result fills each section. Each section shows at most six
 * entries; when more exist, the sixth becomes a "More ..." entry, and the click handlers test its
 * title or name to open the full favourites list instead of a single item.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import caching.CachedTrackData;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.ArtistGridAdapter;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.adapter.GridAdapter;
import de.melratix.androidapp.view.adapter.PhotoObjectImageAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.FavouriteEntitiesLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;

import downloads.covers.RealCoverDownloader;

import images.Images;

import java.util.Vector;

import javax.inject.Inject;

import main.Main;

import settings.UiSettings;

public class FavouritesFragment extends MelratixListFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, AdapterView.OnItemLongClickListener{

    /**
     * Track rows of the list; a new instance is built in every onStart.
     */
    private EntityAdapter<Track> trackAdapter;
    /**
     * The full track list from the last load, not the trimmed rows shown; playback indexes into
     * it.
     */
    private ImmutableList<Track> favouriteTracks = ImmutableList.of();
    private PhotoObjectImageAdapter.AlbumImageAdapter albumsAdapter;
    private PhotoObjectImageAdapter.ArtistImageAdapter artistsAdapter;

    /**
     * Outer adapter set on the ListView; created in onStart and used by the loader callbacks to
     * report the loading, error and loaded states.
     */
    private TriStateMergeAdapter triStateMergeAdapter;

    private FavouritesFragment frag = this;

    /**
     * Section header views are kept so onLoadFinished can hide each header whose section came back
     * empty.
     */
    View header_artists = null;
    View header_albums = null;
    View header_tracks = null;
	MergeAdapter mergeAdapter = null;


    @Inject
    UiSettings uiSettings;
    @Inject
    SharedPreferences sharedPreferences;
    @Inject
    AuthenticationManager authenticationManager;
    @Inject
    CachedTrackData cachedTrackData;
    @Inject
    RealCoverDownloader rcd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The arguments select whose favourites are shown; currentProfile is later passed to the
        // loader and to every EntityViewLauncher call.
        setCurrentProfile(args);


    }


    public void onResume(){
        super.onResume();
        // Writes 1 into the static SidebarActivity.AppState each time this fragment resumes.
        SidebarActivity.AppState = 1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On any Throwable, Images is told of an out-of-memory failure during inflation, and setup
        // runs once more; a second failure is not caught and propagates.
        try{
            doTryOnActivityCreated();
        }catch(Throwable exc){
            Main.get(Images.class).onOutOfMemory(Images.FailureHint.Inflate);
            doTryOnActivityCreated();
        }
    }

    private void doTryOnActivityCreated(){
        // In offline mode the offline discovery fragment replaces this one in fragment_container,
        // so neither the header fragment nor the title is set up.
        if(uiSettings.isOfflineModeActive()){
            displayOfflineDiscoveryFragment();
        }
        else{
            tryOnActivityCreated();
        }
    }

    private void displayOfflineDiscoveryFragment(){
        Fragment frag = Fragment.instantiate(getMelratixBaseActivity(), OfflineModeDiscoveryFragment.class.getName());
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, frag).commit();
    }

    private void tryOnActivityCreated(){
        Bundle args = getArguments();
        // getArguments() must not be null here. The tag check stops a second header fragment from
        // being added when the child manager already holds one. SelectedParam is written into the
        // same bundle before instantiating, so the header fragment receives it with its arguments.
        if(args.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null){
            args.putInt("SelectedParam", 2);
            Fragment headerFragment = Fragment.instantiate(getActivity(), args.getString("HeaderParam"), args);
            getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
        }
        if(args.containsKey("TitleParam")){
            getActivity().setTitle(getArguments().getString("TitleParam"));
        }
    }

    @Override
    public void onListItemClick(final ListView l, View v, final int position, final long id) {
        // Every row view carries its entity under the entity_tag key, and the type of that object
        // decides what a click does.
        Object entity = v.getTag(R.integer.entity_tag);
        if (entity instanceof Track) {
            // This is the sixth track row, which onLoadFinished writes when more than six tracks
            // were loaded.
            if(((Track)entity).getTitle().equals("More Tracks...")){
                EntityViewLauncher.viewFavouriteSongs(getMelratixBaseActivity(), currentProfile);
            }else{
        		
        	// A missing token counts as playable; only a token that reports itself unplayable
        	// leads to the license dialog.
        	TrackToken trackToken = cachedTrackData.getTrackTokenFor((EntityObject) entity);
        	if(trackToken == null || trackToken.isPlayable()) {
                // The row id becomes the start index into favouriteTracks, the untrimmed list, so
                // the whole favourites list is queued from that position.
                addToCurrentPlaylist((int)id);
        	} else {
                MyAlertDialogFragment.newInstance(R.string.license_unavailable_title,
                        R.string.license_unavailable).show(getMelratixBaseActivity());
        	}
                
            }
        }else {
            // Artist rows, album rows and headers go through the same handler as grid cell clicks.
            onClick(v);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
        // Long presses on list rows share the grid cells' handler.
        return onLongClick(v);
    }

    @Override
    public void onClick(View v) {
        Object entity = v.getTag(R.integer.entity_tag);
        // Views with no tag or with a tag that is not an entity, such as headers, are ignored.
        if(null != entity && entity instanceof EntityObject) {
            if(entity instanceof domain.models.Artist) {
                if(((Artist) entity).getName().equals("More Artists...")) {
                    EntityViewLauncher.viewFavouriteArtists(getMelratixBaseActivity(), currentProfile);
                } else {
                    EntityViewLauncher.view(getMelratixBaseActivity(), (EntityObject)entity, currentProfile);
                }
            }else if(entity instanceof Album){
                // The "More Albums..." entry is recognised by its artist's empty name, not by its
                // title, so any album whose artist name is empty opens the full favourite albums
                // list.
                if(((Album)entity).getArtist().getName().equals("")) {
                    EntityViewLauncher.viewFavouriteAlbums(getMelratixBaseActivity(), currentProfile);
                } else {
                    EntityViewLauncher.view(getMelratixBaseActivity(), (EntityObject)entity, currentProfile);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v){
        Object entity = v.getTag(R.integer.entity_tag);
        // Matches the three "More ..." entries the same way onClick and onListItemClick do.
        boolean is_more_entity = (entity instanceof Track && ((Track)entity).getTitle().equals("More Tracks...")) ||
                (entity instanceof Artist && ((Artist)entity).getName().equals("More Artists...")) ||
                (entity instanceof Album && ((Album)entity).getArtist().getName().equals(""));
        if(is_more_entity || null == entity || ! (entity instanceof EntityObject)) {
            // Returning false leaves the long press unconsumed, so no dialog opens for "More"
            // entries or for untagged views.
            return false;
        }
        EntityDialogFragment fragment = EntityDialogFragment.newInstance((EntityObject)entity);
        fragment.show(getMelratixBaseActivity());
        return true;
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent e) {
        if(e.getAction() == MotionEvent.ACTION_MOVE) {
        }
        // Always returns false, so touch events continue to the view's normal handling.
        return false;
    }

    private void addToCurrentPlaylist(int currentTrackPosition) {
        MelratixBaseActivity2 activity = getMelratixBaseActivity();
        // Without a bound player controller, the click is dropped without feedback.
        if(!activity.isPlayerControllerBound()) {
            return;
        }

        activity.getPlayerController().playTracks(favouriteTracks, null, currentTrackPosition);
        PlayerFragment.showPlayer(activity);
    }

    // ==============================================
    // Loading Code
    // ==============================================

    @Override
    public void onStart() {

        // Adapters, headers and the list adapter are rebuilt on every start, and the loader
        // callbacks then fill these new instances.
        super.onStart();
        final Activity activity = getActivity();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        albumsAdapter = new PhotoObjectImageAdapter.AlbumImageAdapter(getActivity(), inflater);
        artistsAdapter = new PhotoObjectImageAdapter.ArtistImageAdapter(getActivity(), inflater);

        // Track rows use their own themed inflater and take cached track data from Main rather
        // than from the injected field; maxRows(6) matches the six-entry limit applied in
        // onLoadFinished.
        trackAdapter = new EntityAdapter.Builder<Track>(getActivity(), EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY2, ViewUtils.buildLocalInflater(getActivity(), R.style.MelratixTheme_Light)).maxRows(6).cachedTrackData(Main.get(CachedTrackData.class)).build();


		// isEmpty looks only at the three content adapters, so a list that holds nothing but
		// section headers still reports empty.
		mergeAdapter = new MergeAdapter() {    
	        @Override    
	        public boolean isEmpty() {    
	            return albumsAdapter.isEmpty() && trackAdapter.isEmpty() && artistsAdapter.isEmpty();    
	        }    
		};    

        header_artists = ViewUtils.createSidebarHeader(activity, inflater, "Favourite Artists");
        header_albums = ViewUtils.createSidebarHeader(activity, inflater, "Favourite Albums");
        header_tracks = ViewUtils.createSidebarHeader(activity, inflater, "Favourite Tracks");
        header_artists.setBackgroundResource(R.color.background);
        header_albums.setBackgroundResource(R.color.background);
        header_tracks.setBackgroundResource(R.color.background);

        // The order here is the on-screen order: artists, then albums, then tracks. Both grids lay
        // out three cells per row and send cell clicks and long clicks to this fragment.
        mergeAdapter.addView(header_artists);
        mergeAdapter.addAdapter(new ArtistGridAdapter(getActivity(), artistsAdapter, 3, this, this));
        mergeAdapter.addView(header_albums);
        mergeAdapter.addAdapter(new GridAdapter(getActivity(), albumsAdapter, 3, this, this));
        mergeAdapter.addView(header_tracks);
        mergeAdapter.addAdapter(trackAdapter);
        final ListView listView = getListView();

        // If tryOnActivityCreated added a header fragment, its view is passed as the header, and
        // both the empty and the error state then use the fav_empty layout.
        Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        if(null != headerFragment) {
            triStateMergeAdapter = TriStateMergeAdapter.builder()
                    .header(headerFragment.getView())
                    .emptyView(inflater.inflate(R.layout.fav_empty, null))
                    .loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First)
                    .errorView(inflater.inflate(R.layout.fav_empty, null))
                    .listAdapter(mergeAdapter)
                    .loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second)
                    .build();
        } else {
            triStateMergeAdapter = TriStateMergeAdapter.builder()
                    .emptyView(inflater.inflate(R.layout.empty, null))
                    .loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First)
                    .errorView(inflater.inflate(R.layout.error, null))
                    .listAdapter(mergeAdapter)
                    .loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second)
                    .build();
        }
        listView.setDivider(null);
		setListAdapter(triStateMergeAdapter);
		// Long presses on plain list rows reach onItemLongClick; grid cells get their listener
		// through the grid adapters.
		listView.setOnItemLongClickListener(this);

		// Loader id 0 is reused: when a loader with that id already exists, LoaderManager keeps it
		// and delivers its data rather than calling onCreateLoader again.
		getLoaderManager().initLoader(0, null, new CombinedLoaderCallbacks());
	}
	
	private class CombinedLoaderCallbacks implements LoaderManager.LoaderCallbacks<FavouriteEntitiesLoader.GroupedSearchLoaderResult>
	{
		@Override
		public Loader<FavouriteEntitiesLoader.GroupedSearchLoaderResult> onCreateLoader(int id, Bundle args) {
			// The loading state is set only when a new loader is created.
			triStateMergeAdapter.setLoading();
			return new FavouriteEntitiesLoader(getActivity(), "new", currentProfile);
		}

		@Override
		public void onLoadFinished(Loader<FavouriteEntitiesLoader.GroupedSearchLoaderResult> loader, FavouriteEntitiesLoader.GroupedSearchLoaderResult result) {
            // On error, the sections keep whatever they held before; only the outer adapter
            // switches to its error view.
            if(result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                assert result.data != null;
                ImmutableList<Artist> artists = (ImmutableList<Artist>) result.data.getResults(Entity.Artist);
                Vector<Artist> theartists = new Vector<Artist>();
                theartists.addAll(artists);
                // With more than six artists, index 5 is overwritten, so after trimming to six the
                // last visible cell opens the full list.
                if( theartists.size() > 6)
                {
                	// the sixth slot becomes a "more" entry
                	theartists.set(5, new Artist(999999999L, "More Artists...", 1, "Yo"));
                }
				// Only whole rows of three are shown, capped at two rows. For example, 8 artists
				// give (8/3)*3 = 6, 5 give 3, and 2 give 0, which empties the section and later
				// hides its header.
				int artistCount = Math.min(6, (artists.size()/3)*3);
				ViewUtils.replaceInAdapter(artistsAdapter, theartists.subList(0, artistCount));

                theartists.subList(0, artistCount).size();

                ImmutableList<Album> albums = (ImmutableList<Album>) result.data.getResults(Entity.Album);
                // Albums follow the same whole-row rule.
                int albumCount = Math.min(6, (albums.size()/3)*3);
                Vector<Album> thealbums = new Vector<Album>();
                thealbums.addAll(albums);
                if(thealbums.size() > 6)
                {
                	// The empty artist name on this album is what onClick and onLongClick use to
                	// treat it as the "More" entry.
                	thealbums.set(5,new Album(new Artist(99999999L, "", 1, "Yo"), "More Albums...", 99999999L, 1, 1, 1, 1));
                }
                ViewUtils.replaceInAdapter(albumsAdapter, thealbums.subList(0, albumCount));
                
                

				final int size2 = thealbums.size();

				final ImmutableList<Album> displayedAlbums = ImmutableList.copyOf(thealbums);

					new Thread()
                    {
                        @Override
                        public void run()
                        {
                            Looper.prepare();
                            for (int x = 0; x < size2; x++)
                            {
                                if (displayedAlbums.get(x).getArtist().getName().equals(""))
                                {
				
								
                                }
                            }
                        }
                    }.start();

                ImmutableList<Track> tracks = (ImmutableList<Track>) result.data.getResults(Entity.Track);
                // Holds all loaded tracks, so a clicked row's index maps into the full favourites
                // list.
                favouriteTracks = tracks;
                Vector<Track> thetracks = new Vector<Track>();
                thetracks.addAll(tracks);
                
                // Tracks are not trimmed here. Row 5 becomes "More Tracks..." when there are more
                // than six tracks, and the builder's maxRows(6) from onStart applies to the
                // adapter.
                if(thetracks.size() > 6)
                {
                	thetracks.set(5, new Track(9999998L, "More Tracks...", 1, new Artist(999999999L,"", 1, "Yo"), new Album(new Artist(999999999L, "", 1, "Yo"),"", 1L, 1, 1, 1, 1), 1, 1, "", 1, "low"));
                }
				trackAdapter.replaceValues(thetracks);

				// Empty sections lose their header; non-empty sections get it back.
				mergeAdapter.setActive(header_albums, !albumsAdapter.isEmpty());
				mergeAdapter.setActive(header_artists, !artistsAdapter.isEmpty());
				mergeAdapter.setActive(header_tracks, !trackAdapter.isEmpty());
				// Passes the result's stage on, so the outer adapter knows which of the two
				// loading stages has finished.
				triStateMergeAdapter.setLoaded(result.stage);
			}
		}

		@Override
		public void onLoaderReset(Loader<FavouriteEntitiesLoader.GroupedSearchLoaderResult> loader) {
			// DO NOTHING
		}
	}
}
