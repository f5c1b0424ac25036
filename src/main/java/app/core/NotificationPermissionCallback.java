/*
 * Receives a notification permission result as a Boolean and logs it as a grant or denial under
 * the "notification" name.
 */
package app.core;

import com.dalrinia.vpn.ui.InitSetupActivity;

public final class NotificationPermissionCallback implements ActivityResultCallback2 {
    @Override
    public final void onActivityResult(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        int i = InitSetupActivity.$stable;
        AnalyticsLogger.logPermissionGrant("notification", booleanValue);
    }
}
