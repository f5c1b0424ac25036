package app.core

import android.content.Context
import android.content.Intent
import com.dalrinia.vpn.ui.AsmoAuthActivity

/** The sign-in screen in link mode: a Google or ID sign-in there is linked to the current account. */
object GoogleLinkContracts {
    fun create(context: Context): Intent = Intent(context, AsmoAuthActivity::class.java).putExtra("asmoauth.link_mode", true)
}
