package com.dalrinia.vpn.ui

import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getVpnConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigImportTest {
    private fun open(intent: Intent) =
        Robolectric.buildActivity(UrlSchemeActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), UrlSchemeActivity::class.java)).setup()

    private fun servers() = MmkvManager.decodeServerList().mapNotNull { MmkvManager.decodeServerConfig(it) }

    /** Shares [link] with the app as text and returns the server it imports, found by [which]. */
    private fun importShared(link: String, which: (ProfileItem) -> Boolean): ProfileItem {
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link))
        awaitMain { servers().any(which) }
        return servers().first(which)
    }

    @Test
    fun sharedVlessLinkIsImportedIntoTheList() {
        val link = "vless://0b7c5f4e-7d2a-4c1e-9a51-2f6a1c9d3e11@vless.nodes.test:443?encryption=none&security=tls&sni=vless.nodes.test&type=ws&path=%2Fws#Shared%20node"
        val node = importShared(link) { it.remarks == "Shared node" }
        assertEquals("vless.nodes.test", node.server)
        assertEquals("443", node.serverPort)
    }

    @Test
    fun sharedLinkWithoutPortGetsPort443() {
        val node = importShared("trojan://secret@trojan.nodes.test?security=tls") { it.server == "trojan.nodes.test" }
        assertEquals("443", node.serverPort)
        assertEquals("trojan.nodes.test:443", node.remarks)
    }

    @Test
    fun sharedLinkKeepsAPlusInItsName() {
        assertEquals("Node+1", importShared("trojan://secret@plus.nodes.test:443?security=tls#Node%2B1") { it.server == "plus.nodes.test" }.remarks)
    }

    @Test
    fun installSubLinkAddsTheSubscriptionAndItsServers() {
        TestBackend.backend
        SecureAuthStore.ensureInitialized(RuntimeEnvironment.getApplication())
        SecureAuthStore.clear() // this install holds no account: the device sign-in below makes the friend's own
        val friend = runBlocking { ApiService.authDevice("friend-" + System.nanoTime()) }
        val subUrl = runBlocking { ApiService.getVpnConfig(friend.token!!) }.subscriptionUrl!!.substringBefore('#')
        open(Intent(Intent.ACTION_VIEW, Uri.parse("dalrinia://install-sub?url=" + Uri.encode(subUrl) + "#Friend")))
        awaitMain { MmkvManager.decodeSubscriptions().any { it.second.url == "$subUrl#Friend" } }
        val subId = MmkvManager.decodeSubscriptions().first { it.second.url == "$subUrl#Friend" }.first
        awaitMain { servers().filter { it.subscriptionId == subId }.map { it.remarks }.containsAll(listOf("Frankfurt", "Amsterdam")) }
    }
}
