package com.dalrinia.vpn.handler

import com.dalrinia.vpn.subscription.VpnLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationSwitchRulesTest {
    private val rules = LocationSwitchRules.INSTANCE
    private fun loc(group: String, selectable: Boolean) =
        VpnLocation(1, group, null, null, null, null, null, null, null, isSelectable = selectable)

    @Test
    fun pickNeedsASelectableLocationOfTheGroupAndNoRotation() {
        val list = listOf(loc("DE", false), loc("nl", true))
        assertTrue(rules.pickAllowed(list, false, "NL"))
        assertFalse(rules.pickAllowed(list, false, "de"))
        assertFalse(rules.pickAllowed(list, true, "NL"))
        assertFalse(rules.pickAllowed(list, false, " "))
    }

    @Test
    fun refreshWaitKeepsReserveAndCap() {
        assertEquals(5000, rules.pickRefreshMs(8000))
        assertEquals(2500, rules.pickRefreshMs(3500))
        assertEquals(0, rules.pickRefreshMs(1800))
    }

    @Test
    fun refusalCodeReadsForbiddenAndNonEmpty2xxBodies() {
        assertEquals("location_busy", rules.refusalCode(403, false, "  Location_Busy ", "x", null))
        assertEquals("assigned_by_system", rules.refusalCode(403, false, null, null, "LOCATION_LOCKED_FOR_FREE"))
        assertEquals("unknown", rules.refusalCode(403, false, null, "", null))
        assertNull(rules.refusalCode(200, false, null, null, null))
        assertNull(rules.refusalCode(500, false, "boom", null, null))
        assertNull(rules.refusalCode(403, true, "busy", null, null))
        assertEquals(LocationProbe.ANSWERED, rules.probeOutcome(1, 2, 3))
        assertEquals(LocationProbe.DEAD, rules.probeOutcome(0, 1, 3))
    }
}
