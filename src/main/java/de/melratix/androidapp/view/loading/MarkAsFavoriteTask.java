package de.melratix.androidapp.view.loading;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import android.content.Context;
import android.os.Looper;

import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.impl.SetFavoriteOperation;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.util.Injector;

import domain.exceptions.ApiException;
import domain.models.Favoriteable;

import events.Bus;

import javax.inject.Inject;

/**
 * Sets or clears a favourite both on the server and in the local MyMusicManager data.
 */
public class MarkAsFavoriteTask extends DaggerAsyncTask<Void> {

    private final TwoStageOperation operation;

    @Inject
    MelratixApi api;
    @Inject
    MyMusicManager myMusicManager;
    @Inject
    FavoritesManager favoritesManager;
    @Inject
    Bus bus;
    @Inject
    PermissionPolicy permissions;

    /**
     * <p>Constructor.</p>
     *
     * @param context       of this task.
     * @param favoriteable  to mark.
     * @param isFavorite    flag.
     */
    public MarkAsFavoriteTask(Context context, final Favoriteable favoriteable, final boolean isFavorite) {
        super(context);
        operation = new SetFavoriteOperation(favoriteable, isFavorite);

        // The server call runs on its own thread, started from the constructor. It checks
        // CanEditFavorites itself, as call() does for the local update.
        Thread thread = new Thread()
        {
            public void run(){
                // Gives this thread a message queue. Looper.prepare may run only once per thread,
                // which holds because each task creates a new thread.
                Looper.prepare(); // For Preparing Message Pool And Message Loop (Activities do this for you).

                if (!permissions.isAllowed(UserPermissions.CanEditFavorites)) {
                    return;
                }
                try {
                    api.setFavorited(favoriteable, isFavorite);
                } catch (ApiException e) {
                }
            }
        };

        // The operation is injected after the thread starts, so the server call does not wait for
        // it.
        thread.start();
        ((Injector) context.getApplicationContext()).inject(operation);
    }

    @Override
    public Void call() throws Exception {
        // Sanity check.
        if (permissions.isAllowed(UserPermissions.CanEditFavorites) == false) {
            // Without CanEditFavorites only the event is posted, and the local operation is
            // skipped.
            bus.post(new AccessDeniedEvent(UserPermissions.CanEditFavorites));
        } else {
            try {
                myMusicManager.executeOperation(operation);
            } catch (MyMusicException e) {
            }
        }

        return null;
    }


}
