package com.dalrinia.vpn.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.RepairOutcome
import app.core.RestrictedAreaInit
import com.dalrinia.vpn.site.R
import kotlinx.coroutines.launch

/**
 * Recovery screen that Splash opens when the API can't be reached and no token is held.
 * Repair (RestrictedAreaInit.runRepair) probes the API and, when the route is alive but the
 * backend silent, raises the service channel; once the backend answers, start-up runs again.
 */
class RestrictedAreaActivity : AppCompatActivity() {
    private lateinit var tvStatus: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnRepair: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restricted_area)
        tvStatus = findViewById(R.id.tvStatus)
        progressBar = findViewById(R.id.progressBar)
        btnRepair = findViewById(R.id.btnRepair)
        btnRepair.setOnClickListener { repair() }
        lifecycleScope.launch { RestrictedAreaInit.progress.collect { progressBar.progress = (it * 100).toInt() } }
        lifecycleScope.launch { RestrictedAreaInit.statusTextRes.collect { if (it != 0) tvStatus.setText(it) } }
    }

    private fun repair() {
        btnRepair.isEnabled = false
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            when (RestrictedAreaInit.runRepair(this@RestrictedAreaActivity)) {
                RepairOutcome.BACKEND_REACHABLE, RepairOutcome.TUNNEL_UP -> {
                    startActivity(Intent(this@RestrictedAreaActivity, SplashActivity::class.java))
                    finish()
                    return@launch
                }
                RepairOutcome.NO_NETWORK -> tvStatus.setText(R.string.restricted_area_no_network)
                else -> tvStatus.setText(R.string.restricted_area_failed)
            }
            btnRepair.isEnabled = true
            progressBar.visibility = View.GONE
        }
    }
}
