/*
 * Shared singleton of SettingsBase that adds no settings of its own.
 */
package app.core;

public final class EmptyDefaults extends SettingsBase {
    public static final EmptyDefaults INSTANCE = new EmptyDefaults();
}
