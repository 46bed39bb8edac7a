/*
 * Marker interface for entity objects that can be marked as favorites; it adds no methods to
 * EntityObject.
 */
package domain.models;

public interface Favoriteable extends EntityObject {
}
