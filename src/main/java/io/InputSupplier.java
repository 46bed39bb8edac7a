package io;

import java.io.InputStream;

/**
 * Gives access to a stream of content together with its declared length.
 */
public interface InputSupplier {
	public long getContentLength();

	public InputStream getInputStream();
}
