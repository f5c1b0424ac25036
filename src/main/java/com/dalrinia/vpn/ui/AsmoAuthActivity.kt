package com.dalrinia.vpn.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.AuthOption
import app.core.AuthProvider
import app.core.ClickDispatcher2
import app.core.DeviceIds
import app.core.GoogleSignInContinuation
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Account sign-in: Google, Dalrinia ID (Asmo360IdSheet, hosted here) or anonymous (device).
 * A first sign-in goes through InitSetupActivity; a signed-in result restarts at the splash.
 * Extras: asmoauth.link_mode, asmoauth.website_domain, asmoauth.show_guest, asmoauth.show_skip.
 */
class AsmoAuthActivity : AppCompatActivity() {
    val linkMode by lazy { intent.getBooleanExtra("asmoauth.link_mode", false) }
    val websiteDomain: String? by lazy { intent.getStringExtra("asmoauth.website_domain") }
    /** An account is already held here, so Google signs into it rather than starting setup. */
    val hasGoogleId get() = !SecureAuthStore.getToken().isNullOrBlank()
    private lateinit var veil: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asmo_auth)
        veil = findViewById(R.id.veil)
        findViewById<View>(R.id.btnGoogle).setOnClickListener(ClickDispatcher2(this, 0, AuthOption(AuthProvider.GOOGLE)))
        findViewById<View>(R.id.btnAsmoId).setOnClickListener(ClickDispatcher2(this, 0, AuthOption(AuthProvider.DALRINIA_ID)))
        findViewById<View>(R.id.btnGuest).apply {
            visibility = if (intent.getBooleanExtra("asmoauth.show_guest", true)) View.VISIBLE else View.GONE
            setOnClickListener(ClickDispatcher2(this@AsmoAuthActivity, 0, AuthOption(AuthProvider.ANONYMOUS)))
        }
        findViewById<View>(R.id.btnSkip).apply {
            visibility = if (intent.getBooleanExtra("asmoauth.show_skip", false)) View.VISIBLE else View.GONE
            setOnClickListener { finish() }
        }
    }

    fun setLoading(loading: Boolean) { veil.visibility = if (loading) View.VISIBLE else View.GONE }
    fun setBusy(busy: Boolean) = setLoading(busy)

    suspend fun signInWithGoogle() = coroutineScope { GoogleSignInContinuation(this@AsmoAuthActivity, 0).invoke(this) }

    fun signInAnonymously() = startInitSetup("device", null)

    /** First sign-in: the setup screen signs in with [method] and provisions the VPN. */
    fun startInitSetup(method: String, idToken: String?) {
        startActivity(Intent(this, InitSetupActivity::class.java).putExtra("auth_method", method).putExtra("id_token", idToken))
        finish()
    }

    fun onAuthResponse(response: AuthResponse) = handleAuthResponse(response)

    /** Stores the session, retries pending push registration, and restarts at the splash. */
    fun handleAuthResponse(response: AuthResponse) {
        setLoading(false)
        SubscriptionManager.getInstance(this).onAuthResponseReceived(response)
        lifecycleScope.launch { GoogleSignInContinuation(this@AsmoAuthActivity, 1).invoke(this) }
        setResult(Activity.RESULT_OK)
        startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        /** Google sign-in into the held account: up to 3 tries, 1 s apart; the last failure is shown. */
        suspend fun authDeviceWithRetry(activity: AsmoAuthActivity, idToken: String) {
            var last: Exception? = null
            for (i in 0 until 3) {
                try {
                    val response = ApiService.authGoogle(idToken, DeviceIds.deviceId(activity), SecureAuthStore.getToken())
                    return activity.handleAuthResponse(response)
                } catch (e: Exception) {
                    last = e
                    if (i < 2) delay(1000)
                }
            }
            activity.setLoading(false)
            android.widget.Toast.makeText(activity, last?.message ?: activity.getString(R.string.auth_google_error), android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
