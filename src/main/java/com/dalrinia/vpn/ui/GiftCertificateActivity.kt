package com.dalrinia.vpn.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.core.EditorActionHandler
import app.core.activateGiftCertificate
import app.core.redeemGiftCode
import com.dalrinia.vpn.handler.PendingGiftCode
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionManager
import kotlinx.coroutines.launch

/** Enter a gift code: a gift-card code is redeemed for this account, any other code is activated as a certificate. */
class GiftCertificateActivity : BaseActivity() {
    class Views(val root: View) {
        val btnBack: ImageButton = root.findViewById(R.id.btnBack)
        val input: EditText = root.findViewById(R.id.etGiftCode)
        val button: Button = root.findViewById(R.id.btnActivate)
        val progress: ProgressBar = root.findViewById(R.id.progressBar)
    }

    lateinit var binding: Views

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Views(layoutInflater.inflate(R.layout.activity_gift_certificate, null, false))
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.button.setOnClickListener { submitInput() }
        // EditorActionHandler's default kind clicks the button on the "go" action.
        binding.input.setOnEditorActionListener(EditorActionHandler(binding.button, 3))
        PendingGiftCode.INSTANCE.peek()?.let { binding.input.setText(it) }
    }

    fun setLoading(loading: Boolean) {
        binding.button.isEnabled = !loading
        binding.progress.isVisible = loading
    }

    fun submitInput() {
        val code = binding.input.text.toString().trim()
        if (code.isEmpty()) return
        if (!BROWSER_LAUNCHER.matches(code)) return Toast.makeText(this, R.string.gift_certificate_error_invalid, Toast.LENGTH_LONG).show()
        setLoading(true)
        val giftCode = PendingGiftCode.INSTANCE.exactCode(code)
        lifecycleScope.launch {
            if (giftCode != null) redeemGiftCode(giftCode, SubscriptionManager.getInstance(this@GiftCertificateActivity).getUserId()?.toString().orEmpty())
            else activateGiftCertificate(this@GiftCertificateActivity, code)
        }
    }

    companion object {
        /** Shape of a code the form accepts, before it is sent. */
        @JvmField val BROWSER_LAUNCHER = Regex("^[A-Za-z0-9-]{4,64}$")
    }
}
