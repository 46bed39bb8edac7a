/*
 * Contract for favorite flags: single and batch lookups, the time of the last change, and an
 * asynchronous status notification returned as a Future.
 */
package de.melratix.androidapp.model;

import com.google.common.collect.ImmutableList;

import domain.models.EntityObject;

import java.util.Map;
import java.util.concurrent.Future;

import org.joda.time.DateTime;

public interface FavoritesManager {

	public boolean isFavorited(EntityObject entity);
	public <K extends EntityObject> Map<K, Boolean> getFavoriteStatuses(ImmutableList<K> entity);
	public DateTime lastChange();
	public Future<?> notifyStatusAsync(EntityObject entity);

}
