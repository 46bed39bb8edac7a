/*
 * Adapts the two-stage loader to immutable lists. Each stage's list, or the exception it threw, is
 * wrapped in a TwoStageListLoaderResult that is tagged with the stage that produced it.
 */
package de.melratix.androidapp.view.loading.two_stage;

import android.content.Context;

import com.google.common.collect.ImmutableList;

public abstract class TwoStageListLoader<J> extends TwoStageLoader<ImmutableList<J>, TwoStageListLoaderResult<J>> {
    public TwoStageListLoader(final Context context) {
        super(context);
    }

    @Override
    protected TwoStageListLoaderResult<J> createResult(final ImmutableList<J> data, final TwoStageLoaderResult.Stage stage) {
        return new TwoStageListLoaderResult<>(data, stage);
    }

    @Override
    protected TwoStageListLoaderResult<J> createResult(final Exception e, final TwoStageLoaderResult.Stage stage) {
        return new TwoStageListLoaderResult<>(e, stage);
    }
}
