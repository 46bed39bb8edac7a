/*
 * Turns a JSON array of album objects into an immutable list of Album. parseAlbums requires the
 * array start and then calls parseAlbum once per element. parseAlbum reads fields into a shared
 * AlbumBuilder and sends the nested "artist" object to the overridable parseArtist. Unknown fields
 * are skipped along with their children, and any BuilderException becomes a ParserException that
 * aborts the whole list.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.builders.AlbumBuilder;
import domain.builders.ArtistBuilder;
import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Album;
import domain.models.Artist;
import domain.parsers.ApiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BareAlbumListParser extends ApiParser<ImmutableList<Album>> {
	/**
	 * Both builders are reused and reset for each object, so one parser instance must not parse
	 * two streams at once.
	 */
	private final AlbumBuilder albumBuilder = new AlbumBuilder();
	private final ArtistBuilder artistBuilder = new ArtistBuilder();

	@Override
	public ImmutableList<Album> parse(JsonParser jp) 
			throws ParserException, IOException {
		return parseAlbums(jp);
	}

	protected ImmutableList<Album> parseAlbums(JsonParser jp) 
			throws IOException, ParserException {
		expect(jp, JsonToken.START_ARRAY);

		List<Album> albums = new ArrayList<Album>();
		// Each pass starts on an element's START_OBJECT, and parseAlbum leaves the cursor on its
		// END_OBJECT, so the next call yields the next element or END_ARRAY; an empty array gives
		// an empty list.
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			try {
				albums.add(parseAlbum(jp));
			} catch (BuilderException e) {
				throw new ParserException(e);
			}
		}

		return ImmutableList.copyOf(albums);
	}

	protected Album parseAlbum(JsonParser jp) 
			throws IOException, ParserException, BuilderException {
		albumBuilder.reset();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();

			// The value token is not consumed here, because parseArtist advances onto it and
			// checks for START_OBJECT itself; continue skips the generic nextToken below.
			if ("artist".equals(fieldName)) {
				albumBuilder.artist(parseArtist(jp));
				continue;
			}

			jp.nextToken();
			if ("id".equals(fieldName)) {
				albumBuilder.id(jp.getLongValue());
			} else if ("title".equals(fieldName)) {
				albumBuilder.title(jp.getText());
			} else if ("tracks_count".equals(fieldName)) {
				albumBuilder.trackCount(getInt(jp, 0));
			} else if ("set_count".equals(fieldName)) {
				// The disc count passes 1 as getInt's second argument, where the other counts pass
				// 0.
				albumBuilder.discCount(getInt(jp, 1));
			} else if ("released_in".equals(fieldName)) {
				albumBuilder.year(getInt(jp, 0));
			} else if ("length".equals(fieldName)) {
				albumBuilder.length(getInt(jp, 0));
			} else {
				jp.skipChildren();
			}
		}

		return albumBuilder.build();
	}

	protected Artist parseArtist(JsonParser jp) 
			throws IOException, ParserException, BuilderException {
		expect(jp, JsonToken.START_OBJECT);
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
