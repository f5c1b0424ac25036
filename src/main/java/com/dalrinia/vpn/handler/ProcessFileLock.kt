package com.dalrinia.vpn.handler

import android.util.Log

import app.core.appContext
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock

/**
 * Cross-process exclusive file lock backed by FileLock on a file inside
 * filesDir.
 *
 * Re-entrant within the same process: nested calls with the same name on the
 * same thread do not attempt to re-acquire the OS lock.
 */
object ProcessFileLock {

    private const val TAG = "ProcessFileLock"
    private val depth = ThreadLocal<MutableMap<String, Int>>()
    private val held = ThreadLocal<Pair<RandomAccessFile, FileLock>>()

    /**
     * Acquire an exclusive cross-process lock on `{filesDir}/${name}.lock`,
     * run block, then release. If the lock cannot be acquired within
     * [timeoutMs], or the wait is interrupted, the block runs unlocked.
     *
     * Re-entrant: nested calls with the same name on the same thread skip OS lock acquisition.
     */
    fun <T> withLock(name: String, timeoutMs: Long = 30_000L, block: () -> T): T {
        val counts = depth.get() ?: mutableMapOf<String, Int>().also { depth.set(it) }
        val d = counts[name] ?: 0
        // A nested call only counts depth and restores it afterwards, so the outer call still owns
        // the release.
        if (d > 0) {
            counts[name] = d + 1
            return try { block() } finally { counts[name] = d }
        }

        val file = RandomAccessFile(File(appContext.filesDir, "$name.lock"), "rw")
        val deadline = System.currentTimeMillis() + timeoutMs
        var lock: FileLock? = null
        while (true) {
            // tryLock returns null while another process holds the lock. It throws if another
            // thread in this process holds one on the same file, and runCatching turns that into
            // null so the loop keeps polling.
            lock = runCatching { file.channel.tryLock() }.getOrNull()
            if (lock != null) break
            if (System.currentTimeMillis() > deadline) {
                Log.w(TAG, "$name: lock not acquired in ${timeoutMs}ms \u2014 proceeding unlocked")
                break
            }
            try {
                Thread.sleep(100)
            } catch (_: InterruptedException) {
                break
            }
        }

        val outerHeld = held.get()
        counts[name] = 1
        // Stays null when the block runs unlocked.
        held.set(if (lock != null) Pair(file, lock) else null)
        return try {
            block()
        } finally {
            counts.remove(name)
            held.set(outerHeld)
            // Release errors are swallowed so they cannot replace an exception thrown by the
            // block.
            runCatching { lock?.release() }
            runCatching { file.close() }
        }
    }
}
