/*
 * Drains MyMusicOperationQueue one operation at a time while the user is logged in and the device
 * is online. executeNext peeks the head, injects it and runs it with this service as callback;
 * onSuccess or onException removes the head and calls executeNext again. The running flag stops a
 * second start from launching another task meanwhile, and an ApiException leaves the head in place
 * and stops the service.
 */
package de.melratix.androidapp.mymusicservice;

import android.content.Intent;
import android.os.IBinder;

import com.squareup.tape.FileException;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.util.MelratixService2;

import domain.exceptions.ApiException;

import events.Bus;

import java.io.InvalidClassException;

import javax.inject.Inject;

import online.Connectivity;

/**
 * A background {@link android.app.Service} designed to process {@link MyMusicOperation}s from an injected {@link de.melratix.androidapp.mymusicservice.MyMusicOperationQueue}.
 */
public class MyMusicOperationQueueService extends MelratixService2 implements MyMusicOperation.Callback {
    @Inject MyMusicOperationQueue queue;
    @Inject Bus bus;
    @Inject Connectivity connectivity;
    @Inject AuthenticationManager authenticationManager;

    private boolean running;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Any throwable, such as a FileException rethrown from executeNext, ends in
        // START_NOT_STICKY instead of escaping.
        try {
            return onStartCommandUnsafely();
        } catch (Throwable e) {
            return START_NOT_STICKY;
        }
    }

    private int onStartCommandUnsafely() {
        if(!authenticationManager.isLoggedIn()) {
            stopSelf();
        } else {
            executeNext();
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        bus.register(this);
    }

    @Override public void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    private void executeNext() {
            // Offline, the method returns without stopping the service; the queued task waits for
            // a later start.
            if (running || !connectivity.isOnline()) {
                return;
            }

            // Load a task from the queue. Because task queues read from disk these can
            // potentially fail.

            MyMusicOperation task = null;
            int tries = 5;
            while (tries-- > 0) {
                try {
                    task = queue.peek();
                    break;
                } catch (FileException e) {
                    // An entry whose stored class no longer matches cannot be read; it is dropped
                    // and the next is tried, up to five peeks in all.
                    if (e.getCause() instanceof InvalidClassException) {
                        queue.remove();
                        continue;
                    }
                    throw e;
                }
            }
            if (task != null) {
                // Set before execute so starts arriving during the task return early; the
                // injection then restores the transient fields the queue did not store.
                running = true;

                ((Injector)getApplicationContext()).inject(task);
                task.execute(this);
                return;
            }

        // We have reached the end of the queue. Stop this service until we get new items.
        stopSelf();
    }

    @Override public void onException(Exception e) {

        // The failed head stays queued and is tried again on the next start.
        if(e instanceof ApiException){
            running = false;
            stopSelf();
        }else{
            running = false;
            queue.remove();
            executeNext();
        }
    }

    @Override public void onSuccess() {
        running = false;
        queue.remove();
        executeNext();
    }
}
