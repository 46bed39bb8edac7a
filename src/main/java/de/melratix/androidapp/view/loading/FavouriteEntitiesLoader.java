/*
 * Loads the favourite albums, artists and tracks of a profile into one GroupedSearchResult keyed
 * by Entity, in both stages of a TwoStageLoader. The profile's isLoggedInUser flag picks the
 * source. For the user's own profile the data comes from the local MyMusicManager, and playlists
 * are included. For another fan's profile the favourite ids are fetched from the API by that fan's
 * username and then resolved to full objects. Both stages build the same map. The first stage
 * catches failures, while the second lets ApiException leave the method.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.domain.GroupedSearchResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;

import domain.exceptions.ApiException;
import domain.models.Entity;
import domain.models.EntityObject;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class FavouriteEntitiesLoader extends TwoStageLoader<GroupedSearchResult, FavouriteEntitiesLoader.GroupedSearchLoaderResult> {

    /**
     * Set by injection after construction, not by the constructor; only the logged-in branch reads
     * it.
     */
    @Inject
    MyMusicManager myMusicManager;
    private final String tag;
    /**
     * Both stages read its isLoggedInUser flag to choose between local storage and the API queried
     * with profileOfFan's username.
     */
    private CurrentProfile currentProfile;

    public FavouriteEntitiesLoader(Context context, String tag, CurrentProfile profile) {
        super(context);
        this.tag = tag;
        currentProfile = profile;
    }

    @Override
    protected GroupedSearchResult doFirstLoad() throws DbException {
        // The local branch puts four keys (Album, Artist, Track, Playlist), the fan branch only
        // three, with no Playlist entry.
        Map<Entity, ImmutableList<? extends EntityObject>> entities = new HashMap<Entity, ImmutableList<? extends EntityObject>>(3);
        if (currentProfile.isLoggedInUser) {
            entities.put(Entity.Album, myMusicManager.getAllFavAlbums());
            entities.put(Entity.Artist, myMusicManager.getArtists());
            entities.put(Entity.Track, myMusicManager.getFavTracks());
            entities.put(Entity.Playlist, myMusicManager.getPlaylists());
        } else {
            String username = currentProfile.profileOfFan.getFanUsername();
            // If any call in this block throws, the catch below takes it and the map keeps only
            // what was put before the failure. For example, a failure while resolving artists
            // leaves just the Album entry, and the first stage still returns a result.
            try{
                ImmutableList<Long> synchronousFavAlbums = api.getUserFavAlbums(username);
                ImmutableList<Long> synchronousFavArtists = api.getUserFavArtists(username);
                ImmutableList<Long> synchronousFavTracks = api.getUserFavTracks(username);

                entities.put(Entity.Album, api.getAlbumsById(synchronousFavAlbums));
                entities.put(Entity.Artist, api.getArtistsById(synchronousFavArtists));
                entities.put(Entity.Track, api.getTracksById(synchronousFavTracks));
            }
            catch(Exception exc){

            }

        }

        // copyOf turns the HashMap into an ImmutableMap, so the returned result cannot be changed
        // through the map built here.
        return new GroupedSearchResult(ImmutableMap.copyOf(entities));
    }

    @Override
    protected GroupedSearchResult doSecondLoad() throws ApiException, DbException {
        Map<Entity, ImmutableList<? extends EntityObject>> entities = new HashMap<Entity, ImmutableList<? extends EntityObject>>(3);
        if (currentProfile.isLoggedInUser) {
            entities.put(Entity.Album, myMusicManager.getAllFavAlbums());
            entities.put(Entity.Artist, myMusicManager.getArtists());
            entities.put(Entity.Track, myMusicManager.getFavTracks());
            entities.put(Entity.Playlist, myMusicManager.getPlaylists());
        } else {
            String username = currentProfile.profileOfFan.getFanUsername();
            // Unlike the first stage, these calls are not wrapped, so an ApiException leaves
            // doSecondLoad as its signature declares.
            ImmutableList<Long> synchronousFavAlbums = api.getUserFavAlbums(username);
            ImmutableList<Long> synchronousFavArtists = api.getUserFavArtists(username);
            ImmutableList<Long> synchronousFavTracks = api.getUserFavTracks(username);

            entities.put(Entity.Album, api.getAlbumsById(synchronousFavAlbums));
            entities.put(Entity.Artist, api.getArtistsById(synchronousFavArtists));
            entities.put(Entity.Track, api.getTracksById(synchronousFavTracks));
        }
        return new GroupedSearchResult(ImmutableMap.copyOf(entities));
    }

    @Override
    protected GroupedSearchLoaderResult createResult(GroupedSearchResult data,
                                                     TwoStageLoaderResult.Stage stage) {
        return new GroupedSearchLoaderResult(data, stage);
    }

    @Override
    protected GroupedSearchLoaderResult createResult(Exception exception, TwoStageLoaderResult.Stage stage) {
        return new GroupedSearchLoaderResult(exception, stage);
    }

    /**
     * Pairs loaded data or an exception with the stage that produced it.
     */
    public class GroupedSearchLoaderResult extends TwoStageLoaderResult<GroupedSearchResult> {
        public GroupedSearchLoaderResult(GroupedSearchResult data, Stage stage) {
            super(data, stage);
        }

        public GroupedSearchLoaderResult(Exception exception, Stage stage) {
            super(exception, stage);
        }

        @Override
        public boolean isEmptyResult() {
            // Missing data counts as empty, so a result built without data never dereferences null
            // here.
            return data == null || data.isEmpty();
        }

        @Override
        public int getResultCount() {
            // Returns 0 when there is no data, matching isEmptyResult.
            return data != null ? data.getResultCount() : 0;
        }
    }

}
