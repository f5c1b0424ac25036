package app

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.core.ConnectButton
import com.dalrinia.vpn.ui.VpnFragment

/** Result callbacks of [VpnFragment]'s launchers; kind 4: the VPN consent gate came back, a granted consent connects. */
class ActivityResultHandler(private val fragment: VpnFragment, private val kind: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (kind == 4 && result.resultCode == Activity.RESULT_OK && fragment.context != null) {
            (fragment.vpnHandlerLazy.value as ConnectButton).onConnectClick()
        }
    }
}
