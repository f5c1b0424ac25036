package com.dalrinia.vpn.widget

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import com.dalrinia.vpn.handler.V2RayServiceManager

/** Invisible trampoline for the widget buttons: refresh re-fetches, toggle stops or starts the VPN (asking consent first). */
class WidgetActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent?.action) {
            "com.dalrinia.vpn.widget.ACTION_REFRESH" -> VpnWidgetProvider.forceRefresh(this)
            "com.dalrinia.vpn.widget.ACTION_TOGGLE" -> {
                val consent = if (V2RayServiceManager.isRunningPersistent()) null else VpnService.prepare(this)
                if (consent != null) {
                    startActivityForResult(consent, REQUEST_CONSENT)
                    return
                }
                VpnWidgetProvider.toggleVpn(this)
            }
        }
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CONSENT && resultCode == RESULT_OK) VpnWidgetProvider.toggleVpn(this)
        finish()
    }

    private companion object { const val REQUEST_CONSENT = 1 }
}
