/*
 * Base loader for the user's own music lists. It fetches entities in one stage through the
 * subclass hook getEntityObjects and records the load time from the injected TimeProvider. Once
 * the synchronous result is returned, a task on the injected executor warms the track cache for
 * the same entities and delivers them again, tagged as a Second-stage result. While the loader is
 * started it is registered on the event bus, so subclass subscriber methods can call
 * onContentChanged. takeContentChanged also reports a change when favorites or downloads changed
 * after the last load.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;

import domain.models.EntityObject;
import domain.util.TimeProvider;

import events.Bus;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.joda.time.DateTime;

public abstract class MyMusicLoader<E extends EntityObject> extends TwoStageEntityListLoader<E> {

    @Inject
    MyMusicManager myMusicManager;

    @Inject
    CachedTrackData cachedTrackData;

    @Inject
    FavoritesManager favoritesManager;

    @Inject
    DownloadManager downloadManager;

    @Inject
    ExecutorService executorService;

    @Inject
    Bus bus;

    @Inject
    TimeProvider timeProvider;

    /**
     * Time of the most recent first-stage load. It is null until doFirstEntityLoad runs; in that
     * case isBefore throws in takeContentChanged and the catch falls back to the superclass
     * answer.
     */
    private DateTime lastLoad;

    public MyMusicLoader(Context context, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
    }

    @Override
    protected boolean hasSecondStage() {
        return false;
    }

    @Override
    protected ImmutableList<E> doFirstLoad() throws Exception {
        ImmutableList<E> entities = doFirstEntityLoad();
        deliverStatusesAsync(entities);

        return entities;
    }

    @Override
    protected final ImmutableList<E> doFirstEntityLoad() {
        // The time is taken before fetching, so any favorite or download change stamped after this
        // moment counts as newer than the load.
        this.lastLoad = timeProvider.getTime();
        return getEntityObjects();
    }

    @Override
    protected final ImmutableList<E> doSecondEntityLoad() {
        throw new IllegalStateException("Shouldn't call this because hasSecondStage returns false");
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Registration lets subclass @Subscribe methods receive events only between start and stop
        // or abandon.
        bus.register(this);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        bus.unregister(this);
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();

        bus.unregister(this);
    }

    @Override
    public boolean takeContentChanged() {
        try {
            // Example: with lastLoad at 10:00 and a favorite changed at 10:05, this returns true
            // and forces a reload even without a bus event.
            if (lastLoad.isBefore(favoritesManager.lastChange()) || lastLoad.isBefore(downloadManager.lastChange())) {
                return true;
            } else {
                return super.takeContentChanged();
            }
        } catch (Exception e) {
            return super.takeContentChanged();
        }
    }

    protected abstract ImmutableList<E> getEntityObjects();

    private void deliverStatusesAsync(final ImmutableList<E> entities) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                cachedTrackData.warmUpFor(entities);
                // The same list is delivered again from the executor thread after the cache
                // warm-up, tagged Stage.Second even though hasSecondStage is false.
                asyncDeliver(createResult(entities, TwoStageLoaderResult.Stage.Second));
            }
        });
    }
}
