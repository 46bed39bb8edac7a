/*
 * Reader and stream helpers: quiet closing, reading a whole Reader into a char array or String,
 * and copying through an 8192-element buffer.
 */
package util;

import java.io.CharArrayWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public final class IO {

    private IO() {
    }

    /**
     * Ignores null and swallows every Throwable from close, so it can sit in a finally block
     * without replacing an earlier exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // expected
            } catch (Throwable e) {
            }
        }
    }

    public static String loadIntoString(Reader reader) throws IOException {
        return new String(loadFully(reader));
    }

    /**
     * copy closes the reader, so it cannot be read again afterwards.
     */
    public static char[] loadFully(Reader reader) throws IOException {
        CharArrayWriter writer = new CharArrayWriter();
        copy(reader, writer);
        return writer.toCharArray();
    }

    public static void copy(Reader from, Writer to) throws IOException {
        char[] buffer = new char[8192];
        for (; ; ) {
            int count = from.read(buffer);
            if (-1 == count) {
                break;
            }
            to.write(buffer, 0, count);
        }
        // Both ends are closed once copying ends, so the caller gives up both; if read or write
        // throws first, neither is closed here.
        to.flush();
        to.close();
        from.close();
    }

    public static void copy(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        for (; ; ) {
            int count = from.read(buffer);
            if (-1 == count) {
                break;
            }
            to.write(buffer, 0, count);
        }
        to.flush();
        to.close();
        from.close();
    }
}
