/*
 * Runs runnables on the thread of the Looper given to the constructor, through one Handler, either
 * at once or after a delay in milliseconds.
 */
package misc;

import android.os.Handler;
import android.os.Looper;

public class AndroidScheduling implements Scheduling {

    private final Handler handler;

    public AndroidScheduling(Looper looper) {
        handler = new Handler(looper);
    }

    public void postOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    public void scheduleOnMainThread(final int delayInMilliseconds, Runnable runnable) {
        handler.postDelayed(runnable, delayInMilliseconds);
    }
}
