package com.dalrinia.vpn.ui

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.SignedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiDeviceInfo
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.getUserDevices
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @get:Rule val device = SignedInDevice()

    @Test
    fun userRemovesAnotherDeviceOfTheAccount() {
        val token = device.signIn()
        val tablet = "tablet-" + System.nanoTime()
        // The account's second device: a device sign-in joins the last account. (Retried: a subscription
        // refresh of the app may route the shared client through its bundled proxy for a moment.)
        awaitMain { runCatching { runBlocking { ApiService.authDevice(tablet) } }.getOrNull()?.success == true }
        val screen = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        awaitMain { (screen.adapter.items as List<*>).size == 2 }
        val row = (screen.adapter.items as List<*>).indexOfFirst { (it as ApiDeviceInfo).id == tablet }
        val list = screen.binding.rvDevices
        list.clickRow("Device") // lays the list out
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<android.view.View>(R.id.btnRemoveDevice)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { (screen.adapter.items as List<*>).size == 1 }
        assertEquals(listOf(false), runBlocking { ApiService.getUserDevices(token) }.devices.map { it.id == tablet })
    }
}
