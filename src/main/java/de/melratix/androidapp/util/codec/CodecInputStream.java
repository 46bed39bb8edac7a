package de.melratix.androidapp.util.codec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The reading counterpart of io.EncodingOutputStream: decodes every byte read through
 * read(byte[], int, int), which read(byte[]) also uses, and moves the codec on by the bytes
 * skipped, so its key position stays in step with the stream. A null codec passes the bytes on
 * unchanged.
 */
public class CodecInputStream extends BufferedInputStream {

	private final Codec codec;

	public CodecInputStream(final InputStream in, final Codec codec) {
		super(in);
		this.codec = codec;
	}

	@Override
	public synchronized int read(final byte[] buffer, final int offset, final int length) throws IOException {
		final int count = super.read(buffer, offset, length);
		if (count > 0 && codec != null) {
			codec.decode(buffer, offset, count);
		}
		return count;
	}

	@Override
	public synchronized long skip(final long count) throws IOException {
		final long skipped = super.skip(count);
		if (skipped > 0 && codec != null) {
			codec.skip(skipped);
		}
		return skipped;
	}
}
