package com.dalrinia.vpn.handler

import android.os.SystemClock
import com.google.gson.Gson

/**
 * Журнал последней попытки подключения к relay: после запуска ядра собирает строки его лога,
 * отмечает подключение, ошибки авторизации и строки ошибок и сохраняет сводку в MMKV.
 */
@Suppress("detekt:TooManyFunctions")
object RelayAttemptLog {
    private const val KEY = "tt_relay_attempt_v1"

    // Сколько ещё принимать строки лога после подключения.
    const val AFTER_CONNECTED_MS = 60_000L

    // Предел длины текста ошибок в сводке.
    const val ERROR_TEXT_MAX = 1000

    /** Сводка последней попытки, сохраняемая через MMKV. */
    data class Snapshot(
        // Время от строки «Selected endpoint» до подключения.
        val handshakeMs: Long? = null,
        // Было ли подключение за этот запуск.
        val connected: Boolean = false,
        // Встретилась ли в логе ошибка авторизации.
        val auth: Boolean = false,
        // Строки ошибок без повторов, склеенные через SEP; самые старые отбрасываются сверх ERROR_TEXT_MAX.
        val errors: String? = null,
    )

    class Recorder(
        private val clock: () -> Long,
    ) {
        private var closeAt: Long? = null
        private var selectedAt: Long? = null
        private var auth = false
        private var connected = false
        private var handshakeMs: Long? = null
        private val errors = ArrayDeque<String>()

        @Volatile
        private var active = false

        @Synchronized
        fun onRaise() {
            active = true
            closeAt = null
            selectedAt = null
            auth = false
            connected = false
            handshakeMs = null
            errors.clear()
        }

        /** Продлевает окно приёма строк; true только при первом подключении за запуск. */
        @Synchronized
        fun onConnected(): Boolean {
            if (!active) return false
            // Every connected event pushes the window out. Connected at 10_000 ms means lines are
            // taken until 70_000 ms.
            closeAt = clock() + AFTER_CONNECTED_MS
            if (connected) return false
            connected = true
            // This is null if "Selected endpoint" came after the connection or never came.
            // Selected at 2_000 and connected at 2_350 gives 350.
            handshakeMs = selectedAt?.let { clock() - it }
            return true
        }

        /** Возвращает true, если сводка изменилась и её надо сохранить. */
        fun onLine(
            forceError: Boolean,
            message: String,
        ): Boolean {
            // This reads the volatile flag without the lock, so idle lines skip locking. It stays
            // false after the window closes until the next onRaise.
            if (!active) return false
            synchronized(this) {
                val due = closeAt
                // closeAt is set only by onConnected, so lines before the connection are taken
                // with no time limit.
                if (due != null && clock() >= due) {
                    // Окно после подключения истекло: дальше строки не принимаем.
                    active = false
                    return false
                }
                if (selectedAt == null && message.contains("Selected endpoint")) {
                    selectedAt = clock()
                }
                // This is true only on the first auth match, so an auth line triggers a save once
                // per start.
                val isAuth = !auth && AUTH_MARKS.any { message.contains(it) }
                if (isAuth) auth = true
                // Duplicates are compared on the truncated text, so messages sharing their first
                // 1000 chars count as one. Classification below still uses the full message.
                val line = message.take(ERROR_TEXT_MAX)
                if (!isErrorLine(forceError, message, connected) ||
                    errors.contains(line)
                ) {
                    return isAuth
                }
                errors.addLast(line)
                // Учитываем разделители, которые добавит joinToString.
                while (errors.size > 1 &&
                    errors.sumOf(String::length) +
                    SEP.length * (errors.size - 1) >
                    ERROR_TEXT_MAX
                ) {
                    errors.removeFirst()
                }
                return true
            }
        }

        @Synchronized
        fun snapshot(): Snapshot =
            Snapshot(
                handshakeMs = handshakeMs,
                connected = connected,
                auth = auth,
                errors = if (errors.isEmpty()) null else errors.joinToString(SEP),
            )
    }

    private val recorder = Recorder { SystemClock.elapsedRealtime() }

    fun onRaiseStarted() {
        // Новый запуск ядра: сбрасываем запись и сохранённую сводку.
        recorder.onRaise()
        // The stored value is cleared after the reset, so read() gives null until the first save
        // of this start.
        clear()
    }

    fun onConnected() {
        if (recorder.onConnected()) save()
    }

    fun onLine(
        forceError: Boolean,
        message: String,
    ) {
        if (recorder.onLine(forceError, message)) {
            save()
        }
    }

    fun read(): Snapshot? =
        try {
            // clear() writes an empty string, so a blank value means no summary.
            MmkvManager.decodeSettingsString(KEY)?.takeIf { it.isNotBlank() }?.let {
                gson.fromJson(it, Snapshot::class.java)
            }
        } catch (e: Exception) {
            null
        }

    fun clear() {
        try {
            MmkvManager.encodeSettings(KEY, "")
        } catch (e: Exception) {
        }
    }

    // После подключения ошибкой считается только конец сессии, до него — любой маркер ошибки или forceError.
    internal fun isErrorLine(
        forceError: Boolean,
        message: String,
        connected: Boolean = false,
    ): Boolean = if (connected) SESSION_END_MARKS.any { message.contains(it) } else forceError || ERROR_MARKS.any { message.contains(it) }

    private fun save() {
        try {
            MmkvManager.encodeSettings(KEY, gson.toJson(recorder.snapshot()))
        } catch (e: Exception) {
        }
    }

    private val ERROR_MARKS =
        listOf(
            "Failed: ",
            "Failed to ",
            "None of the endpoints",
            "terminated with error",
            "Timed out",
        )

    private val AUTH_MARKS =
        listOf(
            "Proxy authentication required",
            "Authorization Required",
        )

    private val SESSION_END_MARKS =
        listOf(
            "Server session terminated",
            "terminated with error",
        )

    private val gson = Gson()

    private const val SEP = " | "
}
