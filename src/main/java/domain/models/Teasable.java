/*
 * Marker interface for entity objects that can be teased, combining EntityObject identity with
 * PhotoObject.
 */
package domain.models;

import images.PhotoObject;

public interface Teasable extends EntityObject, PhotoObject {

}
