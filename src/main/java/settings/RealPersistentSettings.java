/*
 * Stores settings as strings in a private SharedPreferences file. The file is wrapped in a Values
 * adapter that AbstractSettings reads and writes through. Each sub-scope is its own preference
 * file named parent.scope; for example, name "app" with scope "Ui" opens "app.Ui". A sub-scope is
 * created on first request and reused from a per-instance cache after that.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class RealPersistentSettings extends AbstractSettings implements PersistentSettings {

    /**
     * Sub-scopes keyed by scope name, so asking for the same scope twice returns the same object.
     */
    private final Map<String, PersistentSettings> scopes = new HashMap<>();

    private final Context context;

    private final String name;

    public RealPersistentSettings(final Context context, final String name) {

        super(new SharedPreferencesValues(context.getSharedPreferences(name, Context.MODE_PRIVATE)));

        this.context = context;
        this.name = name;
    }

    /**
     * Uses the given preferences instead of opening a file by name. The name is still kept because
     * sub-scope file names are built from it.
     */
    public RealPersistentSettings(final Context context, final String name, final SharedPreferences sharedPreferences) {

        super(new SharedPreferencesValues(sharedPreferences));

        this.context = context;
        this.name = name;
    }

    @Override
    public PersistentSettings forSubScope(final String scope) {

        if (!scopes.containsKey(scope)) {

            final String scopeName = String.format("%s.%s", name, scope);
            // Sub-scopes always use the name-based constructor, so each one opens its own file
            // through context even when this instance was given preferences directly.
            scopes.put(scope, new RealPersistentSettings(context, scopeName));
        }

        return scopes.get(scope);
    }

    private static class SharedPreferencesValues implements Values {

        private final SharedPreferences sharedPreferences;

        public SharedPreferencesValues(final SharedPreferences sharedPreferences) {

            this.sharedPreferences = sharedPreferences;
        }

        @Override
        public synchronized String get(final Object key) {

            // The key becomes a string with String.valueOf. A stored entry that is not a string
            // would make getString throw ClassCastException.
            return sharedPreferences.getString(String.valueOf(key), null);
        }

        @Override
        public synchronized String put(final String key, final String value) {

            // The prior value is read first so that put can return it like a Map. Synchronization
            // keeps the read and the write together for callers of this adapter.
            final String replacedValue = get(key);
            sharedPreferences.edit().putString(key, value).apply();

            return replacedValue;
        }

        @Override
        public synchronized String remove(final Object key) {

            final String replacedValue = get(key);
            sharedPreferences.edit().remove(String.valueOf(key)).apply();

            return replacedValue;
        }
    }
}
