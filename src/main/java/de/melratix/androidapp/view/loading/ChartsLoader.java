/*
 * Loads the chart tracks in two stages, first from the tracks stored under the charts playlist,
 * then from the API. The second stage fetches the list of chart names, loads only the first chart
 * and saves it under the same playlist, which later first-stage loads read.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;

import domain.models.Track;

public class ChartsLoader extends TwoStageTrackListLoader {


    public ChartsLoader(Context context, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
    }

    @Override
    protected ImmutableList<Track> doFirstTrackLoad() throws DbException {
        return tracksDb.getContainerTracks(Playlist.CHARTS_PLAYLIST);
    }

    @Override
    protected ImmutableList<Track> doSecondTrackLoad() throws Exception {
        ImmutableList<String> charts = api.getChartNames();
        ImmutableList<Track> tracks;
        if (charts.isEmpty()) {
            // With no charts the result is empty and nothing is written, so the stored charts stay
            // as they were.
            tracks = ImmutableList.<Track>of();
        } else {
            // only the first chart is loaded and stored
            String chartName = charts.get(0);
            tracks = api.getChartTracks(chartName);
            tracksDb.storeContainerTracks(Playlist.CHARTS_PLAYLIST, tracks);
        }
        return tracks;
    }

}
