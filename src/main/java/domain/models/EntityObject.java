/*
 * Contract shared by all catalog models: a serializable object with an id, an entity type, a sort
 * string and a filter string.
 */
package domain.models;

import java.io.Serializable;

public interface EntityObject extends Serializable {
	public long getId();
	public Entity getEntityType();
	public String getSortString();
	public String getFilterableString();
}
