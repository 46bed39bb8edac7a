/*
 * Creates a playlist in the background from a name, a tracks container, a track list and a
 * subscribe flag. It posts a created event on the bus when the music manager finishes the
 * operation, and an exception event when the task reports a failure.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.operations.CreateOperation;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.util.Injector;

import domain.models.Track;
import domain.models.TracksContainer;

import events.Bus;

import javax.inject.Inject;

public class CreatePlaylistTask extends DaggerAsyncTask<Void> {

    @Inject
    MyMusicManager myMusicManager;

    @Inject
    Bus bus;

    private final CreateOperation operation;

    public CreatePlaylistTask(Context context, String name, TracksContainer tracksContainer, ImmutableList<Track> tracks, boolean subscribe) {
        super(context);

        // The application context must implement Injector; the operation is built and injected
        // during construction, before call runs it.
        Injector app = (Injector) context.getApplicationContext();
        operation = new CreateOperation(name, tracksContainer, tracks, subscribe);
        app.inject(operation);
    }

    @Override
    public Void call() throws Exception {
        myMusicManager.executeOperation(operation);
        // Subscribers are told only after executeOperation returns normally.
        bus.post(new PlaylistCreatedEvent());
        return null;
    }

    @Override
    protected void onException(Exception e) {
        // Wraps the exception so subscribers can tell a failed creation from a successful one.
        bus.post(new PlaylistCreationExceptionEvent(e));
    }

    public static class PlaylistCreatedEvent {

    }

    public static class PlaylistCreationExceptionEvent {

        public final Exception e;

        public PlaylistCreationExceptionEvent(Exception e) {
            this.e = e;
        }
    }
}
