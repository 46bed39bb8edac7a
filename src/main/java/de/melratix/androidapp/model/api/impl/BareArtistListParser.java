/*
 * Turns a JSON array of artist objects into an immutable list of Artist. It reads id, name and
 * albums_count into one reused ArtistBuilder and skips other fields with their children. A
 * BuilderException on any element aborts the whole list as a ParserException.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.builders.ArtistBuilder;
import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Artist;
import domain.parsers.ApiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BareArtistListParser extends ApiParser<ImmutableList<Artist>> {
	private final ArtistBuilder artistBuilder = new ArtistBuilder();

	@Override
	public ImmutableList<Artist> parse(JsonParser jp) 
			throws ParserException, IOException {
		return parseArtists(jp);
	}

	protected ImmutableList<Artist> parseArtists(JsonParser jp) 
			throws IOException, ParserException {
		expect(jp, JsonToken.START_ARRAY);

		List<Artist> albums = new ArrayList<Artist>();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			try {
				albums.add(parseArtist(jp));
			} catch (BuilderException e) {
				throw new ParserException(e);
			}
		}

		return ImmutableList.copyOf(albums);
	}

	/**
	 * Unlike the parseArtist in BareAlbumListParser, this one does not check for START_OBJECT; it
	 * relies on the loop in parseArtists having already moved onto the object's start token.
	 */
	protected Artist parseArtist(JsonParser jp) 
			throws IOException, ParserException, BuilderException {
		artistBuilder.reset();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();

			jp.nextToken();
			if ("id".equals(fieldName)) {
				artistBuilder.id(jp.getLongValue());
			} else if ("name".equals(fieldName)) {
				artistBuilder.name(jp.getText());
			} else if ("albums_count".equals(fieldName)) {
				artistBuilder.albumCount(getInt(jp, 0));
			} else {
				jp.skipChildren();
			}
		}

		return artistBuilder.build();
	}
}
