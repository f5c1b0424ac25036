package com.dalrinia.vpn.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import app.core.ClickDispatcher2
import app.core.SwitchDelegate
import app.core.runDiagnostics
import com.dalrinia.vpn.site.R
import kotlinx.coroutines.launch

/** "Report a problem": pick a reason, add a comment, run the connection checks and send them. */
class DiagnosticsActivity : BaseActivity() {
    lateinit var results: LinearLayout
    lateinit var codeLabel: TextView
    lateinit var runBtn: Button
    private lateinit var reasons: LinearLayout
    private lateinit var comment: EditText
    var selected: String? = null
    var _isRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_diagnostics, null, false)
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root, SwitchDelegate(this, 12))
        results = root.findViewById(R.id.results)
        codeLabel = root.findViewById(R.id.tvCode)
        runBtn = root.findViewById(R.id.btnRun)
        reasons = root.findViewById(R.id.reasons)
        comment = root.findViewById(R.id.etComment)
        root.findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        val labels = intArrayOf(R.string.diagnostics_reason_no_connection, R.string.diagnostics_reason_slow,
            R.string.diagnostics_reason_sites_not_opening, R.string.diagnostics_reason_other)
        for ((i, name) in ITEMS.withIndex()) {
            reasons.addView(TextView(this).apply {
                tag = name
                setText(labels[i])
                setPadding(0, dp(8), 0, dp(8))
                setOnClickListener(ClickDispatcher2(this@DiagnosticsActivity, 4, name))
            })
        }
        runBtn.setOnClickListener { run() }
    }

    /** Marks the chosen reason (null clears it). */
    fun updateSelected(name: String?) {
        selected = name
        for (i in 0 until reasons.childCount) reasons.getChildAt(i).let { it.isSelected = it.tag == name; it.alpha = if (it.isSelected || name == null) 1f else 0.5f }
    }

    private fun run() {
        if (_isRunning) return
        _isRunning = true
        results.removeAllViews()
        codeLabel.visibility = View.GONE
        lifecycleScope.launch {
            try {
                runDiagnostics(selected.orEmpty(), comment.text.toString().trim())
            } catch (e: Exception) {
                _isRunning = false
                Toast.makeText(this@DiagnosticsActivity, e.message ?: getString(R.string.toast_failure), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun dpToPx(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    fun dp(v: Int): Int = dpToPx(v)

    companion object {
        /** Reasons offered, in the order of their labels in onCreate. */
        @JvmField val ITEMS = listOf("no_connection", "slow", "sites_not_opening", "other")
        @JvmField val ENTRIES = ITEMS
    }
}
