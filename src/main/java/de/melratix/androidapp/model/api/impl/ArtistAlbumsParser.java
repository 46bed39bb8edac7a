/*
 * Parses one page of an artist's albums for the paged base parser. It delegates to a
 * BareAlbumListParser subclass that builds the artist from the first album of each list only, so
 * every album on the page shares that one Artist instance.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Album;
import domain.models.Artist;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

public class ArtistAlbumsParser extends PagedApiParser<Album> {
	private final BareAlbumListParser albumsParser = new SameArtistAlbumListParser();

	@Override
	protected ImmutableList<Album> parsePage(JsonParser jp)
			throws ParserException, IOException {
		return albumsParser.parse(jp);
	}

	private class SameArtistAlbumListParser extends BareAlbumListParser {
		private Artist artist;

		@Override
		public ImmutableList<Album> parse(JsonParser jp) throws ParserException, IOException {
			// Reset
			artist = null;

			return super.parse(jp);
		}
		
		@Override
		protected Artist parseArtist(JsonParser jp) throws IOException,
				ParserException, BuilderException {
			// Only the first album's artist object is parsed; later ones have their subtree
			// skipped and get the cached artist, which holds only while every album in the list
			// belongs to the same artist.
			if (artist == null) {
				artist = super.parseArtist(jp);
			} else {
				// Skip children anyway
				jp.skipChildren();
			}

			return artist;
		}
	}
}
