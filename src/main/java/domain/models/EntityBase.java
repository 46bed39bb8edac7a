/*
 * Shared base for catalog models that gives them identity by id plus entity type. Both values are
 * fixed at construction, and the hash is computed once, so equality and hashing stay stable while
 * subclass fields change.
 */
package domain.models;

import com.google.common.base.Objects;

public abstract class EntityBase implements EntityObject {
	protected final int hashCode;
	protected final long id;
	protected final Entity entityType;

	protected EntityBase(long id, Entity entityType) {
		// Computed from the same two fields that equals compares, so equal objects always share a
		// hash.
		this.hashCode = Objects.hashCode(id, entityType);
		this.id = id;
		this.entityType = entityType;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public final Entity getEntityType() {
		return entityType;
	}

	/**
	 * Final, so no subclass can add fields such as a title to identity; two objects with the same
	 * id and type are equal whatever else differs.
	 */
	@Override
	public final boolean equals(Object o) {
		boolean result = this == o;
		if (!result && o != null && o instanceof EntityBase) {
			final EntityBase entityObject = (EntityBase) o;
			// The cached hashes give a cheap early reject before id and type decide; an Album and
			// a Track that both have id 7 are unequal only because their types differ.
			result = hashCode == entityObject.hashCode &&
					id == entityObject.id &&
					entityType == entityObject.entityType;
		}
		return result;
	}

	@Override
	public final int hashCode() {
		return hashCode;
	}
}
