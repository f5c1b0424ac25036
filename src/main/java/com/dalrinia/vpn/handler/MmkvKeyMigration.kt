/*
 * Moves each store named in ids from legacyKey to a random key that MmkvKeyWrapper wraps into
 * wrapped.bin, with progress kept as files in dir. migrate runs migrateLocked under a thread lock
 * and a file lock, then queues its outcome in the reports file. Callers drain that queue with
 * pendingReports and then markReported. keyFor tells which key an id must be opened with,
 * depending on whether its migrated_ marker exists.
 */
package com.dalrinia.vpn.handler

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.SecureRandom

class MmkvKeyMigration @JvmOverloads constructor(
    private val dir: File,
    private val wrapper: MmkvKeyWrapper,
    private val backend: MmkvRekeyBackend,
    private val ids: List<String>,
    private val legacyKey: String,
    private val maxAttempts: Int = 5,
) {
    /**
     * Gone means no wrapped file or MmkvKeyGone from unwrap. Transient is any other unwrap failure
     * and is answered with KEYSTORE_FAIL.
     */
    sealed class KeyState {
        class Key(val value: String) : KeyState()
        object Gone : KeyState()
        object Transient : KeyState()
    }

    companion object {
        private val PROCESS_LOCK = Any()
        /**
         * Gives 16 characters, each with a code from 33 to 126, so printable ASCII without space.
         */
        fun randomKey(random: SecureRandom = SecureRandom()): String =
            buildString { repeat(16) { append((33 + random.nextInt(94)).toChar()) } }
    }

    /**
     * Volatile so that keyFor on another thread sees a key loaded or created under the lock;
     * recoverLostKey clears it.
     */
    @Volatile private var cachedKey: String? = null
    private val wrappedFile get() = File(dir, "wrapped.bin")
    private val attemptsFile get() = File(dir, "attempts")
    private val reportedFile get() = File(dir, "reported")
    private val reportsFile get() = File(dir, "reports")
    private fun marker(id: String) = File(dir, "migrated_$id")

    /**
     * Readers see either the old file or the whole new text. If the rename fails, the temp file is
     * removed and IOException is thrown.
     */
    private fun writeAtomic(file: File, value: String) {
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeText(value)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw java.io.IOException("rename failed")
        }
    }

    /**
     * Any failure gives null. The key is cached only after the wrapped file is in place.
     */
    private fun createKey(): String? {
        val k = randomKey()
        return try {
            val tmp = File(dir, "wrapped.tmp")
            tmp.writeBytes(wrapper.wrap(k.toByteArray(Charsets.UTF_8)))
            if (!tmp.renameTo(wrappedFile)) return null
            cachedKey = k
            k
        } catch (_: Exception) {
            null
        }
    }

    private fun loadKey(): KeyState {
        cachedKey?.let { return KeyState.Key(it) }
        val f = wrappedFile
        if (!f.exists()) return KeyState.Gone
        return try {
            val k = String(wrapper.unwrap(f.readBytes()), Charsets.UTF_8)
            cachedKey = k
            KeyState.Key(k)
        } catch (_: MmkvKeyGone) {
            KeyState.Gone
        } catch (_: Exception) {
            KeyState.Transient
        }
    }

    @Throws(IOException::class)
    private fun <T> locked(g: () -> T): T = synchronized(PROCESS_LOCK) {
        dir.mkdirs()
        RandomAccessFile(File(dir, "lock"), "rw").use { raf ->
            raf.channel.lock().use { g() }
        }
    }

    fun keyFor(id: String): String? {
        // An id without a marker is still under the legacy key. After migration, this gives null
        // while the new key is Gone or Transient.
        if (!marker(id).exists()) return legacyKey
        return (loadKey() as? KeyState.Key)?.value
    }

    @Throws(IOException::class)
    fun migrate(): MmkvKeyOutcome = locked { migrateLocked().also { recordOutcome(it) } }

    private fun migrateLocked(): MmkvKeyOutcome {
        val pending = ids.filterNot { marker(it).exists() }
        // partial is true when some ids are done. For ids [a,b] with only a marked, pending is
        // [b]; if the key is then Gone, a is under an unreadable key, so all stores are wiped.
        val partial = pending.size < ids.size
        val key = loadKey()
        if (pending.isEmpty()) {
            return when (key) {
                is KeyState.Key -> MmkvKeyOutcome.ALREADY
                KeyState.Gone -> recoverLostKey()
                KeyState.Transient -> MmkvKeyOutcome.KEYSTORE_FAIL
            }
        }
        val attempts = readAttempts()
        // The count grows once per run that gets past the key checks and resets only on full
        // success, so with maxAttempts 5, five runs without OK give GAVE_UP.
        if (attempts >= maxAttempts) return MmkvKeyOutcome.GAVE_UP
        val k = when (key) {
            is KeyState.Key -> key.value
            KeyState.Transient -> return MmkvKeyOutcome.KEYSTORE_FAIL
            KeyState.Gone -> if (partial) return recoverLostKey()
                             else createKey() ?: return MmkvKeyOutcome.KEYSTORE_FAIL
        }
        // Written before the backend is touched, so a run that stops partway still counts.
        writeAttempts(attempts + 1)
        var allOk = true
        for (id in pending) {
            val pendFile = File(dir, "pending_$id")
            if (pendFile.exists() && pendFile.readText().trim().isEmpty()) pendFile.delete()
            // The pending file holds the legacy fingerprint taken before reKey. An earlier run may
            // already have re-keyed, so isOn is tried first; otherwise it re-keys only if the
            // store still matches that fingerprint.
            val ok = if (pendFile.exists()) {
                val token = pendFile.readText()
                backend.isOn(id, k, token) ||
                    (backend.fingerprint(id, legacyKey) == token && backend.reKey(id, legacyKey, k))
            } else {
                val fp = backend.fingerprint(id, legacyKey)
                if (fp == null) false else { writeAtomic(pendFile, fp); backend.reKey(id, legacyKey, k) }
            }
            if (ok) { marker(id).writeText("1"); pendFile.delete() } else allOk = false
        }
        return if (!allOk) MmkvKeyOutcome.PARTIAL else { writeAttempts(0); MmkvKeyOutcome.OK }
    }

    @Throws(IOException::class)
    fun pendingReports(): List<String> = locked { readReports() }

    private fun readReports(): List<String> =
        if (reportsFile.exists())
            reportsFile.readLines(Charsets.UTF_8).map { it.trim() }.filter { it.isNotEmpty() }
        else emptyList()

    @Throws(IOException::class)
    fun markReported(reports: List<String>): Unit = locked {
        if (reports.isEmpty()) return@locked
        val remaining = readReports()
        // The sent prefix is dropped only when the queue starts with exactly those reports: queue
        // [PARTIAL, OK] and reports [PARTIAL] leave [OK].
        val next = if (remaining.take(reports.size) == reports) remaining.drop(reports.size) else remaining
        // Kept so that recordOutcome can skip a repeat after the queue empties.
        reportedFile.writeText(reports.last())
        if (next.isEmpty()) reportsFile.delete() else reportsFile.writeText(next.joinToString("\n", postfix = "\n"))
    }

    /**
     * A missing or unparsable count reads as 0.
     */
    private fun readAttempts(): Int = if (attemptsFile.exists()) attemptsFile.readText().trim().toIntOrNull() ?: 0 else 0
    private fun writeAttempts(v: Int) = attemptsFile.writeText("$v")

    private fun recoverLostKey(): MmkvKeyOutcome {
        for (id in ids) backend.wipe(id)
        // Every file except the held lock is deleted, markers included, so the next migrate finds
        // all ids pending, with partial false, and creates a fresh key.
        dir.listFiles()?.forEach { if (it.name != "lock") it.delete() }
        cachedKey = null
        return MmkvKeyOutcome.KEY_LOST
    }

    private fun recordOutcome(outcome: MmkvKeyOutcome) {
        // ALREADY is never queued.
        if (outcome == MmkvKeyOutcome.ALREADY) return
        val last = readReports().lastOrNull() ?: if (reportedFile.exists()) reportedFile.readText().trim() else null
        // An outcome equal to the newest queued report is not queued again. With an empty queue,
        // it is compared with the one last marked reported.
        if (last == outcome.name) return
        reportsFile.appendText(outcome.name + "\n", Charsets.UTF_8)
    }
}
