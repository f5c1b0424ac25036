package com.dalrinia.vpn.handler

import android.content.Context

/**
 * Ручное переключение на другой сервер.
 */
internal suspend fun runManualSwitch(context: Context) {
    // Suspends until trySwitch returns; the manual path adds nothing of its own.
    AutoFailoverManager.trySwitch(context)
}
