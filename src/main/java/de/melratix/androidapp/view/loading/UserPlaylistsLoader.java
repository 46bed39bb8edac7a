/*
 * Loads one page of the current fan's playlists from the api in a single stage. It overrides
 * doFirstLoad directly rather than going through getEntityObjects.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.domain.Playlist;

import java.util.Vector;

public class UserPlaylistsLoader extends MyMusicLoader<Playlist> {
    private CurrentProfile currentProfile;
    /**
     * The page number is passed unchanged to getUserPlaylists, so each instance fetches only that
     * one page.
     */
    private int page;
    public UserPlaylistsLoader(Context context, CachedTrackData cachedTrackData, CurrentProfile currentProfile,  int page) {
        super(context, cachedTrackData);
        this.currentProfile = currentProfile;
        this.page=page;
    }

    @Override
    protected ImmutableList<Playlist> getEntityObjects() {
        return null;
    }

    @Override
    protected boolean hasSecondStage()
    {
        return false;
    }

    @Override
    protected ImmutableList<Playlist> doFirstLoad() throws Exception {
        ImmutableList<Playlist> playlistssorted=null;
        try
        {
            // Any failure, including a null list from the api, makes this method throw.
            ImmutableList<Playlist> playlists=api.getUserPlaylists(currentProfile.profileOfFan.getFanUsername(),page);
            // Copying through the Vector keeps the api's order. A null list makes addAll throw, a
            // null element makes ImmutableList.copyOf throw, and either exception is rethrown.
            Vector<Playlist> vecsortedPlaylist=new Vector<Playlist>();
            vecsortedPlaylist.addAll(playlists);
            playlistssorted=ImmutableList.copyOf(vecsortedPlaylist);
        }
        catch(Exception e)
        {
            throw e;
        }
        return  playlistssorted;

    }

}
