package com.dalrinia.vpn.site

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dalrinia.vpn.ui.SimpleConnectActivity

/**
 * Entry of a tab (EXTRA_OPEN_TAB) from another screen's bottom bar: hands over to the main screen,
 * which opens the tab through its deep-link extra. Protection has no deep link, so it lands on home.
 */
class KioskMainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = when (intent.getStringExtra(EXTRA_OPEN_TAB)) {
            TAB_SETTINGS -> "dalrinia://settings"
            TAB_SPEED_TEST -> "dalrinia://speedtest"
            else -> "dalrinia://home"
        }
        startActivity(Intent(this, SimpleConnectActivity::class.java).putExtra("deep_link", link)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    companion object {
        const val EXTRA_OPEN_TAB = "open_tab"
        const val TAB_PROTECTION = "protection"
        const val TAB_SETTINGS = "settings"
        const val TAB_SPEED_TEST = "speed_test"
    }
}
