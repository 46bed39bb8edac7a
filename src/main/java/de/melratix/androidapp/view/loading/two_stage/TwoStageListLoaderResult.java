/*
 * Defines emptiness and count for list results from the list's size. The loader checks
 * isEmptyResult before delivering a first-stage result.
 */
package de.melratix.androidapp.view.loading.two_stage;

import com.google.common.collect.ImmutableList;

public final class TwoStageListLoaderResult<J> extends TwoStageLoaderResult<ImmutableList<J>> {
    public TwoStageListLoaderResult(final ImmutableList<J> data, final Stage stage) {
        super(data, stage);
    }

    public TwoStageListLoaderResult(final Exception exception, final Stage stage) {
        super(exception, stage);
    }

    @Override
    public boolean isEmptyResult() {
        // An exception result has null data, so it counts as empty.
        return data == null || data.isEmpty();
    }

    @Override
    public int getResultCount() {
        return data != null ? data.size() : 0;
    }
}
