/*
 * Posts runnables to run on a thread, either at once or after a delay in milliseconds.
 */
package misc;

public interface Scheduling {
    void postOnMainThread(Runnable runnable);

    void scheduleOnMainThread(int delayInMilliseconds, Runnable runnable);
}
