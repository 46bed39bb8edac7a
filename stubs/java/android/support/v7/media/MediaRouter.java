/*
 * Stand-in for MediaRouter of the support library's mediarouter-v7, which is not served at support
 * 25.3.1. It scans for nothing: it has two fixed routes, this phone's own (the default, selected at
 * first) and one cast device on this machine, whose extras name the stand-in CastDevice. Selecting
 * a route tells the callbacks whose selector the route matches.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int UNSELECT_REASON_STOPPED = 2;

    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    private static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
    private static final String CATEGORY_CAST = "cast";

    private static MediaRouter instance;

    private final List<RouteInfo> routes;
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
    private RouteInfo selectedRoute;

    private MediaRouter() {
        final Bundle castExtras = new Bundle();
        castExtras.putString("cast-device-id", "local-cast-device");
        castExtras.putString("cast-device-name", "Cast device on this machine");
        final RouteInfo phone = new RouteInfo(this, "Phone", new Bundle(), CATEGORY_LIVE_AUDIO);
        final RouteInfo cast = new RouteInfo(this, "Cast device on this machine", castExtras,
                CATEGORY_REMOTE_PLAYBACK, CATEGORY_CAST);
        routes = Collections.unmodifiableList(Arrays.asList(phone, cast));
        selectedRoute = phone;
    }

    /**
     * The context is ignored and one router serves the whole process; the support library's
     * getInstance throws when called off the main thread, and this stub makes no such check.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * The flags are ignored, so the active-scan flag starts no discovery. Adding the same callback
     * again replaces its selector here, where the support library merges the old and new
     * selectors.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Goes back to the default route, for the given reason. */
    public void unselect(int reason) {
        // The reason is ignored and never checked.
        select(routes.get(0));
    }

    private void select(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        final RouteInfo previous = selectedRoute;
        selectedRoute = route;
        for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(callbacks.entrySet())) {
            if (entry.getValue().matches(previous)) {
                entry.getKey().onRouteUnselected(this, previous);
            }
        }
        for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(callbacks.entrySet())) {
            if (entry.getValue().matches(route)) {
                entry.getKey().onRouteSelected(this, route);
            }
        }
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String name;
        private final Bundle extras;
        final List<String> controlCategories;

        RouteInfo(MediaRouter router, String name, Bundle extras, String... controlCategories) {
            this.router = router;
            this.name = name;
            this.extras = extras;
            this.controlCategories = Arrays.asList(controlCategories);
        }

        public Bundle getExtras() {
            return extras;
        }

        public void select() {
            router.select(this);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }
}
