/*
 * Runs a playlist append in the background and reports the outcome on the event bus. The two
 * public constructors choose the operation, appending either a list of tracks or another track
 * container, and the private constructor injects that operation through the application context.
 * call then hands the operation to the music manager and announces the update.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.operations.AppendTracksContainerOperation;
import de.melratix.androidapp.model.operations.AppendTracksOperation;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.util.Injector;

import domain.models.Track;
import domain.models.TracksContainer;

import events.Bus;

import javax.inject.Inject;

public class AppendToPlaylistTask extends DaggerAsyncTask<Void> {

    @Inject
    MyMusicManager myMusicManager;

    @Inject
    Bus bus;

    final TwoStageOperation operation;

    public AppendToPlaylistTask(Context context, Playlist playlist, ImmutableList<Track> tracks) {
        this(context, new AppendTracksOperation(tracks, playlist));
    }

    public AppendToPlaylistTask(Context context, Playlist playlist, TracksContainer other, boolean subscribe) {
        this(context, new AppendTracksContainerOperation(other, playlist, subscribe));
    }

    private AppendToPlaylistTask(Context context, TwoStageOperation operation) {
        super(context);
        // The application context must implement Injector, or the cast throws ClassCastException
        // during construction.
        this.operation = operation;
        ((Injector)
                context.getApplicationContext()).inject(operation);
    }

    @Override
    public Void call() throws Exception {
        myMusicManager.executeOperation(operation);
        // Posted only after executeOperation returns normally.
        bus.post(new PlaylistUpdatedEvent());
        return null;
    }

    @Override
    protected void onException(Exception exception) {
        // Wraps the exception so subscribers can tell a failed update from a successful one.
        bus.post(new PlaylistUpdateExceptionEvent(exception));
    }

    public static class PlaylistUpdatedEvent {

    }

    public static class PlaylistUpdateExceptionEvent {

        public final Exception e;

        public PlaylistUpdateExceptionEvent(Exception e) {
            this.e = e;
        }

    }

}
