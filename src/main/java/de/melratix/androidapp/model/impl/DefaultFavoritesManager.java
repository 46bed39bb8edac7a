/*
 * Reports whether entities are favorites of the current user by querying FavoritesDb, backed by a
 * small in-memory cache per entity type. notifyStatusAsync answers from the cache on the caller's
 * thread or runs the database lookup on executorService. In both cases it posts a
 * FavoritedStatusChangedEvent, and favoriteStatusChanged, once registered on the bus, stores that
 * status in the cache and stamps lastChange. The constructor only builds the caches, and the other
 * collaborators arrive through field injection, so initialize must run before events are handled.
 */
package de.melratix.androidapp.model.impl;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.FavoriteEntry;
import de.melratix.androidapp.model.db.FavoritesDb;
import de.melratix.androidapp.model.domain.User;

import dependencies.Dependencies;

import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Favoriteable;
import domain.util.TimeProvider;

import events.Bus;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class DefaultFavoritesManager implements FavoritesManager, Dependencies.Component
{
	@Inject
	AuthenticationManager authenticationManager;

	@Inject
	ExecutorService executorService;

	@Inject
	FavoritesDb favoritesDb;

	@Inject
	Bus bus;

	@Inject
	MyMusicManager myMusicManager;

	@Inject
	TimeProvider timeProvider;

	/**
	 * Keyed by entity type, then by entity id; the map is fixed after construction, while each
	 * cache inside it is mutable.
	 */
	private final ImmutableMap<Entity, Cache<Long, Boolean>> favoriteStatusCache;

	private DateTime lastChange;

	@Inject
	public DefaultFavoritesManager(Bus bus, TimeProvider timeProvider)
	{
		Map<Entity, Cache<Long, Boolean>> theCache = Maps.newHashMapWithExpectedSize(3);
		for (Entity entity : ImmutableList.of(Entity.Album, Entity.Artist, Entity.Track))
		{
			// Each type keeps at most 20 ids, and Guava evicts older entries once the limit is
			// reached.
			Cache<Long, Boolean> cache = CacheBuilder.newBuilder().
					maximumSize(20).
					build();
			theCache.put(entity, cache);
		}

		favoriteStatusCache = ImmutableMap.copyOf(theCache);
	}

	@Override
	public void initialize(Dependencies dependencies)
	{
		bus.register(this);
	}

	@Override
	public void shutdown(Dependencies dependencies)
	{
		bus.unregister(this);
	}

	@Override
	public Future<?> notifyStatusAsync(final EntityObject favoriteable)
	{
		Future<?> result;
		// Objects that are not Favoriteable get an already completed future, and no event is
		// posted.
		if (!(favoriteable instanceof Favoriteable))
		{
			result = Futures.immediateFuture(null);
		}
		else
		{

			//check if local memory cache contains a current status
			Cache<Long, Boolean> entityCache = favoriteStatusCache.get(favoriteable.getEntityType());
			Boolean favorited;
			if (entityCache != null)
			{
				favorited = entityCache.getIfPresent(favoriteable.getId());
				// On a cache hit, for example track 7 cached as true, an event carrying true is
				// posted at once and no database query runs.
				if (favorited != null)
				{
					bus.post(new FavoritedStatusChangedEvent((Favoriteable) favoriteable, favorited));
					return Futures.immediateFuture(null);
				}
			}

			Runnable runnable = new Runnable()
			{
				public void run()
				{
					try
					{
						// The user is read when the task runs, not when it is submitted.
						User user = authenticationManager.getUser();
						boolean favorited = favoritesDb.isFavorited(user, (Favoriteable) favoriteable);
						bus.post(new FavoritedStatusChangedEvent((Favoriteable) favoriteable, favorited));
					}
					catch (DbException e)
					{
					}
				}
			};
			result = executorService.submit(runnable);
		}
		return result;
	}

	@Override
	public boolean isFavorited(EntityObject favoriteable)
	{
		boolean result = false;
		if (favoriteable instanceof Favoriteable)
		{
			User user = authenticationManager.getUser();
			try
			{
				// Synchronous and bypasses the cache; a database error yields false.
				result = favoritesDb.isFavorited(user, (Favoriteable) favoriteable);
			}
			catch (DbException e)
			{
			}
		}
		return result;
	}

	@Override
	public <K extends EntityObject> Map<K, Boolean> getFavoriteStatuses(ImmutableList<K> favoriteables)
	{
		ImmutableMap<K, Boolean> map;
		if (favoriteables.isEmpty())
		{
			map = ImmutableMap.of();
		}
		else
		{
			try
			{
				User user = authenticationManager.getUser();
				// One query covers the whole list, and each element is then looked up by its id
				// and entity type. For example, album 1 and track 2 with stored entries {album 1}
				// map to album 1 true and track 2 false.
				final ImmutableSet<FavoriteEntry> favoriteIds = favoritesDb.getFavoriteEntries(user, favoriteables);
				map = Maps.toMap(favoriteables, new Function<EntityObject, Boolean>()
				{
					@Override
					public Boolean apply(final EntityObject input)
					{
						return favoriteIds.contains(new FavoriteEntry(input.getId(), input.getEntityType()));
					}
				});
			}
			catch (DbException e)
			{
				e.printStackTrace();
				// On failure callers get an empty map rather than false for each element.
				map = ImmutableMap.of();
			}
		}
		return map;
	}

	@Override
	public DateTime lastChange()
	{
		if (lastChange == null)
		{
			// Before any status event, the first call seeds the current time, which then stays
			// fixed until an event arrives.
			lastChange = timeProvider.getTime();
		}
		return lastChange;
	}


	@Subscribe
	public void favoriteStatusChanged(FavoritedStatusChangedEvent event)
	{
		Cache<Long, Boolean> entityCache = favoriteStatusCache.get(event.favoriteable.getEntityType());
		if (entityCache != null)
		{
			// Events posted by any component update the cache, not only those posted here.
			entityCache.put(event.favoriteable.getId(), event.favorited);
		}
		// Updated for every event, including entity types that have no cache.
		lastChange = timeProvider.getTime();
	}

}
