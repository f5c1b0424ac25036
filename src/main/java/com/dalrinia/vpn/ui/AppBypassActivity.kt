package com.dalrinia.vpn.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AppBypassAdapter
import app.core.BypassDialogClickListener
import app.core.CoroutineTask
import com.dalrinia.transport.dto.AppInfo
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import kotlinx.coroutines.launch

/** Per-app split tunnelling: apps switched on here bypass the VPN (package names in MMKV). */
class AppBypassActivity : BaseActivity() {
    class Views(val root: View) {
        val btnBack: ImageButton = root.findViewById(R.id.btnBack)
        val appSearch: EditText = root.findViewById(R.id.appSearch)
        val progressLoading: ProgressBar = root.findViewById(R.id.progressBar)
        val rvApps: RecyclerView = root.findViewById(R.id.rvApps)
    }

    lateinit var binding: Views
    private val saved: Set<String> = MmkvManager.decodeSettingsStringSet(KEY_PACKAGES) ?: emptySet()
    val selected = LinkedHashSet(saved)
    val adapter = AppBypassAdapter(selected, null)
    var allApps: List<AppInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Views(layoutInflater.inflate(R.layout.activity_app_bypass, null, false))
        setContentView(binding.root)
        binding.rvApps.layoutManager = LinearLayoutManager(this)
        binding.rvApps.adapter = adapter
        binding.btnBack.setOnClickListener { onBackPressed() }
        binding.appSearch.doAfterTextChanged { filterApps(it?.toString().orEmpty()) }
        lifecycleScope.launch { CoroutineTask().loadAppList(this@AppBypassActivity) }
    }

    /** Installed apps that use the network, this app excluded. */
    fun getInstalledApps(): List<AppInfo> = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        .filter { it.packageName != packageName && it.requestedPermissions?.contains("android.permission.INTERNET") == true }
        .mapNotNull { p -> p.applicationInfo?.let { ai ->
            AppInfo(ai.loadLabel(packageManager).toString(), p.packageName, ai.loadIcon(packageManager), ai.flags and ApplicationInfo.FLAG_SYSTEM != 0, 0)
        } }

    fun filterApps(query: String) {
        val q = query.trim()
        adapter.apps = if (q.isEmpty()) allApps else allApps.filter { it.appName.contains(q, true) || it.packageName.contains(q, true) }
        adapter.notifyDataSetChanged()
    }

    fun applyChanges() {
        MmkvManager.encodeSettings(KEY_PACKAGES, selected.toSet())
    }

    /** Unsaved changes ask first: apply and close, or close. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (selected == saved) return super.onBackPressed()
        AlertDialog.Builder(this).setMessage(R.string.app_bypass_apply_changes)
            .setPositiveButton(android.R.string.ok, BypassDialogClickListener(this, 0))
            .setNegativeButton(R.string.app_bypass_discard, BypassDialogClickListener(this, 1)).show()
    }

    companion object {
        const val KEY_PACKAGES = "app_bypass_packages"
        const val classToken = 0
        const val DEFAULT_VALUE = 0
    }
}
