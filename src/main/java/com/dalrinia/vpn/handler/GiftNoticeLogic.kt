package com.dalrinia.vpn.handler

import com.dalrinia.vpn.subscription.GiftNotice
import com.dalrinia.vpn.subscription.GiftNoticeButton

/**
 * Pure model logic for the gift notice dialog.
 *
 * The server owns the text and buttons. The client maps each button action onto a known one and
 * uses remote art only when it passes [isHttps].
 */
object GiftNoticeLogic {

    /** Button actions the client recognizes. */
    const val ACTION_INVITE = "invite"
    const val ACTION_GIVE = "give"
    const val ACTION_ACTIVATE_SELF = "activate_self"
    const val ACTION_CLOSE = "close"

    private const val KIND_SENT = "sent"
    private const val KIND_REDEEMED = "redeemed"
    private const val KIND_RECEIVED_FRIEND = "received_friend"

    data class Fields(
        val subtitle: String?,
        val fromName: String?,
        val hint: String?,
        val reward: String?,
    )

    data class Button(val action: String, val text: String?)

    /**
     * Notices worth showing: each needs a non-blank id that is not in [finished] and some
     * non-blank text (`title`, `message`, `subtitle`, `hint` or `reward`).
     *
     * Entries with the same id are de-duplicated so the same notice is shown only once.
     */
    fun mergeQueue(remote: List<GiftNotice>?, finished: Set<String>): List<GiftNotice> {
        val source = remote ?: emptyList()
        val shown = source.filter {
            !it.id.isNullOrBlank() && it.id !in finished && hasContent(it)
        }
        val seen = HashSet<String?>()
        /**
         * add returns false for an id already seen, so the first occurrence wins and the server's
         * order is kept.
         */
        return shown.filter { seen.add(it.id) }
    }

    private fun hasContent(notice: GiftNotice): Boolean {
        // A notice carrying only a title still counts as having content.
        return listOf(notice.title, notice.message, notice.subtitle, notice.hint, notice.reward)
            .any { it != null && it.isNotBlank() }
    }

    /** True only for a non-blank value starting with `https://` (case-insensitive). */
    fun isHttps(value: String?): Boolean {
        val v = clean(value) ?: return false
        return v.startsWith("https://", ignoreCase = true)
    }

    fun artUrl(notice: GiftNotice): String? {
        // Prefer `imageUrl`, fall back to `tileImageUrl`, then to null (no art). Only https counts.
        return listOf(notice.imageUrl, notice.tileImageUrl).firstOrNull { isHttps(it) }?.trim()
    }

    fun hasBadge(kind: String?): Boolean = kind == KIND_SENT || kind == KIND_REDEEMED || kind == KIND_RECEIVED_FRIEND

    fun fields(notice: GiftNotice): Fields {
        val subtitle = clean(notice.subtitle)
        val hint = clean(notice.hint)
        val reward = clean(notice.reward)
        // fromName is dropped for every kind except received_friend, even when the server sends
        // it.
        val fromName = if (notice.kind == KIND_RECEIVED_FRIEND) clean(notice.fromName) else null

        // If the server sent any of the detailed fields, use them directly and DO NOT try to
        // infer anything from the `message`.
        if (subtitle != null || hint != null || reward != null) {
            return Fields(subtitle = subtitle, fromName = fromName, hint = hint, reward = reward)
        }

        // Otherwise split the `message`: its first line becomes the subtitle, the rest goes to
        // the reward for a sent notice and to the hint for any other kind.
        val (headline, body) = splitMessage(notice.message)
        // A null or unknown kind takes the hint branch.
        return if (notice.kind == KIND_SENT) {
            Fields(subtitle = headline, fromName = fromName, hint = null, reward = body)
        } else {
            Fields(subtitle = headline, fromName = fromName, hint = body, reward = null)
        }
    }

    fun buttons(notice: GiftNotice): List<Button> {
        // Map whatever action the server sent onto a known one; an unknown action falls back to a
        // simple close. If the server sent no buttons at all we still render a single close
        // button so the dialog is always dismissible.
        val mapped = (notice.buttons ?: emptyList()).map { button ->
            val action = when (button.action) {
                // Matching is exact and case-sensitive, so "Invite" falls back to close.
                ACTION_INVITE, ACTION_GIVE, ACTION_ACTIVATE_SELF, ACTION_CLOSE -> button.action
                else -> ACTION_CLOSE
            }
            // Blank button text becomes null.
            Button(action = action, text = clean(button.text))
        }
        return if (mapped.isEmpty()) listOf(Button(action = ACTION_CLOSE, text = null)) else mapped
    }

    fun splitMessage(message: String?): Pair<String?, String?> {
        val clean = clean(message) ?: return null to null
        val newline = clean.indexOf('\n')
        if (newline < 0) return clean to null
        // The message is trimmed as a whole first, so its first line is never blank. Example: "
        // Gift sent\nFriend gets 7 days \n" splits into "Gift sent" and "Friend gets 7 days".
        // Later newlines stay inside the body, and a body of only whitespace becomes null.
        return clean(clean.substring(0, newline)) to clean(clean.substring(newline + 1))
    }

    private fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
}
