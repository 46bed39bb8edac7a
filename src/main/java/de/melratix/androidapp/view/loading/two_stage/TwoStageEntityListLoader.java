package de.melratix.androidapp.view.loading.two_stage;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import domain.models.EntityObject;

/**
 * Base for loaders whose results are entity lists. Each stage's list is passed to
 * cachedTrackData.warmUpFor before it is returned for wrapping and delivery.
 */
public abstract class TwoStageEntityListLoader<R extends EntityObject> extends TwoStageListLoader<R> {
    protected final CachedTrackData cachedTrackData;

    public TwoStageEntityListLoader(final Context context, final CachedTrackData cachedTrackData) {
        super(context);
        this.cachedTrackData = cachedTrackData;
    }

    @Override
    protected ImmutableList<R> doFirstLoad() throws Exception {
        final ImmutableList<R> entities = doFirstEntityLoad();
        // Runs on the worker thread before the result is built. If the subclass load throws,
        // warm-up is skipped and TwoStageLoader wraps the exception instead.
        cachedTrackData.warmUpFor(entities);
        return entities;
    }

    @Override
    protected ImmutableList<R> doSecondLoad() throws Exception {
        final ImmutableList<R> entities = doSecondEntityLoad();
        cachedTrackData.warmUpFor(entities);
        return entities;
    }

    /**
     * If you are loading entities (Albums, Artists, Tracks,...), use this method instead of Loader#doFirstLoad().
     * Everything that you would have done in doFirstLoad(), should be done here!
     * Entities are being warmed up in this class.
     *
     * @return Whatever shall be delivered as the result of this Loader.
     * Note: Will NOT be called on the UI thread.
     * @throws Exception if the Load fails for any reason.
     */
    protected abstract ImmutableList<R> doFirstEntityLoad() throws Exception;

    /**
     * If you are loading entities (Albums, Artists, Tracks,...), use this method instead of Loader#doSecondLoad().
     * Everything that you would have done in doSecondLoad(), should be done here!
     * Entities are being warmed up in this class.
     *
     * @return Whatever shall be delivered as the result of this Loader.
     * Note: Will NOT be called on the UI thread.
     * @throws Exception if the Load fails for any reason.
     */
    protected abstract ImmutableList<R> doSecondEntityLoad() throws Exception;
}
