package de.melratix.androidapp.mymusicservice;

import com.squareup.tape.Task;

import events.Bus;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

/**
 * A serializable task that can be persisted in a task queue and is run on an
 * injected executor when executed.
 */
public abstract class MyMusicOperation implements Task<MyMusicOperation.Callback>, Serializable, Runnable {
    public static interface Callback {
        void onSuccess();
        void onException(Exception e);
    }

    @Inject protected transient Bus bus;
    /**
     * Transient fields are null after a task is read back from the queue, so they must be injected
     * again before execute.
     */
    @Inject transient ExecutorService executor;
    protected transient Callback callback;

    public MyMusicOperation() {
    }

    /**
     * Only stores the callback and submits this Runnable; run() executes on an executor thread,
     * never on the caller's.
     */
    @Override public final void execute(Callback callback) {
        this.callback = callback;
        executor.submit(this);
    }
}
