package de.melratix.androidapp.model.impl;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.FavoritesDb;
import de.melratix.androidapp.model.domain.User;

import domain.models.Favoriteable;

import javax.inject.Inject;

/**
 * Favoriting or unfavoriting happens in two steps: doPrepare records the new state in the local
 * FavoritesDb and posts a FavoritedStatusChangedEvent on the inherited bus. doExecute then sends
 * the change to the API and marks the local record clean for the current user.
 */
public class SetFavoriteOperation extends TwoStageOperation {

    /**
     * transient keeps the injected services out of any Java serialization of the operation; only
     * the item and the flag persist.
     */
    @Inject
    transient FavoritesDb favoritesDb;
    @Inject
    transient MelratixApi api;
    @Inject
    transient AuthenticationManager authenticationManager;
    private final Favoriteable favoriteable;
    private final boolean favorited;

    public SetFavoriteOperation(Favoriteable favoriteable, boolean favorited) {
        this.favoriteable = favoriteable;
        this.favorited = favorited;
    }

    @Override
    protected void doPrepare() throws Exception {
        final User user = authenticationManager.getUser();
        favoritesDb.setFavorited(user, favoriteable, favorited);
        bus.post(new FavoritedStatusChangedEvent(favoriteable, favorited));
    }

    @Override
    protected void doExecute() throws Exception {
        final User user = authenticationManager.getUser();
        // The API call comes first, so if it throws, markClean is skipped and the local record
        // stays unsynced.
        api.setFavorited(favoriteable, favorited);
        favoritesDb.markClean(user, favoriteable);
    }

}
