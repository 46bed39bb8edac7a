/*
 * Loads the user's play history as tracks: ids come from the API's history call and are resolved
 * to Track objects, and a fixed placeholder track is appended when the list is short.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Track;

import java.util.Vector;

public class HistoryLoader extends TwoStageTrackListLoader
{
    /**
     * <p>Constructor.</p>
     *
     * @param context of this loader.
     */
    public HistoryLoader(Context context, CachedTrackData trackData)
    {
        super(context, trackData);
    }

    @Override
    protected ImmutableList<Track> doFirstTrackLoad()
    {
        ImmutableList<Track> finalObjectList = null;

        try {
            // Any exception in this block is caught below, and the method then returns null rather
            // than a partial list.
            ImmutableList<Long> ids = ImmutableList.copyOf(api.getPlayHistory());
            Vector<Track> objectList = new Vector<Track>();
            ImmutableList<Track> list;

            objectList.addAll(api.getTracksById(ids));
            // append a placeholder entry to lists shorter than 100 tracks
            if (objectList.size() < 100)
            {
                Track placeholder = new Track(999999998, "PlayHistoryPlaceholder", 1, new Artist(999999999, "", 1, "Yo"), new Album(new Artist(999999999, "", 1, "Yo"), "", 1, 1, 1, 1, 1), 1, 1, "", 1, "low" );
                objectList.add(placeholder);
            }
            list = ImmutableList.copyOf(objectList);
            finalObjectList = list;
        }
        catch (Exception exc) {

        }

        return finalObjectList;
    }

    @Override
    protected ImmutableList<Track> doSecondTrackLoad() throws Exception
    {
        // HistoryLoader does not override hasSecondStage, so this null return is what the second
        // stage yields whenever the base class runs it.
        return null;
    }
}
