package com.dalrinia.vpn.ui

import android.view.View
import com.dalrinia.vpn.awaitMain
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIChatTest {
    /** AI chat: a sent message gets the backend's reply. */
    @Test
    fun aiChatShowsReply() {
        startMainScreen()
        val chat = Robolectric.buildActivity(AIChatActivity::class.java).setup().get()
        val f = chat.supportFragmentManager.fragments.first { it is AIChatFragment } as AIChatFragment
        f.binding.input.setText("Why is my speed slow?")
        f.binding.sendButton.performClick()
        awaitMain { f.binding.recycler.showsText("Try another location, or run the speed test from the menu.") }
        assertFalse(f.binding.progress.visibility == View.VISIBLE)
    }
}
