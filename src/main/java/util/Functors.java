/*
 * Defines a one-method predicate and a helper that walks any Iterable, copying the accepted
 * elements into a new ArrayList in their original order.
 */
package util;

import java.util.ArrayList;
import java.util.List;

public class Functors {
    public interface Filter<IN> {
        boolean filter(IN object);
    }

    private Functors() {
    }

    public static <TYPE> List<TYPE> filter(Iterable<TYPE> list, Filter<TYPE> functor) {
        List<TYPE> filteredList = new ArrayList<TYPE>();
        for (TYPE object : list) {
            if (functor.filter(object)) {
                filteredList.add(object);
            }
        }
        return filteredList;
    }
}
