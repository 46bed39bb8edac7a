package tasks;

import java.util.ArrayList;
import java.util.List;

class PendingTasks<T extends CancellableTask> {

    private final List<T> tasks = new ArrayList<T>();

    public synchronized T activateNextTask() throws InterruptedException {
        while (findNextInactiveTask() == null) {
            wait();
        }
        T task = findNextInactiveTask();
        task.activate();
        return task;
    }

    private T findNextInactiveTask() {
        for (T task : tasks) {
            if (!task.isActivated()) {
                return task;
            }
        }
        return null;
    }

    public synchronized void schedule(T request) {
        tasks.add(request);
        notifyAll();
    }

    public synchronized void remove(T request) {
        tasks.remove(request);
    }
}
