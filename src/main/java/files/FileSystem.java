/*
 * Abstracts file checks and I/O by path string: writability, free space, existence, deletion,
 * listing and opening an output stream.
 */
package files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

public interface FileSystem {
  boolean canWriteTo(String filePath);

  boolean hasSpaceFor(String filePath, long contentLength);

  boolean has(String filePath);

  File get(String filePath);

  OutputStream writeTo(String filePath) throws FileNotFoundException;

  String[] list(String downloadFolderPath);
  
  boolean delete(String filePath);
}
