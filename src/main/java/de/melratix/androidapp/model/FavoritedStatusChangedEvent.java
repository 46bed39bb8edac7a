/*
 * Immutable event saying whether a favoriteable entity was favorited or unfavorited. toString logs
 * the entity's type and id instead of the whole object.
 */
package de.melratix.androidapp.model;

import com.google.common.base.Objects;

import domain.models.Favoriteable;

public class FavoritedStatusChangedEvent {

	public final Favoriteable favoriteable;
	public final boolean favorited;

	public FavoritedStatusChangedEvent(Favoriteable favoriteable, boolean favorited) {
		this.favoriteable = favoriteable;
		this.favorited = favorited;
	}

	@Override
	public String toString() {
		// Calls methods on favoriteable, so a null favoriteable makes toString throw a
		// NullPointerException.
		return Objects.toStringHelper(this).add("entityType", favoriteable.getEntityType()).add("entityId", favoriteable.getId()).add("favorited", favorited).toString();
	}

}
