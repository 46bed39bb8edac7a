/*
 * Parses {"teasers":[...]} into a list of CompleteTeaser. Each array element goes to parseTeaser,
 * which collects the id, both image URLs and the "record". parseTeasable turns the record into an
 * album or playlist. Teasers whose record is another type come back as null and are left out, so
 * the list may be shorter than the array.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.CompleteTeaser;

import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Teasable;
import domain.parsers.ApiParser;
import domain.util.TimeProvider;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TeaserListParser extends ApiParser<ImmutableList<CompleteTeaser>> {
	
	private final TimeProvider timeProvider;
	
	public TeaserListParser(TimeProvider timeProvider) {
		this.timeProvider = timeProvider;
	}
	
	@Override
	public ImmutableList<CompleteTeaser> parse(JsonParser parser) throws ParserException, IOException {
		expect(parser, JsonToken.START_OBJECT);
		
		expectFieldName(parser, "teasers");
		expect(parser, JsonToken.START_ARRAY);
		
		ArrayList<CompleteTeaser> basicTeasers = new ArrayList<CompleteTeaser>();
		// Each pass starts on a teaser's START_OBJECT; parseTeaser returns with the parser on that
		// teaser's END_OBJECT.
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			CompleteTeaser teaser = parseTeaser(parser);
			if (teaser != null) basicTeasers.add(teaser);
		}
		
		return ImmutableList.copyOf(basicTeasers);
	}
	
	/**
	 * This method skips teaser of unsupported types (anything other than
	 * album and playlist) and returns null if it sees one.
	 */
	private CompleteTeaser parseTeaser(JsonParser parser) throws ParserException, IOException {
		// -1 marks an id that has not been seen yet, so the later check can detect it.
		long teaserId = -1;
		String smallUrl = null;
		String bigUrl = null;
		Teasable teasable = null;
		boolean unsupported = false;
		
		// nextValue moves straight to each value, and getCurrentName still gives the key it
		// belongs to.
		while (parser.nextValue() != JsonToken.END_OBJECT) {
			final String fieldName = parser.getCurrentName();
			
			if ("id".equals(fieldName)) {
				teaserId = parser.getLongValue();
			} else if ("small_teaser_image".equals(fieldName)) {
				smallUrl = parser.getText();
			} else if ("big_teaser_image".equals(fieldName)) {
				bigUrl = parser.getText();
			} else if ("record".equals(fieldName)) {
				teasable = parseTeasable(parser);
				// The record object holds one key naming its type. This step moves over the
				// record's closing brace so that nextValue resumes at the teaser's next field.
				parser.nextToken();
				if (teasable == null) unsupported = true;
			} else {
				parser.skipChildren();
			}
		}
		
		// The unsupported case is checked first, so an unsupported teaser is dropped even when
		// required fields are missing.
		if (unsupported) {
			return null;
		} else {
			// A supported teaser needs all four fields; if any is missing, the whole parse fails.
			if (teaserId == -1 || teasable == null || smallUrl == null || bigUrl == null) {
				throw new ParserException(ImmutableList.of(
					"id",
					"record",
					"small_teaser_image",
					"big_teaser_image"
				));
			}
			
			return new CompleteTeaser(teaserId, teasable, smallUrl, bigUrl);
		}
	}
	
	private Teasable parseTeasable(JsonParser parser) throws IOException, ParserException {
		// The first key inside the record names the type, and the object under it holds the
		// entity.
		expect(parser, JsonToken.FIELD_NAME);
		String fieldName = parser.getCurrentName();
		
		final Teasable teasable;
		if ("album".equals(fieldName)) {
			try {
				parser.nextToken();
				teasable = new BareAlbumListParser().parseAlbum(parser);
			} catch (BuilderException e) {
				// Builder failures are rethrown as ParserException, so callers handle a single
				// exception type.
				throw new ParserException(e);
			}
		} else if ("playlist".equals(fieldName)) {
			try {
				parser.nextToken();
				teasable = new BarePlaylistListParser(timeProvider).parsePlaylist(parser);
			} catch (BuilderException e) {
				throw new ParserException(e);
			}
		} else {
			parser.nextToken(); // enter child object
			parser.skipChildren(); // skip the entire content of the child object
			teasable = null;
		}
		
		return teasable;
	}
}
