/*
 * Contract for in-place byte transforms over array slices, with stream position reset and
 * skipping.
 */
package de.melratix.androidapp.util.codec;

public interface Codec {
    public abstract void encode(byte[] data, int offset, int length);

    public abstract void decode(byte[] data, int offset, int length);

    public abstract void reset();

    public abstract void skip(long offset);
}
