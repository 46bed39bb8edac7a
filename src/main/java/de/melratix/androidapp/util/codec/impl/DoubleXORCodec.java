/*
 * XORs each byte with two repeating keys, keeping a separate position in each key across calls so
 * that consecutive slices continue where the last one ended. Because applying the same XOR twice
 * restores the input, decoding simply reuses encoding, and reset and skip move both positions to
 * match a stream offset.
 */
package de.melratix.androidapp.util.codec.impl;

import de.melratix.androidapp.util.codec.Codec;

import java.io.UnsupportedEncodingException;

public class DoubleXORCodec implements Codec {

    private final byte[] key1;
    private final byte[] key2;
    private int keyIndex1;
    private int keyIndex2;

    public DoubleXORCodec(String key1, String key2) {
        byte[] key1bytes;
        byte[] key2bytes;
        try {
            // ISO-8859-1 maps each char to one byte; the platform default charset is only the
            // fallback.
            key1bytes = key1.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            key1bytes = key1.getBytes();
        }
        try {
            key2bytes = key2.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            key2bytes = key2.getBytes();
        }
        this.key1 = key1bytes;
        this.key2 = key2bytes;
        keyIndex1 = 0;
        keyIndex2 = 0;
    }

    @Override
    public void encode(byte[] data, int offset, int length) {
        for (int i = offset; i < (offset + length); i++) {
            data[i] = (byte) (data[i] ^ key1[keyIndex1]);
            data[i] = (byte) (data[i] ^ key2[keyIndex2]);
            // Both indexes wrap independently, so with key lengths 3 and 5 the combined pattern
            // repeats every 15 bytes.
            keyIndex1 = (keyIndex1 + 1) % key1.length;
            keyIndex2 = (keyIndex2 + 1) % key2.length;
        }
    }

    @Override
    public void decode(byte[] data, int offset, int length) {
        encode(data, offset, length);
    }

    @Override
    public void reset() {
        keyIndex1 = 0;
        keyIndex2 = 0;
    }

    @Override
    public void skip(long offset) {
        // Skipping 7 bytes from index 0 with a 3-byte key lands on index 1, as if 7 bytes had been
        // encoded.
        keyIndex1 =(int) ((keyIndex1 + offset) % key1.length);
        keyIndex2 =(int) ((keyIndex2 + offset) % key2.length);
    }
}
