package com.dalrinia.vpn.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.site.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AIChatTest {
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** AI chat: a sent message gets the backend's reply. */
    @Test
    fun aiChatShowsReply() {
        startMainScreen()
        val chat = Robolectric.buildActivity(AIChatActivity::class.java).setup().get()
        val f = chat.supportFragmentManager.fragments.first { it is AIChatFragment } as AIChatFragment
        f.binding.input.setText("Why is my speed slow?")
        f.binding.sendButton.performClick()
                awaitMain { texts(f.binding.recycler).contains("Try another location, or run the speed test from the menu.") }
        assertFalse(f.binding.progress.visibility == View.VISIBLE)
    }
}
