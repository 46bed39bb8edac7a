/*
 * Persistent task queue of MyMusicOperations that keeps MyMusicOperationQueueService running while
 * it has entries. Operations arrive through add or as objects posted on the bus, and each one
 * starts the service, which drains the queue.
 */
package de.melratix.androidapp.mymusicservice;

import android.content.Context;
import android.content.Intent;

import com.squareup.otto.Subscribe;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import events.Bus;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class MyMusicOperationQueue extends TaskQueue<MyMusicOperation> {
    private final Context context;

    @Inject public MyMusicOperationQueue(ObjectQueue<MyMusicOperation> delegate, @Named("appcontext") Context context, Bus bus) {
        super(delegate);
        this.context = context;
        bus.register(this);
        if (size() > 0) {
            // Operations are already queued; start processing them.
            startService();
        }
    }

    /**
     * Starts the service after every add; while a task is already running, the service's start
     * handling returns without starting another.
     */
    @Override public void add(MyMusicOperation entry) {
        super.add(entry);
        startService();
    }

    @Subscribe public void addTaskFromEvent(MyMusicOperation task) {
        add(task);
    }

    private void startService() {
        context.startService(new Intent(context, MyMusicOperationQueueService.class));
    }
}
