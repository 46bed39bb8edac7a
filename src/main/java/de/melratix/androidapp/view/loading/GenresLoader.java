/*
 * Loads the genre list for the device's default locale. The first stage reads genres cached in
 * TaggedEntitiesDb; the second fetches them from MelratixApi and writes them back to that cache.
 * Both stages drop any genre whose tag equals "charts_tips", ignoring case, so callers get the
 * same filtered set from either source.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TaggedEntitiesDb;
import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoader;

import domain.exceptions.ApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class GenresLoader extends TwoStageListLoader<Genre>
{
    @Inject
    MelratixApi melratixApi;
    @Inject
    TaggedEntitiesDb taggedEntitiesDb;

    public GenresLoader(Context context)
    {
        super(context);
    }

    @Override
    public ImmutableList<Genre> doSecondLoad() throws ApiException, DbException {
        // Each stage reads the default locale on its own, so the cache read and write use whatever
        // locale is current at that moment.
        Locale locale = Locale.getDefault();
        ImmutableList<Genre> apiData = melratixApi.getGenres(locale);
        ImmutableList<Genre> newApiData;
        List<Genre> newData;

        newData = new ArrayList<Genre>();

        for (int i = 0; i < apiData.size(); i++) {
            Genre genre = apiData.get(i);

            if (genre.getTag().equalsIgnoreCase("charts_tips") == false)
                newData.add(genre);
        }

        newApiData = ImmutableList.copyOf(newData);

        // The unfiltered API list is what gets cached, so the excluded genre stays in the database
        // and doFirstLoad must filter it again on every read.
        taggedEntitiesDb.setGenreTags(locale, apiData);

        return newApiData;
    }

    @Override
    public ImmutableList<Genre> doFirstLoad() throws DbException
    {
        Locale locale = Locale.getDefault();
        ImmutableList<Genre> data = taggedEntitiesDb.getGenreTags(locale);
        List<Genre> newData;

        newData = new ArrayList<Genre>();

        for (int i = 0; i < data.size(); i++) {
            Genre genre = data.get(i);

            if (genre.getTag().equalsIgnoreCase("charts_tips") == false)
                newData.add(genre);
        }

        return ImmutableList.copyOf(newData);
    }
}
