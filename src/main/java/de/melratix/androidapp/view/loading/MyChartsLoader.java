/*
 * Loads the user's chart tracks from the API in a single stage, appending a placeholder track when
 * fewer than 25 come back; hasSecondStage is false and the second load returns null.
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

public class MyChartsLoader extends TwoStageTrackListLoader
{
    /**
     * <p>Constructor.</p>
     *
     * @param context        of this loader.
     * @param trackData      track data.
     */
    public MyChartsLoader(Context context, CachedTrackData trackData)
    {
        super(context, trackData);
    }

    @Override
    protected ImmutableList<Track> doFirstTrackLoad()
    {
        ImmutableList<Track> finalObjectList = null;

        try {
            Vector<Track> objectList = new Vector<Track>();
            ImmutableList<Track> list;

            // Any exception here, checked or not, is rethrown wrapped in a RuntimeException,
            // because doFirstTrackLoad declares no checked exceptions; so the stage fails instead
            // of returning null.
            objectList.addAll(api.getMyCharts());
            // append a placeholder entry to lists shorter than 25 tracks
            if (objectList.size() < 25)
            {
                Track placeholder = new Track(999999997, "ChartsPlaceholder", 1, new Artist(999999999, "", 1, "Yo"), new Album(new Artist(999999999, "", 1, "Yo"), "", 1, 1, 1, 1, 1), 1, 1, "", 1, "low" );
                objectList.add(placeholder);
            }
            list = ImmutableList.copyOf(objectList);
            finalObjectList = list;
        }
        catch (Exception exc) {
            throw new RuntimeException(exc);
        }

        return finalObjectList;
    }

    @Override
    protected ImmutableList<Track> doSecondTrackLoad() throws Exception
    {
        return null;
    }

    @Override
    protected boolean hasSecondStage()
    {
        return false;
    }
}
