/*
 * Integer codes for the storage medium choice as kept in shared preferences; changing a code
 * changes how saved choices are read.
 */
package de.melratix.androidapp.util;

@Deprecated
public final class Preferences {

	private Preferences() {
	}

	public enum StorageMedium {
		None(0),
		Internal(1),
		External(2);

		private final int value;

		private StorageMedium(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}
}
