/*
 * Describes a photo by description, numeric id and photo type. It is Serializable, and two static
 * helpers compare photos by identity and format them for display.
 */
package images;

import java.io.Serializable;

public interface PhotoObject extends Serializable {
  String getDescription();

  long getId();

  PhotoType getPhotoType();
  
  static class Equals {
    private static final String TAG = PhotoObject.class.getSimpleName();

    /**
     * Two nulls count as the same and one null does not; otherwise only photo type and id decide,
     * so descriptions never affect the result.
     */
    public static boolean sameAs(PhotoObject left, PhotoObject right) {
      boolean same = true;
      if (left != null || right != null) {
        if (left == null || right == null) {
          same = false;
        } else {
          if (!(left.getPhotoType().equals(right.getPhotoType()) && left.getId() == right.getId())) {
            same = false;
          }
          String.valueOf(left.getDescription()).equals(right.getDescription());
        }
      }
      return same;
    }
  }
  static class ToString {
    public static String toDisplayString(PhotoObject photoObject) {
      // Formats as URL component and id, for example albums:42 for album 42.
      return photoObject == null ? "null" : String.format("%s:%d", photoObject.getPhotoType().urlComponent, photoObject.getId());
    }
  }
}
