/*
 * Supplies the push reminder config from up to four tiers in turn: a memory copy younger than
 * CACHE_TTL_MS, a fetch on the IO dispatcher, the copy last saved to SharedPreferences, then
 * PushReminderConfig.DEFAULT. getConfig holds mutex for the whole lookup, fetch included, so
 * concurrent callers queue behind it and at most one fetch runs at a time. A successful fetch
 * refreshes both the memory copy and the disk copy.
 */
package app.core

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class PushReminderConfigRepository(
    val host: DataStore,
    @JvmField val baseApiUrl: String,
    @JvmField val tokenProvider: TokenProvider,
    @JvmField val httpClient: OkHttpClient,
) {
    @JvmField val gson = Gson()

    val mutex = Mutex()
    /**
     * Read and written only while mutex is held in getConfig.
     */
    var memoryCache: CachedPushConfig? = null

    /** A config with the time it was fetched. */
    class CachedPushConfig(val config: PushReminderConfig, val timestamp: Long)

    /** GET /config/push-reminder with a timeout; null on any failure. */
    suspend fun fetchFromUpstream(): PushReminderConfig? = SuspendActions(this, null, 12).run() as PushReminderConfig?

    suspend fun getConfig(): PushReminderConfig {
        val prefs: SharedPreferences = host.preferences
        return mutex.withLock {
            // 1. Memory check
            memoryCache?.let { cached ->
                val age = System.currentTimeMillis() - cached.timestamp
                // Example: fetched at 10:00 and read at 15:00 gives an age of 5h, which is under
                // 6h, so no fetch happens. At 16:00 or later the code falls through to the
                // network. Returning from inside the inline withLock still releases the lock.
                if (age < CACHE_TTL_MS) return cached.config
            }

            // 2. Fetch on the IO dispatcher
            val config = withContext(Dispatchers.IO) { fetchFromUpstream() }
            if (config != null) {
                // Update memory and disk
                memoryCache = CachedPushConfig(config, System.currentTimeMillis())
                val configJson = try {
                    Gson().toJson(config)
                } catch (e: Throwable) {
                    // A config that cannot be serialized is still returned and kept in memory;
                    // only the disk write is skipped.
                    return config
                }
                prefs.edit()
                    .putString("push_reminder.cached_config_v1", configJson)
                    .putLong("push_reminder.cached_config_at_v1", System.currentTimeMillis())
                    .apply()
                return config
            }

            // 3. Disk fallback
            val diskJsonString = prefs.getString("push_reminder.cached_config_v1", null)
            val diskTimestamp = prefs.getLong("push_reminder.cached_config_at_v1", 0L)
            // A timestamp of 0 means nothing was ever saved, because 0L is the read default.
            if (diskJsonString != null && diskTimestamp > 0L) {
                try {
                    val diskConfig = Gson().fromJson(diskJsonString, PushReminderConfig::class.java)
                    if (diskConfig != null) {
                        // The disk copy is used whatever its age, but it keeps its saved
                        // timestamp. A copy saved 10h ago is therefore already past the TTL, and
                        // the next call tries the network again.
                        memoryCache = CachedPushConfig(diskConfig, diskTimestamp)
                        return diskConfig
                    }
                } catch (e: JsonSyntaxException) {
                    // Unparseable cached config is ignored
                }
            }

            // 4. Default config
            PushReminderConfig.DEFAULT
        }
    }

    companion object {
        val CACHE_TTL_MS = TimeUnit.HOURS.toMillis(6L)

        val FETCH_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(15L)
    }
}
