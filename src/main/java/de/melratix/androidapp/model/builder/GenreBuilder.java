package de.melratix.androidapp.model.builder;

import de.melratix.androidapp.model.domain.Genre;

import domain.builders.AbstractBuilder;
import domain.exceptions.BuilderException;

import images.PhotoObject;

/**
 * Genre domain model builder.
 */
public class GenreBuilder extends AbstractBuilder<Genre> {

	/**
	 * iconResource has no setter. It is 0 in a new builder and -1 after reset.
	 */
	private String tag;
	private int iconResource;
	private String description;
	private PhotoObject representativeEntity;
	
	/**
	 * Sets the genre/mood unique identifying tag.
	 * @param tag The tag.
	 */
	public GenreBuilder tag(String tag) {
		this.tag = tag;
		return this;
	}
	
	/**
	 * Sets the description text.
	 * @param description The description text.
	 */
	public GenreBuilder description(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Sets the genre representative entity.
	 * @param representativeEntity The entity.
	 */
	public GenreBuilder representativeEntity(PhotoObject representativeEntity) {
		this.representativeEntity = representativeEntity;
		return this;
	}
	/**
	 * Only tag, description and representativeEntity are required; iconResource is never checked.
	 */
	@Override
	protected String validate() {
		if(this.tag == null) return "tag must not be null";
		if(this.description == null) return "description must not be null";
		return this.representativeEntity == null ? "representativeEntity must not be null" : null;
	}

	public Genre build() throws BuilderException {
		String error = validate();
		if(error != null) throw new BuilderException(error);
		return new Genre(this.tag, this.description, this.iconResource, this.representativeEntity);
	}
	
	/**
	 * Clears every field so the builder can be reused for another genre.
	 */
	public void reset() {
		this.tag = null;
		this.description = null;
		this.iconResource = -1;
		this.representativeEntity = null;
	}

}
