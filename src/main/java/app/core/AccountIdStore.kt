package app.core

import android.content.Context
import com.dalrinia.vpn.subscription.SecureAuthStore

/** The signed-in account id that a purchase carries as its obfuscated account id; null when signed out. */
object AccountIdStore {
    @JvmStatic
    fun getAccountId(context: Context): String? {
        SecureAuthStore.ensureInitialized(context)
        return SecureAuthStore.getUserId()?.toString()
    }
}
