package com.dalrinia.vpn.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.core.ClickDispatcher
import app.core.ConsentPermissionCallback
import com.dalrinia.vpn.handler.ForeignVpn
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R

/**
 * VPN disclosure shown before the first connection: Agree asks Android for the VPN permission
 * (ClickDispatcher kind 26), then, from Android 13, for notifications; the accepted consent is
 * recorded. Finishes with RESULT_OK once the VPN permission is held, RESULT_CANCELED on decline.
 */
class VpnConsentGateActivity : AppCompatActivity() {
    lateinit var btnAgree: Button
    lateinit var tvDenied: TextView
    lateinit var veil: View

    val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ConsentPermissionCallback(this, 0).onActivityResult(it)
        }
    private val pushPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            ConsentPermissionCallback(this, 1).onActivityResult(it)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_consent_gate)
        btnAgree = findViewById(R.id.btnAgree)
        tvDenied = findViewById(R.id.tvDenied)
        veil = findViewById(R.id.veil)
        setResult(Activity.RESULT_CANCELED)
        btnAgree.setOnClickListener(ClickDispatcher(this, 26))
        findViewById<View>(R.id.btnDecline).setOnClickListener { finish() }
    }

    /** VpnService.prepare needed no dialog: the permission is already held. */
    fun onConsentGranted() = proceedAfterVpnPermission()

    /** Records the consent, then asks for notifications where Android needs it, else finishes. */
    fun proceedAfterVpnPermission() {
        MmkvManager.encodeSettings(KEY_CONSENT, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            veil.visibility = View.VISIBLE
            pushPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        const val DEFAULT_VALUE = 0
        private const val KEY_CONSENT = "vpn_consent_gate_accepted"

        /** Android's VPN permission is held by this app. */
        @JvmStatic fun hasVpnPermission(ctx: Context): Boolean = ForeignVpn.consentGranted(ctx)

        /** The disclosure was accepted and the VPN permission is still held. */
        @JvmStatic fun hasVpnConsent(ctx: Context): Boolean =
            MmkvManager.decodeSettingsBool(KEY_CONSENT, false) && hasVpnPermission(ctx)

        @JvmStatic fun areConsentsCurrent(ctx: Context): Boolean = hasVpnConsent(ctx)

        /** True when consent is already held; otherwise opens the gate through launcher. */
        @JvmStatic fun request(activity: Activity, launcher: ActivityResultLauncher<Intent>): Boolean {
            if (hasVpnConsent(activity)) return true
            launcher.launch(Intent(activity, VpnConsentGateActivity::class.java))
            return false
        }
    }
}
