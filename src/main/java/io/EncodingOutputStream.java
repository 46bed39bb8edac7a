package io;

import de.melratix.androidapp.util.codec.Codec;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Buffers output like BufferedOutputStream but runs every written chunk through the codec first,
 * so bytes reach the buffer already encoded.
 */
public class EncodingOutputStream extends BufferedOutputStream {

	private Codec	codec;

	public EncodingOutputStream(final OutputStream out, final Codec codec) {
		super(out);
		this.codec = codec;
	}

	@Override
	public void write(final byte[] buffer) throws IOException {
		// The codec works on a copy, which leaves the caller's array unmodified. Each write
		// overload encodes only the bytes it receives, in the order they are written.
		final byte[] b = Arrays.copyOf(buffer, buffer.length);
		codec.encode(b, 0, b.length);
		super.write(b, 0, b.length);
	}

	@Override
	public void write(final byte[] buffer, final int offset, final int length) throws IOException {
		final byte[] b = Arrays.copyOfRange(buffer, offset, offset + length);
		codec.encode(b, 0, b.length);
		super.write(b, 0, b.length);
	}

	@Override
	public void write(final int oneByte) throws IOException {
		final byte[] b = new byte[1];
		// Only the low eight bits of the int are kept, as OutputStream.write(int) defines.
		b[0] = (byte) oneByte;
		codec.encode(b, 0, b.length);
		super.write(b, 0, b.length);
	}

	@Override
	public void flush() throws IOException {
		super.flush();
	}
}
