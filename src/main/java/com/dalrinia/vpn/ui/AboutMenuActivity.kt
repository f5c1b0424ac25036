package com.dalrinia.vpn.ui

import android.os.Bundle
import app.core.AboutMenuBinding
import app.core.AboutMenuClickListener
import app.core.ActionDispatcher
import app.core.VpnTunnelHelper

/** About: version, app details, the legal texts and the open-source licences. */
class AboutMenuActivity : BaseActivity() {
    val binding by lazy { ActionDispatcher(this, 0).invoke() as AboutMenuBinding }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Each listener's index picks its action (see AboutMenuClickListener).
        binding.btnBack.setOnClickListener(AboutMenuClickListener(this, 0))
        binding.cardAppInfo.setOnClickListener(AboutMenuClickListener(this, 1))
        binding.cardPrivacyPolicy.setOnClickListener(AboutMenuClickListener(this, 2))
        binding.cardTermsOfService.setOnClickListener(AboutMenuClickListener(this, 3))
        binding.cardLicenseAgreement.setOnClickListener(AboutMenuClickListener(this, 4))
        binding.cardOssLicenses.setOnClickListener(AboutMenuClickListener(this, 5))
        binding.tvVersion.text = try { "Version " + packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "" }
        VpnTunnelHelper.configureActivityUi(this)
    }

    companion object {
        const val W = 0
        const val DEFAULT_VALUE = 0
    }
}
