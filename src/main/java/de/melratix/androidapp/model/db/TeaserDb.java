package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.CompleteTeaser;

public interface TeaserDb {

    /**
     * Returns the teaser set most recently stored through setActiveTeaserSet, taken as a whole.
     */
    public ImmutableList<CompleteTeaser> getActiveTeaserSet() throws DbException;

    /**
     * Replaces the currently stored teaser set with the given one.
     */
    public void setActiveTeaserSet(ImmutableList<CompleteTeaser> set) throws DbException;

}
