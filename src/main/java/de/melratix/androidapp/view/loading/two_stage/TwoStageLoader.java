package de.melratix.androidapp.view.loading.two_stage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.view.util.DaggerLoader;

import domain.exceptions.ApiException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public abstract class TwoStageLoader<E, D extends TwoStageLoaderResult<E>> extends DaggerLoader<D> {
    @Inject
    private Connectivity connectivity;
    @Inject
    private UiSettings uiSettings;
    @Inject
    private ExecutorService executorService;
    @Inject
    protected MelratixApi api;

    private final Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                D result;

                TwoStageLoaderResult.Stage stage = TwoStageLoaderResult.Stage.First;
                // Offline, or with no second stage, the single load is labelled Second. It is then
                // the only delivery for this run.
                if (!connectivity.isOnline() || !hasSecondStage()) {
                    stage = TwoStageLoaderResult.Stage.Second;
                }

                try {
                    final E firstData = doFirstLoad();
                    result = createResult(firstData, stage);
                } catch (final DbException e) {
                    result = createResult(e, stage);
                } catch (final Exception e) {
                    result = createResult(e, stage);
                }

                if (stage == TwoStageLoaderResult.Stage.Second) {
                    asyncDeliver(result);
                } else {
                    final D firstResult = result;
                    // An empty first result is held back, so the UI does not show an empty list
                    // before the second stage finishes.
                    if (!result.isEmptyResult()) {
                        asyncDeliver(result);
                    }
                    try {
                        final E secondData = doSecondLoad();
                        result = createResult(secondData, TwoStageLoaderResult.Stage.Second);
                    } catch (final DbException e) {
                        result = createResult(e, TwoStageLoaderResult.Stage.Second);
                    } catch (final ApiException e) {
                        result = createResult(e, TwoStageLoaderResult.Stage.Second);
                    } catch (final Exception e) {
                        result = createResult(e, TwoStageLoaderResult.Stage.Second);
                    }
                    // A failed second stage is dropped when the first stage already delivered
                    // data. It is delivered only if the first result was empty, which includes a
                    // failed first load.
                    if (!result.isException() || firstResult.isEmptyResult()) {
                        asyncDeliver(result);
                    }
                }
            } catch (final Throwable t) {
                // do not let the thread die
            }
        }
    };

    private final Handler deliveryHandler = new Handler(Looper.getMainLooper());
    private D data;
    private Future loadingRequest;
    private int generation;
    private final ThreadLocal<Integer> currentRun = new ThreadLocal<Integer>();

    public TwoStageLoader(final Context context) {
        super(context);
    }

    /**
     * False only when offline mode is on and the device is online. Subclasses may override this to
     * turn the second stage off.
     */
    protected boolean hasSecondStage() {
        // if we are in offlinemode, second stage only makes sense, if we are offline. otherwise don't do it.
        return !uiSettings.isOfflineModeActive() || !connectivity.isOnline();
    }

    @Override
    protected void onStartLoading() {
        // A cached result is redelivered without reloading unless the content was marked as
        // changed.
        if (data != null && !takeContentChanged()) {
            deliverResult(data);
        } else {
            if (loadingRequest != null) {
                // Only the newest run is tracked in loadingRequest. Any earlier one is cancelled
                // with interruption.
                loadingRequest.cancel(true);
            }
            submitLoad();
        }
    }

    /**
     * Performs the first loading operation. Called in a worker thread; override it to perform your custom
     * loading operations.
     *
     * @return the data to be wrapped in a result and delivered to the UI Thread
     */
    protected abstract E doFirstLoad() throws Exception;

    /**
     * Performs the second loading operation. Called in a worker thread after the first load, if a second
     * stage is performed.
     *
     * @return the data to be wrapped in a result and delivered to the UI Thread
     */
    protected abstract E doSecondLoad() throws Exception;

    protected abstract D createResult(final E data, final TwoStageLoaderResult.Stage stage);

    protected abstract D createResult(final Exception e, final TwoStageLoaderResult.Stage stage);

    @Override
    protected void onForceLoad() {
        // A fresh run is submitted here, without startLoading, so onStartLoading (where
        // subclasses register on the bus) runs only once per start.
        data = null;
        if (loadingRequest != null) {
            loadingRequest.cancel(true);
        }
        submitLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        ++generation;
        data = null;
    }

    private void submitLoad() {
        final int runId = ++generation;
        loadingRequest = executorService.submit(new Runnable() {
            @Override
            public void run() {
                currentRun.set(runId);
                try {
                    loadingRunnable.run();
                } finally {
                    currentRun.remove();
                }
            }
        });
    }

    protected void asyncDeliver(final D stuff) {
        // Stored on the main thread, so onStartLoading can redeliver it later; a result from a
        // superseded run is dropped. A second-stage delivery replaces the first.
        final Integer runId = currentRun.get();
        // deliverResult is posted to the main looper because asyncDeliver is called from the
        // worker thread.
        deliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                if (runId != null && runId.intValue() != generation) {
                    return;
                }
                data = stuff;
                deliverResult(stuff);
            }
        });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
