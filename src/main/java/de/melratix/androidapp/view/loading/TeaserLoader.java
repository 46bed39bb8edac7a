/*
 * Loads the active teaser set from TeaserDb, or from the api, which also replaces the stored set.
 * On both paths each teaser's small and big urls are registered with TeaserUrlHack under its id
 * before the list is returned.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.TeaserDb;
import de.melratix.androidapp.model.domain.CompleteTeaser;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoader;

import images.TeaserUrlHack;

import javax.inject.Inject;

public class TeaserLoader extends TwoStageListLoader<CompleteTeaser>
{
    @Inject
    TeaserDb teaserDb;

    public TeaserLoader(Context context)
    {
        super(context);
    }

    @Override
    protected ImmutableList<CompleteTeaser> doFirstLoad() throws Exception
    {
        ImmutableList<CompleteTeaser> teasers = teaserDb.getActiveTeaserSet();
        for(CompleteTeaser teaser : teasers)
        {
            TeaserUrlHack.storeUrls(teaser.teaserId, teaser.smallUrl, teaser.bigUrl);
        }
        return teasers;
    }

    @Override
    protected ImmutableList<CompleteTeaser> doSecondLoad() throws Exception
    {
        // Any failure in fetching, registering or storing returns null instead of an exception. If
        // setActiveTeaserSet fails, the urls of the fetched teasers stay registered.
        ImmutableList<CompleteTeaser> teasers = null;
        try
        {
           teasers  = api.getActiveTeaserSet();
            for(CompleteTeaser teaser : teasers)
            {
                TeaserUrlHack.storeUrls(teaser.teaserId, teaser.smallUrl, teaser.bigUrl);
            }
            teaserDb.setActiveTeaserSet(teasers);
        }
        catch(Exception e)
        {
            teasers = null;
        }
        return teasers;
    }
}
