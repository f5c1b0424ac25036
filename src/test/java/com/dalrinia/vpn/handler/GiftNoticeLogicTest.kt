package com.dalrinia.vpn.handler

import com.dalrinia.vpn.subscription.GiftNotice
import org.junit.Assert.assertEquals
import org.junit.Test

class GiftNoticeLogicTest {
    @Test
    fun queueKeepsServerOrderDropsFinishedBlankAndRepeatedNotices() {
        val queue = GiftNoticeLogic.mergeQueue(
            listOf(
                GiftNotice(id = "b", title = "Gift sent"),
                GiftNotice(id = "a", message = "Redeemed"),
                GiftNotice(id = "b", title = "again"),
                GiftNotice(id = "done", title = "seen before"),
                GiftNotice(id = "empty", title = " "),
                GiftNotice(id = " ", title = "no id"),
            ),
            setOf("done"),
        )
        assertEquals(listOf("b", "a"), queue.map { it.id })
        assertEquals("Gift sent", queue[0].title)
    }
}
