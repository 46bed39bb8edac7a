/*
 * Parses a tagged-entities response into a GroupedSearchResult. Inside the top-level "results"
 * object it finds each of "playlists", "albums", "artists" and "tracks" in turn. Each is handed to
 * the matching list parser, and the list is stored under its Entity. The track tokens from every
 * group are gathered into one list, which is published through setTrackTokens only after all
 * groups are read.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.melratix.androidapp.model.domain.GroupedSearchResult;

import domain.exceptions.ParserException;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.TrackToken;
import domain.parsers.ApiParser;
import domain.parsers.BareTrackListParser;
import domain.util.TimeProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TaggedEntitiesParser extends ApiParser<GroupedSearchResult> {

	/**
	 * Maps each accepted field name to its entity. The key set is also the set of names searched
	 * for.
	 */
	private static final ImmutableMap<String, Entity> POSSIBLE_FIELDS = ImmutableMap.of(
		"playlists", Entity.Playlist,
		"albums", Entity.Album,
		"artists", Entity.Artist,
		"tracks", Entity.Track
	);

	private final TimeProvider timeProvider;

	public TaggedEntitiesParser(TimeProvider timeProvider) {
		this.timeProvider = timeProvider;
	}

	@Override
	public GroupedSearchResult parse(JsonParser parser) throws ParserException, IOException {
		// Cleared at the start so that a failed parse does not leave tokens from an earlier call.
		setTrackTokens(ImmutableList.<TrackToken>of());
		expect(parser, JsonToken.START_OBJECT);

		// The grouped lists sit inside a nested "results" object, so the parser must enter it
		// before searching for group names.
		findField(parser, "results");
		expect(parser, JsonToken.START_OBJECT);
		Map<Entity, ImmutableList<? extends EntityObject>> entities = Maps.newEnumMap(Entity.class);

		ImmutableSet<String> targetFieldNames = POSSIBLE_FIELDS.keySet();
		String foundField = findField(parser, targetFieldNames);
		if (foundField == null) {
			// At least one of the four groups must be present.
			throw new ParserException(targetFieldNames);
		}

		List<TrackToken> trackTokens = new ArrayList<TrackToken>();

		while (foundField != null) {
			// A group name that appears twice replaces the list stored for it earlier.
			Entity entity = POSSIBLE_FIELDS.get(foundField);

			ImmutableList<? extends EntityObject> singleEntities = parseSingleEntity(parser, entity, trackTokens);

			if (entities != null) {
				entities.put(entity, singleEntities);
			}

			foundField = findField(parser, targetFieldNames);
		}

		// Tokens are in the order the groups appeared in the input.
		setTrackTokens(ImmutableList.copyOf(trackTokens));

		// The EnumMap iterates in the enum's declaration order, so the result is ordered by
		// entity, not by input order.
		return new GroupedSearchResult(ImmutableMap.copyOf(entities));
	}

	/**
	 * Each call creates a fresh parser for the group, parses the list and appends that parser's
	 * tokens to the shared list. Any other entity has its value skipped and yields null.
	 */
	private ImmutableList<? extends EntityObject> parseSingleEntity(
			JsonParser parser,
			Entity entity,
			List<TrackToken> trackTokens
	) throws ParserException, IOException {
		ImmutableList<? extends EntityObject> entities = null;

		if (entity == Entity.Album) {
			BareAlbumListParser albumParser = new BareAlbumListParser();
			entities = albumParser.parse(parser);
			trackTokens.addAll(albumParser.getParsedTokens());
		} else if (entity == Entity.Artist) {
			BareArtistListParser artistParser = new BareArtistListParser();
			entities = artistParser.parse(parser);
			trackTokens.addAll(artistParser.getParsedTokens());
		} else if (entity == Entity.Playlist) {
			BarePlaylistListParser playlistParser = new BarePlaylistListParser(timeProvider);
			entities = playlistParser.parse(parser);
			trackTokens.addAll(playlistParser.getParsedTokens());
		} else if (entity == Entity.Track) {
			BareTrackListParser trackParser = new BareTrackListParser(true, timeProvider);
			entities = trackParser.parse(parser);
			trackTokens.addAll(trackParser.getParsedTokens());
		} else {
			parser.nextToken();
			parser.skipChildren();
		}

		return entities;
	}
}
