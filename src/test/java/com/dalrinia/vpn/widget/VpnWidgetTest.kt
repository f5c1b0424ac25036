package com.dalrinia.vpn.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.runRequestedVpnService
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.VpnConsentGateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnWidgetTest {
    @After fun forget() = freshInstall()

    @Test
    fun widgetShowsTunnelStateAndIpAndItsToggleConnectsAndDisconnects() {
        val app = RuntimeEnvironment.getApplication()
        signedInDevice()
        // The VPN disclosure was accepted once (Agree on the consent gate).
        Robolectric.buildActivity(VpnConsentGateActivity::class.java).setup().get().btnAgree.performClick()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(VpnWidgetProviderMedium::class.java, R.layout.widget_vpn_medium)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        fun tapToggle() {
            widgets.getViewFor(id).findViewById<View>(R.id.widget_toggle_button).performClick()
            val tap = shadowOf(app).nextStartedActivity
            assertEquals(WidgetActionActivity::class.java.name, tap.component?.className)
            Robolectric.buildActivity(WidgetActionActivity::class.java, tap).create()
        }
        awaitMain(20_000) { text(R.id.widget_status_text) == app.getString(R.string.widget_status_off) && text(R.id.widget_ip_vpn) != "—" }

        tapToggle()
        runRequestedVpnService()
        awaitMain(20_000) { text(R.id.widget_status_text) == app.getString(R.string.widget_status_asmo_on) && text(R.id.widget_toggle_button) == app.getString(R.string.widget_disconnect) }

        tapToggle()
        awaitMain(20_000) { !TrustTunnelServiceManager.isRunning() && text(R.id.widget_status_text) == app.getString(R.string.widget_status_off) }
    }
}
