/*
 * Shared Guava helpers for domain entities: a comma joiner, a function from entity to id,
 * case-insensitive orderings by track title, album title and artist name, and two helpers that
 * subtract one immutable list from another. The orderings compare a null element as the empty
 * string, so a null sorts ahead of any element whose title or name is non-empty.
 */
package domain.util;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import domain.models.Album;
import domain.models.Artist;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TracksContainer;

public final class Entities {

    /**
     * Null parts are dropped rather than written as "null", so joining "a", null, "b" gives "a,b".
     */
    public static final Joiner COMMA_JOINER = Joiner.on(',').skipNulls();

    /**
     * Pairs with Guava transform to turn a collection of entities into their ids.
     */
    public static final Function<EntityObject, Long> ENTITY_ID_FUNCTION = new Function<EntityObject, Long>() {
        @Override
        public Long apply(EntityObject input) {
            return input.getId();
        }
    };

    /**
     * Case is ignored, so "abc" and "ABC" compare equal and keep no defined order between them.
     */
    public static final Ordering<Track> TRACK_TITLE_ORDERING =
            Ordering.from(String.CASE_INSENSITIVE_ORDER).onResultOf(new Function<Track, String>() {
                @Override
                public String apply(Track input) {
                    return input == null ? "" : input.getTitle();
                }
            });
    public static final Ordering<Album> ALBUM_TITLE_ORDERING =
            Ordering.from(String.CASE_INSENSITIVE_ORDER).onResultOf(new Function<Album, String>() {
                @Override
                public String apply(Album input) {
                    return input == null ? "" : input.getTitle();
                }
            });
    public static final Ordering<Artist> ARTIST_TITLE_ORDERING =
            Ordering.from(String.CASE_INSENSITIVE_ORDER).onResultOf(new Function<Artist, String>() {
                @Override
                public String apply(Artist input) {
                    return input == null ? "" : input.getName();
                }
            });

    private Entities() {
    }

    /**
     * Keeps each element of removeFrom that equals (by Objects.equal) no element of
     * elementsToRemove, in the original order. For example, [a, b, a, c] minus [a] gives [b, c].
     * Each check scans elementsToRemove linearly, so the cost grows with the product of the two
     * sizes.
     */
    public static <E extends EntityObject> ImmutableList<E> removeAllEntities(ImmutableList<E> removeFrom,
                                                                              final ImmutableList<E>
                                                                                      elementsToRemove) {
        return ImmutableList.copyOf(Iterables.filter(removeFrom, new Predicate<E>() {
            @Override
            public boolean apply(E input) {
                for (E e : elementsToRemove) {
                    if (Objects.equal(e, input)) return false;
                }
                return true;
            }
        }));
    }

    /**
     * Same filter as removeAllEntities, for track containers rather than entity objects.
     */
    public static <E extends TracksContainer> ImmutableList<E> removeAllContainers(ImmutableList<E> removeFrom,
                                                                                   final ImmutableList<E>
                                                                                           elementsToRemove) {
        return ImmutableList.copyOf(Iterables.filter(removeFrom, new Predicate<E>() {
            @Override
            public boolean apply(E input) {
                for (E e : elementsToRemove) {
                    if (Objects.equal(e, input)) return false;
                }
                return true;
            }
        }));
    }
}
