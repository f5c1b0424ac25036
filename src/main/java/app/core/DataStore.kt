package app.core

import android.content.SharedPreferences

/**
 * Holder of a store that [kind] tells apart: 8 the push reminder's [SharedPreferences]
 * ([PushReminderHost]), 6 a data store built from its migration initializer ([LazyDatabaseDelegate]).
 */
class DataStore(val impl: Any, val kind: Int) {
    /** The push reminder's preferences (kind 8). */
    val preferences: SharedPreferences get() = impl as SharedPreferences
}
