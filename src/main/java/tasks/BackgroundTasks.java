/*
 * Contract for scheduling background work under an ExecutionHint and cancel id; failures reach the
 * task's onFailure.
 */
package tasks;

public interface BackgroundTasks {
    enum ExecutionHint { DEFAULT, LOAD_IMAGE }

    void schedule(ExecutionHint executionHint, Object cancelId, AsyncTask asyncTask);

    interface AsyncTask {
        void onExecuteInBackground(Cancellation cancellation);
        void onFailure(Throwable error);
    }

    interface Cancellation {
    }
}
