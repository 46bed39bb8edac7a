/*
 * Holds the outcome of one loader stage: either non-null data or a non-null exception, never both,
 * tagged with its stage. Subclasses define emptiness and count, and toString reports both.
 */
package de.melratix.androidapp.view.loading.two_stage;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public abstract class TwoStageLoaderResult<E> {
    public final Stage stage;
    public final E data;
    public final Exception exception;

    public TwoStageLoaderResult(final E data, final Stage stage) {
        this.stage = stage;
        // A null payload fails here with NullPointerException, so a valid load that found nothing
        // must be an empty value rather than null.
        this.data = Preconditions.checkNotNull(data);
        exception = null;
    }

    public TwoStageLoaderResult(final Exception exception, final Stage stage) {
        this.stage = stage;
        data = null;
        // The data field stays null here, so subclass checks must handle null data.
        this.exception = Preconditions.checkNotNull(exception);
    }

    public boolean isException() {
        return exception != null;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(getClass())
                .add("exception", exception)
                .add("stage", this.stage)
                .add("isEmptyResult", isEmptyResult())
                .add("getResultCount", getResultCount())
                .add("data", data)
                .toString();
    }

    public abstract boolean isEmptyResult();

    public abstract int getResultCount();

    public enum Stage {First, Second}
}
