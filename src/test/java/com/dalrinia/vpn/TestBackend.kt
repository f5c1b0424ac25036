package com.dalrinia.vpn

import android.os.Looper
import backend.Backend
import java.net.URI
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The backend stand-in that all tests share, on the port of the `api.base.url` setting (pom.xml). */
object TestBackend {
    val backend: Backend by lazy { Backend.start(URI(System.getProperty("api.base.url")).port) }
}

/** Runs the main looper until [done] holds (the app's work on IO threads posts back to it), or fails after [timeoutMs];
 *  its clock moves with the wall clock, so the app's delays on the main thread pass. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
        Thread.sleep(20)
    }
}
