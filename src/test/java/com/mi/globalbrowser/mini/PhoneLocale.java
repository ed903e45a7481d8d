/*
 * Gives Robolectric a global configuration whose only setting is the device qualifiers, read from
 * the locale system property on every call.
 */
package com.mi.globalbrowser.mini;

import javax.annotation.Priority;

import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

/**
 * The phone's language and country for the start command: `-Dlocale=de-rDE` sets the phone to them before
 * the app starts, as a phone set to that locale starts it (the app reads its region from the locale).
 * Without it, Robolectric's default. AppStart adds its screen size to this with "+".
 */
@Priority(1)
public class PhoneLocale implements GlobalConfigProvider {
    @Override
    public Config get() {
        // With no property set, the qualifiers string is empty, which leaves Robolectric's
        // defaults in place.
        return new Config.Builder().setQualifiers(System.getProperty("locale", "")).build();
    }
}
