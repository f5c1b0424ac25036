package com.dalrinia.vpn

import android.Manifest
import android.content.Intent
import com.dalrinia.vpn.ui.InitSetupActivity
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * A fresh install on a device with a network, the VPN permission held (VpnService.prepare answers
 * null) and notifications allowed, set up the way the app's first start does it: InitSetupActivity
 * signs the device in at the backend stand-in and imports its servers. Returns the Intent it opens
 * the main screen with.
 */
fun signedInDevice(): Intent {
    TestBackend.backend
    val app = RuntimeEnvironment.getApplication()
    freshInstall()
    setAndroidId("dev" + System.nanoTime())
    goOnline()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    ShadowVpnService.setPrepareResult(null)
    val setup = Robolectric.buildActivity(InitSetupActivity::class.java, Intent().putExtra("auth_method", "device")).setup().get()
    var main: Intent? = null
    awaitMain(30_000) { main = shadowOf(setup).nextStartedActivity; main != null }
    return main!!
}

/** Forgets what earlier tests of this JVM stored: the MMKV stand-in's open stores, the sign-in and the tunnel state. */
fun freshInstall() {
    val open = MMKV::class.java.getDeclaredField("open").apply { isAccessible = true }.get(null) as Map<*, *>
    // the app's background work may open a store meanwhile: MMKV opens them under its class lock
    synchronized(MMKV::class.java) { open.values.toList() }.forEach { (it as MMKV).clearAll() }
    SecureAuthStore.ensureInitialized(RuntimeEnvironment.getApplication())
    SecureAuthStore.clear()
    TrustTunnelServiceManager.resetState()
    TrustTunnelServiceManager.resetStartDebounce()
}

/** Runs the service the app asked Android to start, which is the VPN service, created and started as Android does. */
fun runRequestedVpnService(): ServiceController<TrustTunnelVpnService> {
    var start: Intent? = null
    awaitMain(20_000) { start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService; start != null }
    assertEquals(TrustTunnelVpnService::class.java.name, start!!.component?.className)
    return Robolectric.buildService(TrustTunnelVpnService::class.java, start).create().startCommand(0, 1)
}
