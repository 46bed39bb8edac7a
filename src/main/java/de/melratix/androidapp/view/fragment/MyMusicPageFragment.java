/*
 * Defines a serializable set of four filter flags and one shared all-false default. Fragments keep
 * these flags, copy them in place and put them into a Bundle when saving state.
 */
package de.melratix.androidapp.view.fragment;

import com.google.common.base.Objects;

import java.io.Serializable;

public interface MyMusicPageFragment {

   /**
    * A single instance with public mutable fields, so every reference to it sees the same object.
    */
   static final FilterState DISABLED_FILTER_STATE = new FilterState(false, false, false, false);

   /**
    * Serializable so it can be stored with Bundle.putSerializable and read back on restore.
    */
   static class FilterState implements Serializable {

      public boolean favoritesEnabled;
      public boolean downloadsEnabled;
      public boolean cachedEnabled;
      public boolean sortOrderArtist;

      public FilterState(boolean favoritesEnabled, boolean downloadsEnabled, boolean cachedEnabled,
            boolean sortOrderArtist) {
         this.favoritesEnabled = favoritesEnabled;
         this.downloadsEnabled = downloadsEnabled;
         this.cachedEnabled = cachedEnabled;
         this.sortOrderArtist = sortOrderArtist;
      }

      /**
       * A null argument throws on the first read, before any field changes, and the catch then
       * resets all four flags to false.
       */
      public void copyFrom(FilterState other) {
         try {
            this.favoritesEnabled = other.favoritesEnabled;
            this.downloadsEnabled = other.downloadsEnabled;
            this.cachedEnabled = other.cachedEnabled;
            this.sortOrderArtist = other.sortOrderArtist;
         } catch (NullPointerException e) {
            this.favoritesEnabled = false;
            this.downloadsEnabled = false;
            this.cachedEnabled = false;
            this.sortOrderArtist = false;
         }
      }

      public boolean isEmpty() {
         // sortOrderArtist is not checked: for example (false, false, false, true) still counts as
         // empty.
         return !favoritesEnabled && !downloadsEnabled && !cachedEnabled;
      }

      @Override
      public String toString() {
         return Objects.toStringHelper(this).add("favoritesEnabled", this.favoritesEnabled)
               .add("downloadsEnabled", this.downloadsEnabled).add("cachedEnabled", this.cachedEnabled)
               .add("sortOrderArtist", this.sortOrderArtist).toString();
      }
   }
}
