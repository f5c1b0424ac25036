/*
 * List adapter that also acts as a preference source, leaving subclasses to return the preference
 * at a given position.
 */
package app.core;

import androidx.preference.Preference;

public abstract class PreferenceProvider extends ListAdapterBase implements PreferenceSource {
    public abstract Preference getPreference(int i);
}
