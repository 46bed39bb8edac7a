/*
 * Stand-in for MediaRouteSelector of the support library's mediarouter-v7, which is not served at
 * support 25.3.1: the control categories that a caller's routes must offer one of.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    /** Whether the route offers one of these categories, or a category that names a family of them. */
    boolean matches(MediaRouter.RouteInfo route) {
        for (String wanted : controlCategories) {
            for (String offered : route.controlCategories) {
                if (wanted.equals(offered) || wanted.startsWith(offered + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(controlCategories));
        }
    }
}
