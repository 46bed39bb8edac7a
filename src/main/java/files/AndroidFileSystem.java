/*
 * Implements FileSystem with java.io.File for existence, deletion, listing and output streams. It
 * uses Android StatFs for free-space checks, choosing the byte query by API level.
 */
package files;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AndroidFileSystem implements FileSystem {
  @Override
  public boolean canWriteTo(String filePath) {
    File file = get(filePath);
    // A file that does not exist yet is judged by whether its parent directory is writable.
    return file.exists() ? file.canWrite() : file.getParentFile().canWrite();
  }

  @Override
  public boolean hasSpaceFor(String filePath, long contentLength) {
    // Starts as true, so a path that StatFs rejects, or any other failure while querying, reports
    // enough space.
    boolean hasSpace = true;
    try {
      hasSpace = availableBytesFor(filePath) >= contentLength;
    } catch (IllegalArgumentException ignored) {
      // ignore any invalid path
    } catch (Throwable e) {

    }
    return hasSpace;

  }

  private long availableBytesFor(String filePath) {
    // StatFs needs a directory, so a file path is measured through its parent; for example,
    // /sdcard/a.mp3 is checked via /sdcard.
    StatFs statFs = new StatFs(!get(filePath).isDirectory() ? new File(filePath).getParent() : filePath);

    // On API 18 and later the byte count comes directly from StatFs. Earlier levels multiply the
    // block count by the block size, and both are cast to long first so the product cannot
    // overflow int.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getAvailableBytes() : (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
  }

  @Override
  public boolean has(String filePath) {
    return get(filePath).exists();
  }
  
  @Override
  public boolean delete(String filePath) {
    return get(filePath).delete();
  }

  @Override
  public File get(String filePath) {
    return new File(filePath);
  }

  @Override
  public OutputStream writeTo(String filePath) throws FileNotFoundException {
    return new FileOutputStream(filePath);
  }

  @Override
  public String[] list(String folderPath) {
    return get(folderPath).list();
  }
}
