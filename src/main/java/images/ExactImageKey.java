/*
 * An immutable key for one exact image rendition, made from photo type, id, aspect and pixel size.
 * The hash is computed once, the ordering is total across those four fields, and a lowercase cache
 * file name is derived from them.
 */
package images;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

public final class ExactImageKey implements Comparable<ExactImageKey> {
  public final PhotoType type;
  public final long id;
  public final Aspect aspect;
  public final int size;
  private final int hashCode;

  private final String cacheFilename;

  public ExactImageKey(PhotoObject obj, Aspect aspect, int size) {
    this.type = obj.getPhotoType();
    this.id = obj.getId();
    this.aspect = aspect;
    this.size = size;

    // Precomputed because every field is final, so hashCode never changes after construction.
    hashCode = Objects.hashCode(type, id, aspect, size);
    // For example, type Album, id 42, aspect Square and size 300 give album_42_square_300, since
    // enums format by name.
    cacheFilename = String.format("%s_%d_%s_%d", type, id, aspect, size).toLowerCase();

  }

  @Override
  public int compareTo(ExactImageKey imageKey) {
    // Orders by type in enum declaration order, then id, aspect and size; a tie on all four means
    // equal, which matches equals.
    return ComparisonChain.start()
      .compare(type, imageKey.type)
      .compare(id, imageKey.id)
      .compare(aspect, imageKey.aspect)
      .compare(size, imageKey.size)
      .result();
  }

  @Override
  public boolean equals(Object o) {
    boolean same = true;
    if (this != o) {
      if (o == null || getClass() != o.getClass()) {
        same = false;
      } else {
        ExactImageKey imageKey = (ExactImageKey) o;
        // Compares the cached hashes first as a cheap mismatch check, then each field.
        if (!Objects.equal(hashCode, imageKey.hashCode) || !Objects.equal(id, imageKey.id) || !Objects.equal(aspect, imageKey.aspect) || !Objects.equal(type, imageKey.type) || !Objects.equal(size, imageKey.size)) {
          same = false;
        }
      }
    }
    return same;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(getClass())
      .add("type", type)
      .add("id", id)
      .add("aspect", aspect)
      .add("size", size)
      .toString();
  }


}
