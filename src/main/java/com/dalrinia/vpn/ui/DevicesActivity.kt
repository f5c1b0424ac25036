package com.dalrinia.vpn.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ActionHandler
import app.core.ClickDispatcher
import app.core.DeviceLocationAdapter
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.getUserDevices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The account's devices; a row's remove button asks, then unregisters it (DialogClickHandler kind 1). */
class DevicesActivity : BaseActivity() {
    class Views(val root: View) {
        val btnBack: ImageButton = root.findViewById(R.id.btnBack)
        val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
        val tvEmpty: TextView = root.findViewById(R.id.tvEmpty)
        val rvDevices: RecyclerView = root.findViewById(R.id.rvDevices)
    }

    lateinit var binding: Views
    // Rows' remove taps reach ActionHandler kind 3 (the confirmation dialog).
    val adapter = DeviceLocationAdapter(ActionHandler(1, this, DevicesActivity::class.java, "confirmRemove",
        "confirmRemove(Lcom/dalrinia/vpn/subscription/ApiDeviceInfo;)V", 0, 3))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Views(layoutInflater.inflate(R.layout.activity_devices, null, false))
        setContentView(binding.root)
        binding.btnBack.setOnClickListener(ClickDispatcher(this, 6))
        binding.rvDevices.layoutManager = LinearLayoutManager(this)
        binding.rvDevices.adapter = adapter
        loadDevices()
    }

    fun loadDevices() {
        val token = SubscriptionManager.getInstance(this).getAuthToken() ?: return finish()
        binding.progressBar.isVisible = true
        lifecycleScope.launch {
            try {
                val devices = withContext(Dispatchers.IO) { ApiService.getUserDevices(token).devices }
                if (isFinishing || isDestroyed) return@launch
                @Suppress("UNCHECKED_CAST")
                (adapter.items as ArrayList<Any>).apply { clear(); addAll(devices) }
                adapter.notifyDataSetChanged()
                binding.tvEmpty.isVisible = devices.isEmpty()
            } catch (e: Exception) {
                if (!isFinishing && !isDestroyed) Toast.makeText(this@DevicesActivity, e.message ?: getString(R.string.toast_failure), Toast.LENGTH_LONG).show()
            } finally {
                if (!isFinishing && !isDestroyed) binding.progressBar.isVisible = false
            }
        }
    }
}
