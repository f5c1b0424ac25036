package com.dalrinia.vpn.ui

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.ActionDispatcher
import app.core.ClickDispatcher
import app.core.LicenseTextBinding
import com.dalrinia.vpn.site.R

/** List of open-source licences (asset licenses/index.html); a link license_<id>.html opens LicenseTextActivity. */
class OssLicensesActivity : BaseActivity() {
    val binding by lazy { ActionDispatcher(this, 12).invoke() as LicenseTextBinding }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.backButton.setOnClickListener(ClickDispatcher(this, 16))
        binding.titleView.setText(R.string.open_source_licenses)
        binding.webView.settings.javaScriptEnabled = false
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val id = Regex("license_([A-Za-z0-9_-]+)\\.html$").find(request.url.toString())?.groupValues?.get(1) ?: return false
                startActivity(Intent(this@OssLicensesActivity, LicenseTextActivity::class.java).putExtra("license_id", id))
                return true
            }
        }
        val html = try { assets.open("licenses/index.html").bufferedReader().use { it.readText() } } catch (e: Exception) { "" }
        if (html.isNotBlank()) binding.webView.loadDataWithBaseURL("file:///android_asset/licenses/", html, "text/html", "utf-8", null)
        binding.loadingView.visibility = android.view.View.GONE
    }

    override fun onDestroy() {
        binding.webView.destroy()
        super.onDestroy()
    }
}
