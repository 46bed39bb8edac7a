package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;

import domain.models.Track;
import domain.models.TrackUsage;

/**
 * Unlike the other stores, these methods declare no DbException. getTrackUsages leaves out IDs
 * that have no known data.
 */
public interface TrackUsageDb {

    /**
     * Returns all the track usages for which usage data is known.
     */
    public ImmutableList<TrackUsage> getTrackUsages(ImmutableList<Long> ids);

    /**
     * Returns the track usage for a single track, or null if no data is known.
     */
    public TrackUsage getTrackUsage(Track track);

    /**
     * Stores the given track usage in the database
     */
    public void storeTrackUsage(TrackUsage usage);

}
