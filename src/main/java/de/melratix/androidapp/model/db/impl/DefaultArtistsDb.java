/*
 * Looks up artists by id through ArtistDbUtil. It reports the artists found together with the
 * requested ids that are still missing.
 */
package de.melratix.androidapp.model.db.impl;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.melratix.androidapp.model.db.ArtistsDb;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.PartialResult;

import domain.models.Artist;
import domain.util.Entities;

import javax.inject.Inject;

public class DefaultArtistsDb implements ArtistsDb {

    private static final ArtistDbUtil ARTIST_DB_UTIL = new ArtistDbUtil();

    @Inject
    MelratixDbHelper dbHelper;

    @Override
    public PartialResult<Artist> getArtistsById(ImmutableList<Long> ids) throws DbException {
        String idsString = Entities.COMMA_JOINER.join(ids);
        // Artists stored with album_count 0, as ArtistDbUtil's IGNORE path can leave them, count
        // as not found here.
        String sqlAddition = String.format(
                "WHERE %s IN (%s) AND %s > 0",
                "Artists.artist_id", idsString, "Artists.album_count");
        ImmutableList<Artist> entities =
                ARTIST_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);

        ImmutableList<Long> foundIds =
                ImmutableList.copyOf(Iterables.transform(entities, Entities.ENTITY_ID_FUNCTION));
        // For example, a request for [2, 5] where only artist 5 has albums gives [5] as found and
        // [2] as missing.
        ImmutableList<Long> missingIds = ImmutableList.copyOf(
                Iterables.filter(ids, Predicates.not(Predicates.in(foundIds))));

        return new PartialResult<>(entities, missingIds);
    }

}
