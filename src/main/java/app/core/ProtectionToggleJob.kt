/*
 * Turns one protection kind on or off through ProtectionSync and tags the change with the source
 * "tab".
 */
package app.core

import android.content.Context

import com.dalrinia.vpn.handler.ProtectionKind
import com.dalrinia.vpn.handler.ProtectionSync

class ProtectionToggleJob(val context: Context, val kind: ProtectionKind, val enable: Boolean) {
    suspend fun run() = ProtectionSync.toggle(context, kind, enable, "tab")
}
