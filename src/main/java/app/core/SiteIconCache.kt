package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import com.dalrinia.vpn.subscription.ApiConfig
import com.dalrinia.vpn.subscription.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

/** Outcome of an icon lookup: the bitmap, or a definitive miss. */
sealed class SiteIconResult {
    data class Hit(val bitmap: Bitmap) : SiteIconResult()
    object Miss : SiteIconResult()
}

object SiteIconCache {

    /**
     * Without a sizeOf override the LruCache counts entries, so it holds 64 bitmaps whatever their
     * pixel size.
     */
    private val memoryCache = LruCache<String, Bitmap>(64)
    private operator fun LruCache<String, Bitmap>.set(key: String, value: Bitmap) { put(key, value) }

    // Negative caches: time of the last miss per URL, honoured for MISS_TTL_MS.
    private val missTimes = HashMap<String, Long>()    // last-known miss per url
    /**
     * A direct-fetch miss only skips step 3 of loadIcon. It never makes getMemoryIcon report Miss,
     * so the api-server fallback is still tried.
     */
    private val recentMisses = HashMap<String, Long>() // direct domain-fetch misses per url
    private const val MISS_TTL_MS = 10 * 60 * 1000L  // 10 min

    /**
     * Synchronously return a previously-fetched icon for [url] from memory.
     * Returns Miss while a recorded miss is within its cooldown, null when nothing is known.
     */
    fun getMemoryIcon(url: String): SiteIconResult? {
        // A cached bitmap wins over any recorded miss. A miss recorded at time t yields Miss until
        // t + 10 min, then null again.
        memoryCache[url]?.let { return SiteIconResult.Hit(it) }
        // Both maps are plain HashMaps reached from several dispatchers, so every access holds the
        // map's lock.
        synchronized(missTimes) {
            val ts = missTimes[url]
            if (ts != null && System.currentTimeMillis() - ts < MISS_TTL_MS) return SiteIconResult.Miss
        }
        return null
    }

    /** Drops every cached icon, in memory and on disk, and forgets recorded misses (account wipe). */
    fun clear(context: Context) {
        memoryCache.evictAll()
        synchronized(missTimes) { missTimes.clear() }
        synchronized(recentMisses) { recentMisses.clear() }
        File(context.cacheDir, "site_icons").deleteRecursively()
    }

    /** Decodes with power-of-two subsampling; rejects images larger than 4096 px. */
    @JvmStatic fun decodeSampled(bytes: ByteArray): Bitmap? {
        return runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            if (opts.outWidth > 4096 || opts.outHeight > 4096) return null
            var sample = 1
            // Halve while the halved size stays at least 256 px on either side. 1000x600 gives
            // sample 2 and a 500x300 bitmap; 400x400 keeps sample 1.
            while (opts.outWidth / sample / 2 >= 256 || opts.outHeight / sample / 2 >= 256) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull()
    }

    /** The icon on disk when younger than [maxAgeMs], else null. */
    private fun readFreshIcon(file: File, maxAgeMs: Long): Bitmap? =
        if (file.exists() && System.currentTimeMillis() - file.lastModified() < maxAgeMs) decodeSampled(file.readBytes()) else null

    // The disk cache keeps an icon for seven days.
    private fun readCachedIcon(file: File): Bitmap? = readFreshIcon(file, 7 * 24 * 60 * 60 * 1000L)

    private fun writeIconFile(file: File, bytes: ByteArray) {
        runCatching { file.parentFile?.mkdirs(); file.writeBytes(bytes) }
    }

    /** Fetches the icon from the site itself (HTTPS only), keeping the first download that looks like an image. */
    private fun fetchIconBytes(domain: String): ByteArray? = FaviconFetcher.findIcon(domain) { hasIconMagicBytes(it) }

