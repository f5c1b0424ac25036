package com.dalrinia.vpn.handler

import android.content.Context
import com.dalrinia.transport.dto.ProfileItem

/**
 * Применяет переключение на новый сервер: стартует нужный сервис (TT / Xray)
 * и сообщает о переключении через onServerSwitched.
 */
internal suspend fun applyServerSwitch(
    targetIsTrustTunnel: Boolean,
    context: Context,
    guid: String,
    config: ProfileItem
) {
    // Only the target service is started; the other one is not touched here.
    if (targetIsTrustTunnel) {
        TrustTunnelServiceManager.startService(context, guid)
    } else {
        V2RayServiceManager.startVService(context)
    }
    // The callback may be unset, in which case it is skipped; it gets the guid and the profile.
    AutoFailoverManager.onServerSwitched?.invoke(guid, config)
}
