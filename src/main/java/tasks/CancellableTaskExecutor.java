package tasks;

/**
 * A fixed number of worker threads that take the scheduled tasks from one PendingTasks queue, in
 * the order they were scheduled, and run each once.
 */
class CancellableTaskExecutor<T extends CancellableTask> {

    private final PendingTasks<T> pendingTasks = new PendingTasks<T>();
    private final Thread[] workers;

    public CancellableTaskExecutor(int threadCount) {
        workers = new Thread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            workers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, "BackgroundTasks-" + i);
            // Daemon threads, so a forgotten shutdown never keeps the process alive.
            workers[i].setDaemon(true);
            workers[i].start();
        }
    }

    private void runTasks() {
        while (!Thread.currentThread().isInterrupted()) {
            T task;
            try {
                task = pendingTasks.activateNextTask();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.execute();
            } finally {
                pendingTasks.remove(task);
            }
        }
    }

    public void schedule(T task) {
        pendingTasks.schedule(task);
    }

    /**
     * Stops the workers once their running tasks end; tasks still waiting are not run.
     */
    public void shutdown() {
        for (Thread worker : workers) {
            worker.interrupt();
        }
    }
}
