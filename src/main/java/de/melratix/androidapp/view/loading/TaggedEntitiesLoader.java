/*
 * Loads the albums, artists and playlists that carry one tag, grouped by entity kind, in two
 * stages. One stage reads them from taggedEntitiesDb. The other fetches them from the api and
 * writes each kind back into that store. Data and failures alike are wrapped in
 * GroupedSearchLoaderResult by the two createResult overloads, each tagged with its stage.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TaggedEntitiesDb;
import de.melratix.androidapp.model.domain.GroupedSearchResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;

import domain.exceptions.ApiException;
import domain.models.Entity;
import domain.models.EntityObject;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class TaggedEntitiesLoader extends TwoStageLoader<GroupedSearchResult, TaggedEntitiesLoader.GroupedSearchLoaderResult>
{
    /**
     * The result type for both stages. Null data counts as empty with a count of 0, so a result
     * that holds an exception can be queried the same way.
     */
    public class GroupedSearchLoaderResult extends TwoStageLoaderResult<GroupedSearchResult>
    {
        public GroupedSearchLoaderResult(GroupedSearchResult data, Stage stage)
        {
            super(data, stage);
        }

        public GroupedSearchLoaderResult(Exception exception, Stage stage)
        {
            super(exception, stage);
        }

        @Override
        public boolean isEmptyResult()
        {
            return data == null || data.isEmpty();
        }

        @Override
        public int getResultCount()
        {
            return data != null ? data.getResultCount() : 0;
        }
    }

    /**
     * Filled by injection. Both load methods use it, so injection must happen before either one
     * runs.
     */
    @Inject
    TaggedEntitiesDb taggedEntitiesDb;

    private final String tag;

    public TaggedEntitiesLoader(Context context, String tag)
    {
        super(context);
        this.tag = tag;
    }

    @Override
    protected GroupedSearchResult doFirstLoad() throws DbException
    {
        // A capacity of 3 fits the three entity kinds. ImmutableMap.copyOf rejects null values, so
        // if any store query returns null, this load throws.
        Map<Entity, ImmutableList<? extends EntityObject>> entities = new HashMap<>(3);
        entities.put(Entity.Album, taggedEntitiesDb.getTaggedAlbums(tag));
        entities.put(Entity.Artist, taggedEntitiesDb.getTaggedArtists(tag));
        entities.put(Entity.Playlist, taggedEntitiesDb.getTaggedPlaylists(tag));

        return new GroupedSearchResult(ImmutableMap.copyOf(entities));
    }

    @Override
    protected GroupedSearchResult doSecondLoad() throws ApiException, DbException
    {
        GroupedSearchResult result = api.getTaggedEntities(tag);
        // Each kind is stored in its own try, so a failed write skips only that kind. The other
        // kinds are still written, and the api result is returned either way.
        try {
            taggedEntitiesDb.setTaggedAlbums(tag, (ImmutableList) result.getResults(Entity.Album));
        } catch (Exception e) {

        }
        try {
            taggedEntitiesDb.setTaggedArtists(tag, (ImmutableList) result.getResults(Entity.Artist));
        } catch (Exception e) {

        }
        try {
            taggedEntitiesDb.setTaggedPlaylists(tag, (ImmutableList) result.getResults(Entity.Playlist));
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    protected GroupedSearchLoaderResult createResult(GroupedSearchResult data, TwoStageLoaderResult.Stage stage)
    {
        return new GroupedSearchLoaderResult(data, stage);
    }

    @Override
    protected GroupedSearchLoaderResult createResult(Exception exception, TwoStageLoaderResult.Stage stage)
    {
        return new GroupedSearchLoaderResult(exception, stage);
    }
}
