package com.dalrinia.vpn.ui

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.SignedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BypassZonesTest {
    @get:Rule val device = SignedInDevice()

    @Test
    fun bypassSettingsAreSavedOnTheBackend() {
        val token = device.signIn()
        val screen = Robolectric.buildActivity(BypassZonesActivity::class.java).setup().get()
        awaitMain { screen.allZones.isNotEmpty() && screen.allSites.isNotEmpty() }
        screen.findViewById<LinearLayout>(R.id.zonesList).getChildAt(0).performClick()
        screen.findViewById<EditText>(R.id.etDomain).apply { setText("Example.org"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        screen.findViewById<SwitchCompat>(R.id.switchBypass).performClick()
        awaitMain {
            val saved = runBlocking { ApiService.getBypassSettings(token) }
            saved.enabled && saved.zones == listOf("ru") && saved.domains == listOf("example.org")
        }
    }
}
