/*
 * Implements BackgroundTasks with two worker pools that start their threads when this object is
 * built: one thread for default work, two for image loading. schedule wraps each AsyncTask and
 * queues it on the pool that the hint picks. A worker then calls onExecuteInBackground and routes
 * anything thrown to onFailure.
 */
package tasks;

import dependencies.Dependencies;

import misc.Scheduling;

public class RealBackgroundTasks implements BackgroundTasks, Dependencies.Component {

    /**
     * One thread, so default tasks run one at a time in the order they were scheduled.
     */
    private final CancellableTaskExecutor<CancellableTask> defaultExecutor = new CancellableTaskExecutor<CancellableTask>(1);
    private final CancellableTaskExecutor<CancellableTask> loadImageExecutor = new CancellableTaskExecutor<CancellableTask>(2);

    private final Scheduling scheduling;

    public RealBackgroundTasks(Scheduling scheduling) {
        this.scheduling = scheduling;
    }

    @Override
    public void initialize(Dependencies dependencies) {
        
    }

    @Override
    public void shutdown(Dependencies dependencies) {
        defaultExecutor.shutdown();
        loadImageExecutor.shutdown();
    }

    @Override
    public void schedule(ExecutionHint executionHint, Object cancelId, AsyncTask asyncTask) {
        getExecutorFor(executionHint).schedule(new CancellableAsyncTask(cancelId, asyncTask));
    }

    private CancellableTaskExecutor<CancellableTask> getExecutorFor(ExecutionHint executionHint) {
        CancellableTaskExecutor<CancellableTask> executor = defaultExecutor;
        // The null check is needed because a switch on a null enum throws NullPointerException. A
        // null hint and DEFAULT both use defaultExecutor, and only LOAD_IMAGE picks the image
        // pool.
        if (executionHint == null) {
            return defaultExecutor;
        } else {
            switch (executionHint) {
                case LOAD_IMAGE: {
                    executor = loadImageExecutor;
                    break;
                }
            }
        }
        return executor;
    }

    private static class CancellableAsyncTask extends CancellableTask {

        private final Object cancelId;
        private final AsyncTask task;

        public CancellableAsyncTask(Object cancelId, AsyncTask asyncTask) {
            this.cancelId = cancelId;
            this.task = asyncTask;
        }

        @Override
        protected void execute() {
            try {
                task.onExecuteInBackground(new Cancellation() {
                });
            } catch (Throwable error) {
                // Catching Throwable keeps any failure, Errors included, out of the worker loop;
                // onFailure runs on the same worker thread.
                task.onFailure(error);
            }
        }
    }
}
