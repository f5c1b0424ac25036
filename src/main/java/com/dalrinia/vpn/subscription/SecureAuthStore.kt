package com.dalrinia.vpn.subscription

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.MasterKey
import androidx.security.crypto.EncryptedSharedPreferences
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.PushNotificationManager
import com.dalrinia.vpn.handler.StuckConfigRecovery

/**
 * Auth-данные пользователя в EncryptedSharedPreferences (AES256-GCM).
 * Миграция из legacy `subscription_prefs` (plain) — single-shot при первом ensureInitialized().
 */
object SecureAuthStore {

    private const val TAG = "SecureAuthStore"
    private const val PREFS_NAME = "secure_auth_prefs"
    private const val LEGACY_PREFS_NAME = "subscription_prefs"
    private const val FALLBACK_PREFS_NAME = "secure_auth_prefs_fallback"
    private const val KEY_MIGRATED_FROM_PLAIN = "migrated_from_plain_v1"

    const val KEY_AUTH_TOKEN = "auth_token"
    const val KEY_USER_ID = "user_id"
    const val KEY_USER_EMAIL = "user_email"
    // Marks the stored email as a backend placeholder rather than a real address.
    const val KEY_EMAIL_IS_PLACEHOLDER = "email_is_placeholder"
    const val KEY_USER_NAME = "user_name"
    const val KEY_USER_AVATAR = "user_avatar"
    const val KEY_IS_DEVICE_ACCOUNT = "is_device_account"
    const val KEY_REGISTRATION_TYPE = "registration_type"
    const val KEY_LAST_LOGGED_IN_USER_ID = "last_logged_in_user_id"
    const val KEY_USER_LOGGED_OUT = "user_logged_out"

    // Email suffixes of generated placeholder addresses; these are never shown in the UI.
    private val PLACEHOLDER_EMAIL_SUFFIXES = listOf(
        "@l.vpnapp.example",
        "@light.vpnapp.example",
        "@apple.vpnapp.example",
        ".vpnapp.example",
        "@telegram.user",
        "@merged.local",
        "@privaterelay.appleid.com",
    )

    @Volatile
    private var prefs: android.content.SharedPreferences? = null

