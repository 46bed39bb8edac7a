/*
 * Turns a search response into a SearchResult for one entity type given at construction. The parse
 * loop repeatedly finds the next of "results", "result_set" or "suggestion" and hands it off.
 * "results" goes to a type-specific list parser, "result_set" decides whether more pages exist,
 * and "suggestion" builds an Artist. Track searches also publish the parsed track tokens through
 * setTrackTokens. A response without "results" is rejected.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.melratix.androidapp.model.domain.SearchResult;

import domain.builders.ArtistBuilder;
import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.parsers.ApiParser;
import domain.parsers.BareTrackListParser2;
import domain.util.TimeProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SearchResultParser extends ApiParser<SearchResult> {

	private static final ImmutableSet<String> POSSIBLE_FIELDS = ImmutableSet
			.of("result_set", "results", "suggestion");
	
	/**
	 * When this is 1, the scan stops after the field just handled, and no further fields are
	 * sought.
	 */
	int intDone = 0;

	private final Entity entityType;
	private final TimeProvider timeProvider;

	public SearchResultParser(Entity entityType, TimeProvider timeProvider) {
		this.entityType = entityType;
		this.timeProvider = timeProvider;
	}

	@Override
	public SearchResult parse(JsonParser parser) throws ParserException,
			IOException {
		// Cleared on every call so that a non-track search does not expose tokens left from an
		// earlier track search.
		setTrackTokens(ImmutableList.of());
		expect(parser, JsonToken.START_OBJECT);

		ImmutableList<? extends EntityObject> entities = null;
		boolean moreResults = false;
		Artist suggestion = null;
		String foundField = findField(parser, POSSIBLE_FIELDS);
		// None of the three fields appears at all, so nothing can be built.
		if (foundField == null) throw new ParserException(POSSIBLE_FIELDS);

		while (foundField != null) {
			if (foundField.equals("results")) {
				entities = getEntityObjects(parser);
			} else if (foundField.equals("result_set")) {
				moreResults = hasMoreResults(parser);
			} else if (foundField.equals("suggestion")) {
				// If the builder rejects the suggestion, the exception is dropped and the result
				// simply carries no suggestion.
				try 
				{    
					// A null suggestion leaves the suggestion unset, and the scan continues.
					if(!parser.nextToken().toString().equals("VALUE_NULL"))
					{
						suggestion = getSuggestion(parser);
					}
					else
					{
						suggestion = null;
					}
				} 
				catch (BuilderException e) { }
			}
			
			if(intDone == 1)
			{
				foundField = null;
			}
			else
			{
				foundField = findField(parser, POSSIBLE_FIELDS);
			}
		}

		// "result_set" or "suggestion" alone is not enough, because the entity list is required.
		if (entities == null) throw new ParserException(POSSIBLE_FIELDS);
		return new SearchResult(entityType, entities, moreResults, suggestion);
	}
	
	private ImmutableList<? extends EntityObject> getEntityObjects(JsonParser parser) throws ParserException, IOException {	
		ImmutableList<? extends EntityObject> entities;
		
		// Only Album, Artist and Track are handled; any other type throws
		// IllegalArgumentException. Only Track also records tokens.
		switch (entityType) {
		case Album:
			entities = new BareAlbumListParser().parse(parser);
			break;
		case Artist:
			entities = new BareArtistListParser().parse(parser);
			break;
		case Track:
			BareTrackListParser2 trackListParser = new BareTrackListParser2(true, timeProvider);
			entities = trackListParser.parse(parser);
			setTrackTokens(trackListParser.getParsedTokens());
			break;
		default:
			throw new IllegalArgumentException(
					"Entity type not supported by search: " + entityType
			);
		}
		
		return entities;
	}

	private boolean hasMoreResults(JsonParser parser) throws IOException,
			ParserException {
		expect(parser, JsonToken.START_OBJECT);

		int page = 0;
		int perPage = 0;
		int totalResults = 0;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = parser.getCurrentName();
			parser.nextToken();
			if ("total_count".equals(fieldName))
				totalResults = parser.getIntValue();
			else if ("page".equals(fieldName))
				page = parser.getIntValue();
			else if ("per_page".equals(fieldName))
				perPage = parser.getIntValue();
			else
				parser.skipChildren();
		}
		// If page 2 of 20 per page is shown out of 45 total, then 45 > 40, so more results exist;
		// on page 3, 45 > 60 is false. When all three fields are absent, 0 > 0 gives false.
		return totalResults > page * perPage;
	}

	private Artist getSuggestion(JsonParser parser) throws IOException,
			ParserException, BuilderException {
		final ArtistBuilder artistBuilder = new ArtistBuilder();

		// Reads the suggestion object's fields up to its closing brace. Only id, name and
		// albums_count are used.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(fieldName)) {
				artistBuilder.id(parser.getLongValue());
			} else if ("name".equals(fieldName)) {
				// A fixed suffix is appended to the name, so the suggested artist's name differs
				// from the raw text.
				artistBuilder.name(parser.getText() + "_MelratixSuggestion");
			} else if ("albums_count".equals(fieldName)) {
				artistBuilder.albumCount(getInt(parser, 0));
			}
		}

		// build may throw BuilderException, which parse catches and ignores.
		return artistBuilder.build();
	}
}
