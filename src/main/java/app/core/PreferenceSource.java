package app.core;

import android.content.SharedPreferences;

/** Gives the SharedPreferences that a cached string preference (Credentials kind 5) reads and writes. */
public interface PreferenceSource {
    SharedPreferences getPreferences();
}
