/*
 * Enumerates the kinds of catalog entity, each with a numeric value for storage, a lowercase
 * plural API value, the API object type name and a flag for whether search covers it.
 */
package domain.models;

import java.util.HashMap;
import java.util.Map;

public enum Entity {
	Album( 0, "albums",    "Product", true ),
	Artist( 1, "artists",   "Person", true ),
	Playlist( 2, "playlists", "Playlist", false ),
	Track( 3, "tracks",    "Track", true ),
    Unknown(-1, "unknown", "Unknown", false),
    Fan(4, "fans", "Fan", false);

	/**
	 * Indexes the constants by apiObjectType; the static block runs after every constant is
	 * created, so each of the six names maps to its own constant.
	 */
	private static final Map<String, Entity> API_OBJECT_TYPE_TO_TYPE_MAP = new HashMap<String, Entity>(values().length);
	static {
		for (Entity entity : Entity.values()) {
			API_OBJECT_TYPE_TO_TYPE_MAP.put(entity.apiObjectType, entity);
		}
	}

	public final int dbValue;
	public final String apiValue;
	public final String apiObjectType;
	public final boolean supportsSearch;

	private Entity(int dbValue, String apiValue, String apiObjectType, boolean supportsSearch) {
		this.dbValue = dbValue;
		this.apiValue = apiValue;
		this.apiObjectType = apiObjectType;
		this.supportsSearch = supportsSearch;
	}

	/**
	 * Inverse of dbValue: 4 gives Fan, while -1 or any unlisted number such as 7 gives Unknown, so
	 * a new constant also needs its own case here.
	 */
	public static Entity fromDbValue(int value) {
		switch (value) {
			case 0:  return Album;
			case 1:  return Artist;
			case 2:  return Playlist;
			case 3:  return Track;
            case 4:  return Fan;
			default: return Entity.Unknown;
		}
	}
}
