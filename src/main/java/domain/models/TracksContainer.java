package domain.models;

import android.util.SparseArray;

import java.io.Serializable;

public interface TracksContainer extends EntityObject, Serializable {

	/**
	 * typeId numbering differs from Entity.dbValue: Album is 1 here but 0 there.
	 */
	public static enum ContainerType {
		Album(1, "albums", Entity.Album),
		Playlist(2, "playlists", Entity.Playlist);

		/**
		 * typeId values must be unique; a duplicate would replace an earlier entry.
		 */
		private static final SparseArray<ContainerType> NUMBER_TO_TYPE_MAP = new SparseArray<ContainerType>();
		static {
			for (ContainerType type : values()) {
				NUMBER_TO_TYPE_MAP.put(type.typeId, type);
			}
		}

		public final int typeId;
		public final String urlComponent;
		public final Entity entityType;

		private ContainerType(int _typeId, String _urlComponent, Entity entityType) {
			typeId = _typeId;
			urlComponent = _urlComponent;
			this.entityType = entityType;
		}

		/**
		 * Unlike Entity.fromDbValue, an unknown id such as 0 throws IllegalArgumentException
		 * instead of falling back.
		 */
		public static ContainerType fromTypeId(int typeId) {
			ContainerType ret = NUMBER_TO_TYPE_MAP.get(typeId);
			if (ret == null) {
				throw new IllegalArgumentException();
			}
			return ret;
		}
	}

	/**
	 * Retrieves the id of this container.
	 */
	public long getId();

	/**
	 * Retrieves the number of tracks within a container.
	 */
	public int getTrackCount();


	/**
	 * Retrieves the type of container represented by this object.
	 */
	public ContainerType getContainerType();
}
