package app.core

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.PermissionChecker

/** The app's own permission that guards its not-exported dynamic receivers. */
object ReceiverPermission {
    fun obtainAndCheck(context: Context): String {
        val permission = context.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
        if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            throw RuntimeException("Permission $permission is required by your application to receive broadcasts")
        }
        return permission
    }
}
