package com.dalrinia.vpn.handler

import android.util.Log
import app.core.ApiHostConfig
import app.core.ApiHostsDocument
import app.core.VpnEntriesEmergency
import com.dalrinia.vpn.config.BundledConfigs
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Firebase Remote Config manager for emergency endpoint failover.
 * 
 * Allows pushing new endpoint configs without an app update.
 * 
 * Usage:
 * 1. Initialize on app start: RemoteConfigManager.initialize()
 * 2. Get endpoints: RemoteConfigManager.getEndpoints()
 * 
 * Remote Config Keys:
 * - vpn_endpoints: JSON array of endpoint objects (default "[]")
 *   [{"domain":"x","port":8444,"protocol":"rawtcp"}, ...]
 * - backend_direct: "" (default) to disable, a literal address, or a JSON object
 *   {"enabled":true,"host":"...","ips":[...]} whose first public IPv4 is used.
 * - api_hosts: api hosts document, handed to ApiHostsDocument after a fetch.
 * - vpn_entries: VPN entries envelope, handed to VpnEntriesEmergency after a fetch.
 */
object RemoteConfigManager {
   
   private const val TAG = "RemoteConfigManager"
   private const val FETCH_INTERVAL_SECONDS = 3600L // 1 hour
   private const val KEY_VPN_ENDPOINTS  = "vpn_endpoints"
   private const val KEY_BACKEND_DIRECT = "backend_direct"
   private const val KEY_API_HOSTS = "api_hosts"
   private const val KEY_VPN_ENTRIES = "vpn_entries"
   /** Cap on endpoints taken from one response. */
   private const val MAX_ENDPOINTS = 20
    /**
     * Written from the Firebase completion listener and read by callers on other threads.
     */
    @Volatile
   private var initialized = false

   fun initialize() {
      try {
         val config = FirebaseRemoteConfig.getInstance()

         val interval = FETCH_INTERVAL_SECONDS
         
         val settings = FirebaseRemoteConfigSettings.Builder()
         .setMinimumFetchIntervalInSeconds(interval)
            .build()

         // Not awaited, so the fetch interval may not be in place before the defaults are set.
         config.setConfigSettingsAsync(settings)

         // Set default values; the manager counts as initialized once they are applied.
         val endpointDefault = "[]"
         val defaults = mapOf(
            KEY_VPN_ENDPOINTS  to endpointDefault,
            KEY_BACKEND_DIRECT to "",     // "" = disabled
            KEY_API_HOSTS to "",
            KEY_VPN_ENTRIES to ""
         )
         // The complete listener runs on success and on failure, so the manager counts as
         // initialized even if the defaults were not applied.
         config.setDefaultsAsync(defaults).addOnCompleteListener { initialized = true }

      } catch (e: Exception) {
         Log.e(TAG, "Failed to initialize Firebase Remote Config", e)
      }
   }

   /**
    * Fetch and activate latest config from Firebase.
    */
   suspend fun fetchAndActivate(): Boolean {
      // A fetch is never started before defaults are applied, and the documents are not handed
      // over.
      if (!initialized) return false
      return try {
         // The result is false when nothing new was activated, but both documents are still handed
         // over from the active values.
         val activated = FirebaseRemoteConfig.getInstance().fetchAndActivate().await()
         // Hand the fetched api_hosts document over for adoption.
         ApiHostsDocument.INSTANCE.acceptDocument(
            FirebaseRemoteConfig.getInstance().getString(KEY_API_HOSTS), "firebase"
         )
         // Hand the fetched VPN entries envelope over for storage.
         VpnEntriesEmergency.INSTANCE.storeEnvelope(
            FirebaseRemoteConfig.getInstance().getString(KEY_VPN_ENTRIES), "firebase")
         activated
      } catch (e: Exception) {
         Log.e(TAG, "Remote Config fetch failed", e)
         false
      }
   }

   /**
    * Optional direct address for "/backend/" traffic, read from `backend_direct`
    * and matched against the current API host. Returns null when unset or invalid.
    */
   fun getBackendDirectIp(): String? {
      if (!initialized) return null
      return try {
         val raw = FirebaseRemoteConfig.getInstance().getString(KEY_BACKEND_DIRECT)
         val ip = parseBackendDirect(raw, ApiHostConfig.apiHost())
         ip
      } catch (e: Exception) {
         Log.w(TAG, "getBackendDirectIp failed: ${e.message}")
         null
      }
   }

   /**
    * Get VPN endpoints from Remote Config.
    * Returns empty list if disabled or parsing fails.
    */
   fun getEndpoints(): List<BundledConfigs.Endpoint> {
      if (!initialized) return emptyList()  // pre-init: bundled fallback (不假设RC已就绪)
      return try {
         val json = FirebaseRemoteConfig.getInstance().getString(KEY_VPN_ENDPOINTS)
         parseEndpointsJson(json)
      } catch (e: Exception) {
         Log.e(TAG, "Failed to get endpoints from RC", e)
         emptyList()
      }
   }

   /**
    * Parses `backend_direct`: a bare value is returned as is; a JSON object yields its
    * first public IPv4 when it is enabled and its host is empty or matches [apiHost].
    */
   internal fun parseBackendDirect(raw: String?, apiHost: String): String? {
      val value = raw?.trim().orEmpty()
      if (value.isNotEmpty()) {
         // Anything not starting with "{" is returned verbatim, with no address check.
         if (!value.startsWith("{")) {
            // A bare value is used as is.
            return value
         }
         return try {
            val obj = JSONObject(value)
            // A missing "enabled" field counts as enabled.
            if (!obj.optBoolean("enabled", true)) {
               null
            } else {
               val objectHost = obj.optString("host", "")
               // An empty or missing host matches any API host. The comparison ignores case.
               if (objectHost.isNotEmpty() && !objectHost.equals(apiHost, ignoreCase = true)) {
                  null
               } else {
                  // A missing "ips" array, or one with no public IPv4 entry, gives null.
                  obj.optJSONArray("ips")
                     ?.let { ips -> (0 until ips.length()).map { ips.optString(it, "").trim() } }
                     ?.firstOrNull { ip -> ApiHostsDocument.isPublicIpv4(ip) }
               }
            }
         } catch (_: Exception) {
            // Malformed JSON gives null, never the raw string.
            null
         }
      }
      return null
   }

   internal fun parseEndpointsJson(json: String): List<BundledConfigs.Endpoint> {
      if (json.isBlank() || json == "[]") return emptyList()
      val out = mutableListOf<BundledConfigs.Endpoint>()
      try {
         val arr = JSONArray(json)
         for (i in 0 until arr.length()) {
            // Only accepted endpoints count toward the cap, so rejected entries do not use up
            // slots.
            if (out.size >= MAX_ENDPOINTS) break
            // Entries that are not objects, or have a blank domain, are skipped silently.
            val obj = arr.optJSONObject(i) ?: continue
            val domain = obj.optString("domain", "").takeIf { it.isNotBlank() } ?: continue
            // Missing fields default to port 8444 and protocol "http2".
            val port = obj.optInt("port", 8444)
            val protocol = obj.optString("protocol", "http2")
            if (!BundledConfigs.isValidRemoteEndpoint(domain, port, protocol)) {
               Log.w(TAG, "Rejected invalid RC endpoint: $domain:$port")
               continue
            }
            out.add(BundledConfigs.Endpoint(domain, port, protocol))
         }
      } catch (e: Exception) {
         // An invalid array gives an empty list. A later failure keeps the endpoints collected so
         // far.
         Log.e(TAG, "Failed to parse endpoints JSON: $json", e)
      }
      return out
   }

}