    /**
     * Initializes the store. Idempotent: returns the same instance.
     * If EncryptedSharedPreferences init fails, falls back to plain prefs
     * under a separate name so the app never hard-fails on auth.
     */
    fun ensureInitialized(context: Context): android.content.SharedPreferences {
        prefs?.let { return it }

        synchronized(this) {
            prefs?.let { return it }

            val initialized = try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                Log.e(TAG, "EncryptedSharedPreferences init failed, falling back to plain prefs", e)
                // The fallback store uses its own name and starts empty. Auth data already in the
                // encrypted store is not read from here, and the migration flag is tracked
                // separately in each store.
                context.applicationContext.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
            }

            // Migration runs before the instance is published to prefs, so no other thread can
            // read the store before legacy data has been copied in.
            migrateFromLegacyIfNeeded(context.applicationContext, initialized)
            prefs = initialized
            return initialized
        }
    }

    private fun migrateFromLegacyIfNeeded(context: Context, target: android.content.SharedPreferences) {
        if (target.getBoolean(KEY_MIGRATED_FROM_PLAIN, false)) return

        val legacy = context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        val legacyToken = legacy.getString("auth_token", null)
        // No legacy token means there is nothing to migrate. The store is still marked migrated so
        // the legacy file is not read on every start.
        if (legacyToken.isNullOrEmpty()) {
            target.edit().putBoolean(KEY_MIGRATED_FROM_PLAIN, true).apply()
            return
        }

        target.edit().apply {
            putString(KEY_AUTH_TOKEN, legacyToken)
            // -1 is the "no user id" sentinel, which getUserId() maps back to null.
            putInt(KEY_USER_ID, legacy.getInt(KEY_USER_ID, -1))
            putString(KEY_USER_EMAIL, legacy.getString(KEY_USER_EMAIL, null))
            putString(KEY_USER_NAME, legacy.getString(KEY_USER_NAME, null))
            putBoolean(KEY_IS_DEVICE_ACCOUNT, legacy.getBoolean(KEY_IS_DEVICE_ACCOUNT, false))
            putString(KEY_REGISTRATION_TYPE, legacy.getString(KEY_REGISTRATION_TYPE, null))
            putBoolean(KEY_MIGRATED_FROM_PLAIN, true)
            apply()
        }

        // Drop legacy plain token after migration.
        legacy.edit().remove("auth_token").apply()
    }

    /**
     * Writes KEY_USER_EMAIL together with the placeholder flag.
     *
     *  - isPlaceholder == true → remove stored email, set flag true (email is discarded).
     *  - email != null && isPlaceholder == false → write email, set flag false.
     *  - email != null && isPlaceholder == null → write email, leave the stored flag as is.
     *  - email == null && isPlaceholder != true → nothing is changed.
     */
    private fun writeEmail(
        editor: android.content.SharedPreferences.Editor,
        email: String?,
        isPlaceholder: Boolean?,
    ) {
        // The placeholder check comes first, so isPlaceholder == true discards any email passed
        // with it.
        when {
            isPlaceholder == true -> {
                editor.remove(KEY_USER_EMAIL)
                editor.putBoolean(KEY_EMAIL_IS_PLACEHOLDER, true)
            }
            email != null -> {
                editor.putString(KEY_USER_EMAIL, email)
                if (isPlaceholder == false) {
                    editor.putBoolean(KEY_EMAIL_IS_PLACEHOLDER, false)
                }
                // isPlaceholder == null → preserve existing flag, don't touch.
            }
        }
    }

    fun getToken(): String? = prefs?.getString(KEY_AUTH_TOKEN, null)
    /**
     * Because -1 is the sentinel, a stored user id of -1 reads back as null.
     */
    fun getUserId(): Int? = prefs?.getInt(KEY_USER_ID, -1)?.takeIf { it != -1 }
    fun getUserEmail(): String? = prefs?.getString(KEY_USER_EMAIL, null)

    /**
     * Returns the email suitable for UI display: null when blank, when the
     * `email_is_placeholder` flag is set, or when it ends with a placeholder domain.
     */
    fun getDisplayEmail(): String? {
        val raw = getUserEmail()?.takeIf { it.isNotBlank() } ?: return null
        if (prefs?.getBoolean(KEY_EMAIL_IS_PLACEHOLDER, false) == true) return null
        if (PLACEHOLDER_EMAIL_SUFFIXES.any { raw.endsWith(it, ignoreCase = true) }) return null
        return raw
    }

    fun getUserName(): String? = prefs?.getString(KEY_USER_NAME, null)
    fun getUserAvatar(): String? = prefs?.getString(KEY_USER_AVATAR, null)
    fun isDeviceAccount(): Boolean = prefs?.getBoolean(KEY_IS_DEVICE_ACCOUNT, false) ?: false
    fun getRegistrationType(): String? = prefs?.getString(KEY_REGISTRATION_TYPE, null)
    fun getLastLoggedInUserId(): Int? = prefs?.getInt(KEY_LAST_LOGGED_IN_USER_ID, -1)?.takeIf { it != -1 }
    fun isLoggedOut(): Boolean = prefs?.getBoolean(KEY_USER_LOGGED_OUT, false) ?: false

    fun saveAuth(
        token: String,
        userId: Int? = null,
        // null keeps the stored email; see writeEmail().
        email: String? = null,
        name: String? = null,
        avatar: String? = null,
        isDeviceAccount: Boolean? = null,
        registrationType: String? = null,
        // null keeps the stored placeholder flag; see writeEmail().
        isPlaceholder: Boolean? = null,
    ) {
        // Before ensureInitialized() this returns without saving anything, and the push hook is
        // not called either.
        val p = prefs ?: return
        p.edit().apply {
            putString(KEY_AUTH_TOKEN, token)
            if (userId != null) putInt(KEY_USER_ID, userId)
            writeEmail(this, email, isPlaceholder)
            if (name != null) putString(KEY_USER_NAME, name)
            if (avatar != null) putString(KEY_USER_AVATAR, avatar)
            if (isDeviceAccount != null) putBoolean(KEY_IS_DEVICE_ACCOUNT, isDeviceAccount)
            if (registrationType != null) putString(KEY_REGISTRATION_TYPE, registrationType)
            // Any successful save clears the logged-out mark.
            putBoolean(KEY_USER_LOGGED_OUT, false)
            apply()
        }
        // The user id is mirrored only when one was passed, after the prefs edit has been queued.
        if (userId != null) MmkvManager.encodeMirroredUserId(userId)
        // Re-register push with the new auth token.
        try {
            PushNotificationManager.onAuthTokenAvailable()
        } catch (e: Exception) {
            android.util.Log.e("SecureAuthStore", "push re-register hook failed: ${e.message}")
        }
    }

    /**
     * Only the token changes here; the logged-out flag and the other fields are left untouched.
     */
    fun updateToken(token: String) {
        prefs?.edit()?.putString(KEY_AUTH_TOKEN, token)?.apply()
    }

    fun updateUserInfo(userId: Int?, email: String?, name: String?, isPlaceholder: Boolean? = null) {
        val p = prefs ?: return
        p.edit().apply {
            if (userId != null) putInt(KEY_USER_ID, userId)
            // Same email semantics as saveAuth.
            writeEmail(this, email, isPlaceholder)
            if (name != null) putString(KEY_USER_NAME, name)
            apply()
        }
        if (userId != null) MmkvManager.encodeMirroredUserId(userId)
    }

    fun setIsDeviceAccount(isDevice: Boolean, registrationType: String? = null) {
        val p = prefs ?: return
        p.edit().apply {
            putBoolean(KEY_IS_DEVICE_ACCOUNT, isDevice)
            if (registrationType != null) putString(KEY_REGISTRATION_TYPE, registrationType)
            apply()
        }
    }

    fun saveLastLoggedInUserId(userId: Int) {
        prefs?.edit()?.putInt(KEY_LAST_LOGGED_IN_USER_ID, userId)?.apply()
    }

    fun setLoggedOut(loggedOut: Boolean) {
        prefs?.edit()?.putBoolean(KEY_USER_LOGGED_OUT, loggedOut)?.apply()
    }

    fun saveUserAvatar(avatarUrl: String?) {
        val p = prefs ?: return
        p.edit().apply {
            // A null or blank URL removes the stored avatar instead of writing an empty value.
            if (!avatarUrl.isNullOrBlank()) putString(KEY_USER_AVATAR, avatarUrl) else remove(KEY_USER_AVATAR)
            apply()
        }
    }

    /** Removes the stored email from secure prefs. */
    fun clearUserEmail() {
        prefs?.edit()?.remove(KEY_USER_EMAIL)?.apply()
    }

    fun deleteLastLoggedInUserId() {
        prefs?.edit()?.remove(KEY_LAST_LOGGED_IN_USER_ID)?.apply()
    }

    /**
     * clear() removes every auth key, including the avatar, the placeholder flag and the last
     * logged-in id.
     */
    fun clear() {
        prefs?.edit()?.apply {
            remove(KEY_AUTH_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_USER_EMAIL)
            remove(KEY_USER_NAME)
            remove(KEY_IS_DEVICE_ACCOUNT)
            remove(KEY_REGISTRATION_TYPE)
            remove(KEY_LAST_LOGGED_IN_USER_ID)
            remove(KEY_USER_LOGGED_OUT)
            remove(KEY_USER_AVATAR)
            remove(KEY_EMAIL_IS_PLACEHOLDER)
            apply()
        }
        // The mirrored id is cleared even when prefs was never initialized.
        MmkvManager.encodeMirroredUserId(null)
        // Deselect the service config; failures are ignored.
        runCatching { StuckConfigRecovery.deselectServiceConfig("account_cleared") }
    }

    /**
     * Unlike clear(), this also keeps the avatar, the placeholder flag and the logged-out flag.
     */
    fun clearTokenOnly() {
        prefs?.edit()?.apply {
            remove(KEY_AUTH_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_USER_EMAIL)
            remove(KEY_USER_NAME)
            remove(KEY_IS_DEVICE_ACCOUNT)
            remove(KEY_REGISTRATION_TYPE)
            // LAST_LOGGED_IN_USER_ID is kept.
            apply()
        }
        MmkvManager.encodeMirroredUserId(null)
        // Deselect the service config; failures are ignored.
        runCatching { StuckConfigRecovery.deselectServiceConfig("logout") }
    }
}