    /** True for PNG, JPEG, GIF, ICO and WebP signatures. */
    private fun hasIconMagicBytes(b: ByteArray): Boolean {
        fun at(i: Int, vararg v: Int) = b.size >= i + v.size && v.indices.all { (b[i + it].toInt() and 0xff) == v[it] }
        return at(0, 0x89, 0x50, 0x4E, 0x47) || at(0, 0xFF, 0xD8, 0xFF) || at(0, 0x47, 0x49, 0x46, 0x38) ||
            at(0, 0x00, 0x00, 0x01, 0x00) || (at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50))
    }

    fun siteIconUrl(domain: String): String =
        "${ApiConfig.baseUrl().removeSuffix("/")}/vpn/site-icons/host/$domain.png"

    private fun sha1Hex(s: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * Fetch + cache an icon by its already-built /vpn/site-icons/host/ URL. Returns an icon when found,
     * or Miss when the server has none or the bytes cannot be decoded; both misses are recorded for the
     * cooldown. Returns null when the fetch fails: nothing is negatively cached, so a later call retries.
     *
     * [domainForApiFallback] is passed on to the api-server fetch.
     */
    suspend fun fetchAndCache(
        context: Context,
        url: String,
        domainForApiFallback: String?,
        maxAgeMs: Long
    ): SiteIconResult? {
        getMemoryIcon(url)?.let { return it }
        val cacheDir = File(context.cacheDir, "site_icons")
        // Hashing the URL gives a fixed-length file name whatever characters the domain holds.
        // loadIcon names files the same way, so both paths share entries.
        val file = File(cacheDir, "${sha1Hex(url)}.png")
        withContext(Dispatchers.IO) { readFreshIcon(file, maxAgeMs) }?.let {
            memoryCache[url] = it
            return SiteIconResult.Hit(it)
        }
        val bytes = try {
            ApiService.fetchSiteIcon(url, domainForApiFallback)
        } catch (e: Exception) {
            Log.w("SiteIcons", "icon fetch failed: ${e.message}")
            return null // transient: do NOT negative-cache
        }
        if (bytes == null) {
            synchronized(missTimes) { missTimes[url] = System.currentTimeMillis() }
            return SiteIconResult.Miss
        }
        val bmp = withContext(Dispatchers.Default) { decodeSampled(bytes) } ?: run {
            synchronized(missTimes) { missTimes[url] = System.currentTimeMillis() }
            return SiteIconResult.Miss     // undecodable/oversized definitive failure
        }
        memoryCache[url] = bmp
        withContext(Dispatchers.IO) { writeIconFile(file, bytes) }
        return SiteIconResult.Hit(bmp)
    }

    /**
     * Loader for a site icon by domain:
     *   1. Memory cache / miss cooldown via getMemoryIcon
     *   2. Disk cache
     *   3. Direct fetch by domain, skipped while a recent miss for the URL is in its cooldown
     *   4. Otherwise fetchAndCache through the api server, or Miss when no [domainForApiFallback] is given
     */
    suspend fun loadIcon(context: Context, domain: String, domainForApiFallback: String?): SiteIconResult? {
        val url = siteIconUrl(domain)
        getMemoryIcon(url)?.let { return it }

        val cacheDir = File(context.cacheDir, "site_icons")
        val file = File(cacheDir, "${sha1Hex(url)}.png")

        withContext(Dispatchers.IO) { readCachedIcon(file) }?.let { memBmp ->
            memoryCache[url] = memBmp
            return SiteIconResult.Hit(memBmp)
        }

        // Suppress repeat direct fetches for the same URL within MISS_TTL_MS.
        val recentlyMissed = synchronized(recentMisses) {
            val lastMs = recentMisses[url] ?: return@synchronized false
            (System.currentTimeMillis() - lastMs) < MISS_TTL_MS
        }
        val tier1Bmp: Bitmap? = if (!recentlyMissed) {
            val tier1Bytes = withContext(Dispatchers.IO) { fetchIconBytes(domain) }
            // Only bytes that carry an image signature are decoded and written to disk.
            val validBytes = if (tier1Bytes == null) null else withContext(Dispatchers.Default) {
                tier1Bytes.takeIf { hasIconMagicBytes(it) }
            }
            val bmp = if (validBytes != null) decodeSampled(validBytes) else null
            // No bytes, bytes without an image signature and undecodable bytes all start the
            // direct-fetch cooldown.
            if (validBytes == null || bmp == null) {
                synchronized(recentMisses) { recentMisses[url] = System.currentTimeMillis() }
                null
            } else {
                memoryCache[url] = bmp
                withContext(Dispatchers.IO) { writeIconFile(file, validBytes) }
                bmp
            }
        } else null

        if (tier1Bmp != null) return SiteIconResult.Hit(tier1Bmp)

        // With no fallback domain the miss goes into missTimes, so getMemoryIcon returns Miss for
        // 10 min.
        if (domainForApiFallback == null) {
            synchronized(missTimes) { missTimes[url] = System.currentTimeMillis() }
            return SiteIconResult.Miss
        }
        // 7 days = 604,800,000 ms.
        return fetchAndCache(context, url, domainForApiFallback, 7 * 24 * 60 * 60 * 1000L)
    }
}
