/*
 * Shows everything tagged with one genre as a single scrolling list, with sections for albums,
 * playlists and artists. onCreate reads the Genre from the "GenreParam" argument.
 * onActivityCreated builds the three section adapters, stacks them with headers in a MergeAdapter
 * and wraps that in a TriStateMergeAdapter with empty, loading and error views, then starts a
 * TaggedEntitiesLoader for the genre's tag. When results arrive, the section contents are replaced
 * and the wrapper is told which stage finished. Taps and long taps on rows or grid cells are
 * resolved through the entity stored in the view's tag.
 */
package de.melratix.androidapp.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import caching.CachedTrackData;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.adapter.ArtistGridAdapter;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.adapter.GridAdapter;
import de.melratix.androidapp.view.adapter.PhotoObjectImageAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.TaggedEntitiesLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;

import main.Main;

public class GenreViewFragment extends MelratixListFragment implements View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemLongClickListener
{
    private PhotoObjectImageAdapter.ArtistImageAdapter artistsAdapter;
    private PhotoObjectImageAdapter.AlbumImageAdapter  albumsAdapter;
    private EntityAdapter<Playlist>          playlistAdapter;
    private TriStateMergeAdapter             triStateMergeAdapter;
    /**
     * Images per grid row, read from resources; it both lays out the album and artist grids and
     * trims their result counts to whole rows.
     */
    private int                              columnCount;
    private Genre                            genre;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        columnCount = getResources().getInteger(R.integer.images_per_row);
        // The genre must be passed under "GenreParam", since getAnalyticsName and the loader both
        // dereference it.
        genre = (Genre) getArguments().getSerializable("GenreParam");
    }
    @Override
    protected String getAnalyticsName() {
    	// Gives one analytics name per genre: the class's simple name, a dash, then the genre tag.
    	return String.format("%s-%s", getClass().getSimpleName(), genre.getTag());
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = getActivity();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      

        artistsAdapter = new PhotoObjectImageAdapter.ArtistImageAdapter(getActivity(),
                layoutInflater);
        albumsAdapter = new PhotoObjectImageAdapter.AlbumImageAdapter(getActivity(), layoutInflater);
        playlistAdapter = new EntityAdapter.Builder<Playlist>(activity, EntityDisplayStrategies.PLAYLIST_DISPLAY_STRATEGY, ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light)).cachedTrackData(Main.get(CachedTrackData.class)).build();
        playlistAdapter.setDividerVisible(true);

        // isEmpty counts only the three section adapters, so the header views added below never
        // make the list look non-empty on their own.
        MergeAdapter mergeAdapter = new MergeAdapter()
        {
        	// empty only when all three sections are empty
            @Override
            public boolean isEmpty()
            {
                return artistsAdapter.isEmpty() && albumsAdapter.isEmpty() && playlistAdapter.isEmpty();
            }
        };
        
       
        
        
        View header_albums = ViewUtils.createSidebarHeader(activity, layoutInflater, getString(R.string.tabs_albums));
        View header_playlists = ViewUtils.createSidebarHeader(activity, layoutInflater, getString(R.string.tabs_playlists));
        View header_artists = ViewUtils.createSidebarHeader(activity, layoutInflater, getString(R.string.tabs_artists));
        
        header_albums.setBackgroundResource(R.color.background);
        header_playlists.setBackgroundResource(R.color.background);
        header_artists.setBackgroundResource(R.color.background);
        
        // Order of addition is display order: albums header and grid, playlists header and list,
        // then artists header and grid.
        mergeAdapter.addView(header_albums);
        // Albums are laid out in rows of columnCount cells, with clicks and long clicks routed to
        // this fragment.
        mergeAdapter.addAdapter(new GridAdapter(activity, albumsAdapter, columnCount, this, this));
        mergeAdapter.addView(header_playlists);
        mergeAdapter.addAdapter(playlistAdapter);
        mergeAdapter.addView(header_artists);
        mergeAdapter.addAdapter(new ArtistGridAdapter(activity, artistsAdapter, columnCount, this, this));

        ListView listView = getListView();
        listView.setDivider(null);
        
        // Two loading views are registered, one per loader stage: the full loading layout for the
        // first and a progress row for the second, matching the stage later passed to setLoaded.
        triStateMergeAdapter = TriStateMergeAdapter
                .builder()
                .emptyView(layoutInflater.inflate(R.layout.empty, null))
                .loadingView(layoutInflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First)
                
                .errorView(layoutInflater.inflate(R.layout.error,null ))
                .listAdapter(mergeAdapter)
                .loadingView(
                        ViewUtils.createProgressEntityRow(activity, layoutInflater, listView,R.string.loading),
                        TwoStageLoaderResult.Stage.Second)
                .build();

        setListAdapter(triStateMergeAdapter);

        listView.setOnItemLongClickListener(this);

        // Uses loader id 0 with no arguments; initLoader reuses an existing loader with that id,
        // so its last result is delivered again instead of starting a new load.
        getLoaderManager().initLoader(0, null, new CombinedLoaderCallbacks());
    }

    private class CombinedLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<TaggedEntitiesLoader.GroupedSearchLoaderResult>
    {
        public Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> onCreateLoader(int id, Bundle args)
        {
            // The list is put into its loading state whenever a new loader is created.
            triStateMergeAdapter.setLoading();
            return new TaggedEntitiesLoader(getActivity(), genre.getTag());
        }

        public void onLoadFinished(Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> loader,
                TaggedEntitiesLoader.GroupedSearchLoaderResult result)
        {
            // On failure, the list switches to its error view and the exception message is shown
            // as a long toast; the section adapters keep whatever content they had.
            if (result.isException())
            {
                triStateMergeAdapter.setError();
                
                Toast.makeText(GenreViewFragment.this.getActivity(),
                        result.exception.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                assert result.data != null;
                ImmutableList<Album> albums = (ImmutableList<Album>) result.data
                        .getResults(Entity.Album);
                // Caps albums at six full rows and drops an incomplete last row. With columnCount
                // 3, 20 albums give min(18, 18) = 18, 40 give min(18, 39) = 18, and 2 give 0, so
                // the album grid stays empty.
                int albumCount =
                        Math.min(columnCount * 6, albums.size() / columnCount * columnCount);
                albumCount = Math.min(albumCount, albums.size());
                ViewUtils.replaceInAdapter(albumsAdapter, albums.subList(0, albumCount));

                // Playlists are shown in full, with no row trimming.
                playlistAdapter.replaceValues((ImmutableList<Playlist>) result.data.getResults(Entity.Playlist));

                
                
                ImmutableList<Artist> artists = (ImmutableList<Artist>) result.data
                        .getResults(Entity.Artist);
                // Same trimming as for albums: at most six full rows of artists, with no partial
                // row.
                int artistCount =
                        Math.min(columnCount * 6, artists.size() / columnCount * columnCount);
                artistCount = Math.min(artistCount, artists.size());


                
                ViewUtils.replaceInAdapter(artistsAdapter, artists.subList(0, artistCount));
                // Leaves the loading state for the stage that produced this result.
                triStateMergeAdapter.setLoaded(result.stage);
            }
        }

        public void onLoaderReset(Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> loader)
        {
        }
    }

    @Override
    public void onClick(View v)
    {
        // Grid cells and rows carry their entity under R.integer.entity_tag; a view without an
        // EntityObject there does nothing.
        Object entity = v.getTag(R.integer.entity_tag);
        if(entity != null && entity instanceof EntityObject)
        {
            EntityViewLauncher.view(getMelratixBaseActivity(), (EntityObject) entity);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        Object entity = v.getTag(R.integer.entity_tag);
        if(entity != null && entity instanceof EntityObject)
        {
            // Long-pressing an entity opens its dialog and consumes the event; otherwise,
            // returning false lets other handlers run.
            EntityDialogFragment.newInstance((EntityObject) entity).show(getMelratixBaseActivity());
            return true;
        }

        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
    {
        // List rows use the same tag lookup as grid cells, so both behave alike on long press.
        return onLongClick(v);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Plain row taps go through the same tag lookup as grid cell clicks.
        onClick(v);
    }
}
