/*
 * Adapts one already open stream to Guava's InputSupplier. Every getInput call returns that same
 * instance, so its bytes can be consumed only once across all callers.
 */
package de.melratix.androidapp.util;

import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;

public class SingleInputStreamSupplier implements InputSupplier<InputStream> {

    private final InputStream inputStream;

    public SingleInputStreamSupplier(final InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public InputStream getInput() throws IOException {
        return this.inputStream;
    }
}
