package miui.globalbrowser.common_business.intent;

/**
 * Names the preferences kept in KvPrefs share; KvPrefs implements it so they read unqualified.
 */
public interface PrefKeys {
}
