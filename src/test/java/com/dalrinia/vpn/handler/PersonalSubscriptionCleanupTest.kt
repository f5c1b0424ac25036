package com.dalrinia.vpn.handler

import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.transport.dto.SubscriptionItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalSubscriptionCleanupTest {
    /** Two copies of the personal subscription: one is pruned, and a server the user picked from another subscription stays selected. */
    @Test
    fun pruneKeepsASelectionOutsideThePersonalSubscriptions() {
        for (id in listOf("p1", "p2")) {
            MmkvManager.encodeSubscription(id, SubscriptionItem(remarks = id, url = "https://cabinet.test/sub/$id", isProtected = true))
            MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.TRUSTTUNNEL).apply { subscriptionId = id })
        }
        MmkvManager.encodeSubscription("own", SubscriptionItem(remarks = "own", url = "https://own.test/sub"))
        val picked = MmkvManager.encodeServerConfig("", ProfileItem.create(EConfigType.TRUSTTUNNEL).apply { subscriptionId = "own" })
        MmkvManager.setSelectServer(picked)
        assertEquals(1, PersonalSubscriptionCleanup.prune())
        assertEquals(picked, MmkvManager.getSelectServer())
    }
}
