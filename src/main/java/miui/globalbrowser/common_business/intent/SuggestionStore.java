/*
 * Process-wide singleton pairing an in-memory ordered set with one preferences key. add changes
 * memory only, load replaces memory with the stored set, and update stores a copy of memory. Adds
 * are lost unless update runs before the process ends, and an add made before load is wiped by
 * load.
 */
package miui.globalbrowser.common_business.intent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The suggestion provider's local store of prefixes asked of the suggestion server: load() reads
 * them from the device, update() writes the current ones back.
 */
public class SuggestionStore {
    private static final String PREFS = "suggestion_store";
    private static final String KEY_PREFIXES = "prefixes";
    private static SuggestionStore instance;

    private final SharedPreferences prefs;
    private final Set<String> prefixes = new LinkedHashSet<>();

    private SuggestionStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SuggestionStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an Activity.
            instance = new SuggestionStore(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void load() {
        prefixes.clear();
        prefixes.addAll(prefs.getStringSet(KEY_PREFIXES, new LinkedHashSet<String>()));
    }

    public synchronized void update() {
        // A fresh copy is stored because SharedPreferences must not be handed a set that is
        // changed later.
        prefs.edit().putStringSet(KEY_PREFIXES, new LinkedHashSet<>(prefixes)).apply();
    }

    public synchronized void add(String prefix) {
        prefixes.add(prefix);
    }
}
