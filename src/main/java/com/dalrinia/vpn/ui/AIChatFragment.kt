/*
 * A chat screen that starts with a welcome reply and adds each trimmed user message to an
 * in-memory list, passing the adapter a fresh copy of that list after every change. Sending
 * disables input, logs analytics, then launches SendChatCoroutine in the view's lifecycle scope
 * with the text, start time and sign-in state. The binding exists only between onCreateView and
 * onDestroyView, so binding reads outside that window throw. One random session id and one HTTP
 * client last as long as the fragment instance.
 */
package com.dalrinia.vpn.ui

import androidx.lifecycle.lifecycleScope
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.ApiHostFailoverInterceptor
import app.core.ConnectIndicatorsBinding
import kotlinx.coroutines.Job
import app.core.SuspendActions
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

class AIChatFragment : Fragment() {

    private var _binding: ConnectIndicatorsBinding? = null
    /**
     * Non-null accessor: it throws if read before onCreateView or after onDestroyView.
     */
    val binding get() = _binding!!

    val adapter = ChatMessageAdapter(this)
    val messages = mutableListOf<ChatMessage>()
    var helper: Job? = null

    /**
     * Generated once per fragment instance, so every message sent from this screen carries the
     * same id.
     */
    val sessionId = UUID.randomUUID().toString()
    /**
     * The builder is wrapped by the failover interceptor before build, and reads may wait 60
     * seconds against 30 for connect and write.
     */
    val httpClient = ApiHostFailoverInterceptor.INSTANCE.withFailover(
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
    ).build()
    val gson = Gson()
    val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    val deviceLanguage: String
        get() {
            // Uses only the first configured locale, so en-US yields "en".
            val locale = resources.configuration.locales[0]
            return locale.language
        }

    data class ChatMessage(
        val text: String,
        val isUser: Boolean
    )

    data class ChatRequest(
        val message: String,
        val sessionId: String,
        val projectCode: String,
        val language: String,
        val sourceDomain: String = "android-app",
        val platform: String = "android",
        val appVersion: String? = null,
        val userName: String? = null
    )

    data class ChatResponse(
        val success: Boolean = false,
        val response: String? = null,
        val error: String? = null,
        val sessionId: String? = null
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ConnectIndicatorsBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no views after they are destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recycler.apply {
            // stackFromEnd anchors the list to the bottom, so short chats sit next to the input.
            layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
            adapter = this@AIChatFragment.adapter
        }

        binding.sendButton.setOnClickListener { sendMessage() }

        // Every editor action sends, whatever its action id, and returning true consumes the
        // event.
        binding.input.setOnEditorActionListener { _, _, _ ->
            sendMessage()
            true
        }

        val welcome = getString(R.string.ai_chat_welcome)
        val welcomeMessage = ChatMessage(
            text = welcome,
            isUser = false
        )
        messages += welcomeMessage
        // toList gives the adapter its own list, so later additions to messages do not change what
        // it holds.
        adapter.setMessages(messages.toList())

        // Signed in means a non-blank auth token, and any exception while reading it counts as not
        // signed in.
        val isVip = runCatching {
            !SubscriptionManager.getInstance(requireContext().applicationContext).getAuthToken().isNullOrBlank()
        }.getOrDefault(false)
        Asmo360AnalyticsApi.reportInteraction(
            "ai_chat_opened",
            state = "phone",
            context = mapOf("surface" to "phone", "messages" to messages.count { it.isUser }, "signedIn" to isVip)
        )

        viewLifecycleOwner.lifecycleScope.launch { SuspendActions(this@AIChatFragment, null, 0).run() }
    }

    fun sendMessage() {
        // A null text returns here, and whitespace-only input trims to empty and returns on the
        // next line.
        val text = binding.input.text?.toString()?.trim() ?: return
        if (text.isEmpty()) return

        val userMsg = ChatMessage(text, isUser = true)
        messages += userMsg
        adapter.setMessages(messages.toList())
        binding.input.text?.clear()
        scrollToBottom()

        // Turns off the send button and input until setLoading(false) is called.
        setLoading(true)
        Asmo360AnalyticsApi.reportInteraction(
            "ai_chat_sent",
            context = mapOf("chars" to text.length, "lang" to deviceLanguage)
        )
        val startedAt = System.currentTimeMillis()

        // Unlike onViewCreated, this token read has no runCatching, so an exception propagates out
        // of sendMessage.
        val signedIn = !SubscriptionManager.getInstance(requireContext().applicationContext).getAuthToken().isNullOrBlank()
        // Sends the message and handles the reply in the view's lifecycle scope
        viewLifecycleOwner.lifecycleScope.launch(block = SendChatCoroutine(this, text, startedAt, signedIn))
    }

    // Reports the outcome of a chat request
    fun reportReply(status: String?, value: String?, extras: Map<String, Any?>) {
        Asmo360AnalyticsApi.reportInteraction(
            "ai_chat_reply",
            result = status,
            context = extras,
            detail = value
        )
    }

    fun scrollToBottom() {
        // post defers the scroll until the queued layout pass, so itemCount includes the message
        // just added.
        binding.recycler.post {
            // This guard keeps an empty adapter from scrolling to position -1.
            if (adapter.itemCount > 0) {
                binding.recycler.smoothScrollToPosition(adapter.itemCount - 1)
            }
        }
    }

    fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.sendButton.isEnabled = !loading
        binding.input.isEnabled = !loading
    }
}
