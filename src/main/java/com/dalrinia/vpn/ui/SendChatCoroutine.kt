/*
 * Runs one chat request on the IO dispatcher and turns the outcome into either the assistant's
 * text or a localized error string. Each outcome is reported through the fragment with elapsed
 * time, HTTP code and auth state. The reply is then appended to the fragment's message list and
 * the list view is refreshed. Cancellation is passed through, so a cancelled send neither reports
 * nor touches the conversation.
 */
package com.dalrinia.vpn.ui

import android.util.Log
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.HttpException as HttpErrorException
import com.google.gson.JsonParseException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one chat message to the assistant on the IO dispatcher, reports the outcome and
 * appends the reply, or a user-facing error text, to the conversation.
 */
class SendChatCoroutine(private val fragment: AIChatFragment,
                        private val message: String,
                        private val startedAt: Long,
                        private val authenticated: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val reply = try {
            // The request returns the parsed response paired with the HTTP status code; both feed
            // the report below.
            val (result, httpCode) = withContext(Dispatchers.IO, ChatRequestCoroutine(fragment, message, null) as suspend CoroutineScope.() -> Pair<AIChatFragment.ChatResponse, Int>)
            val text = result.response
            val ms = System.currentTimeMillis() - startedAt
            // A response counts as failed when either the success flag is false or the text is
            // null or empty, even with a 2xx code.
            if (!result.success || text.isNullOrEmpty()) {
                Log.w("AIChatFragment", "chat answered without a reply, http $httpCode")
                fragment.reportReply("error", "server_error", mapOf(
                    "ms" to ms, "http" to httpCode, "auth" to authenticated
                ))
                fragment.getString(R.string.ai_chat_error)
            } else {
                fragment.reportReply("ok", null, mapOf(
                    "ms" to ms, "http" to httpCode, "chars" to text.length, "auth" to authenticated
                ))
                text
            }
        } catch (cancelled: CancellationException) {
            // Rethrown before the generic catch so that coroutine cancellation ends the send
            // instead of being turned into an error reply.
            throw cancelled
        } catch (e: Exception) {
            val ms = System.currentTimeMillis() - startedAt
            // Null unless the failure is an HttpErrorException, so non-HTTP failures report no
            // "http" key.
            val httpCode = (e as? HttpErrorException)?.code
            // Order matters: UnknownHostException and SocketTimeoutException are IOExceptions, so
            // they must be tested before the IOException branch; a socket timeout gives "timeout",
            // not "network".
            val reason = when {
                e is HttpErrorException -> if (e.code == 429) "rate_limited" else "server_error"
                e is UnknownHostException -> "no_internet"
                e is SocketTimeoutException -> "timeout"
                e is IOException -> "network"
                e is JsonParseException -> "bad_response"
                else -> "other"
            }
            // Only values that are known go into the report.
            fragment.reportReply("error", reason, mapOf(
                "ms" to ms, "http" to httpCode, "auth" to authenticated
            ).filterValues { it != null })
            // "no_internet", "timeout" and "network" all show the same network error text; only
            // 429 gets the rate-limit text.
            when (reason) {
                "rate_limited" -> fragment.getString(R.string.ai_chat_rate_limited)
                "no_internet" -> fragment.getString(R.string.ai_chat_network_error)
                "timeout", "network" -> fragment.getString(R.string.ai_chat_network_error)
                else -> fragment.getString(R.string.ai_chat_error)
            }
        }
        // Both branches end here, so loading stops and a bot message is added whether the reply is
        // real text or an error string.
        fragment.setLoading(false)
        fragment.messages += AIChatFragment.ChatMessage(reply, isUser = false)
        // The adapter gets a snapshot copy, so later appends to the fragment's list don't change
        // what it holds.
        fragment.adapter.setMessages(fragment.messages.toList())
        // Posted to the recycler so scrolling runs after the adapter update has been handled.
        fragment.binding.recycler.post { fragment.scrollToBottom() }
    }
}
