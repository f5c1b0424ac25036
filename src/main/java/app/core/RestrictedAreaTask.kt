/*
 * Runs one operation chosen by caseIndex: listing installed apps, or starting or stopping the
 * tunnel service through TrustTunnelServiceManager. Case 0 returns a list of AppInfo, case 1 and
 * the else branch return what the start call yields, and the other cases return Unit. Callers must
 * cast the Any? result to match the index they passed.
 */
package app.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import com.dalrinia.transport.dto.AppInfo
import com.dalrinia.vpn.handler.TrustTunnelServiceManager

class RestrictedAreaTask(
    private val caseIndex: Int,
    private val context: Context
) {

    // caseIndex selects which task this instance runs.
    suspend fun run(): Any? {
        when (caseIndex) {
            0 -> {
                // GET_PERMISSIONS fills requestedPermissions, which the INTERNET filter below
                // relies on.
                val pm: PackageManager = context.packageManager
                val packages: List<PackageInfo> =
                    pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
                val result = ArrayList<AppInfo>()
                for (pack: PackageInfo in packages) {
                    val appInfo: ApplicationInfo = pack.applicationInfo ?: continue
                    // A package that declares no permissions is treated as an empty array, so the
                    // INTERNET check drops it.
                    val reqPermissions = pack.requestedPermissions ?: emptyArray()
                    if (android.Manifest.permission.INTERNET !in reqPermissions) continue
                    // The infix and binds tighter than >, so this tests whether the FLAG_SYSTEM
                    // bit is set.
                    val isSystemApp = appInfo.flags and ApplicationInfo.FLAG_SYSTEM > 0
                    // System apps are kept only if they have a launch intent; non-system apps skip
                    // this check.
                    if (isSystemApp && pm.getLaunchIntentForPackage(pack.packageName) == null)
                        continue
                    result.add(
                        AppInfo(
                            appInfo.loadLabel(pm).toString(),
                            pack.packageName,
                            appInfo.loadIcon(pm) ?: continue,
                            isSystemApp,
                            0
                        )
                    )
                }
                return result
            }
            1 -> return TrustTunnelServiceManager.startService(context)
            2 -> {
                // Cases 2, 5 and 8 differ only in the reason string passed to stopService and in
                // whether errors are caught.
                TrustTunnelServiceManager.stopService(context, "init_swap_to_bundle")
                return Unit
            }
            // These four indices start the service but return Unit, unlike case 1, which returns
            // the start result.
            3, 4, 6, 7 -> {
                TrustTunnelServiceManager.startService(context)
                return Unit
            }
            5 -> {
                // A failing stop in case 5 is swallowed, and Unit is returned either way.
                try {
                    TrustTunnelServiceManager.stopService(context, "k3_cancelled")
                    return Unit
                } catch (_: Exception) {
                    return Unit
                }
            }
            8 -> {
                TrustTunnelServiceManager.stopService(context, "personal_config_received")
                return Unit
            }
            else -> {
                // Covers every index not listed, negatives included; a failed start is logged as a
                // warning instead of propagating.
                return try {
                    TrustTunnelServiceManager.startService(context)
                } catch (e: Exception) {
                    Log.w(
                        "RestrictedAreaInit",
                        "teardownApiRecovery: user-tunnel restart failed: ${e.message}"
                    )
                }
            }
        }
    }
}
