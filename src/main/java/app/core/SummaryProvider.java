/*
 * Single-method interface that returns summary text for a given Preference.
 */
package app.core;

import androidx.preference.Preference;

public interface SummaryProvider {
    CharSequence provideSummary(Preference preference);
}
