/*
 * Declares storage of track plays: savePlay records one and returns a TrackPlaying, getAllPlays
 * reads them back, and removePlays deletes a given list.
 */
package de.melratix.androidapp.model.db;

import de.melratix.androidapp.model.domain.TrackPlaying;

import domain.models.Track;

import java.util.List;

public interface TrackingDb {

    public TrackPlaying savePlay(Track track, int timePlayed, boolean shouldChart, int type, int quality, int state) throws DbException;

    public List<TrackPlaying> getAllPlays() throws DbException;

    public void removePlays(List<TrackPlaying> plays) throws DbException;

}
