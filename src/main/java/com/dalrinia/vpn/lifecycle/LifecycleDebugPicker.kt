package com.dalrinia.vpn.lifecycle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.core.ClickDispatcher
import app.core.SwitchDelegate
import kotlinx.coroutines.launch

/** Debug screen: lists the lifecycle screens (cache, then refreshed) and opens the one tapped. */
class LifecycleDebugPicker : AppCompatActivity() {
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(Button(this).apply { text = "Close"; setOnClickListener(ClickDispatcher(this@LifecycleDebugPicker, 12)) })
        val root = ScrollView(this).apply { addView(list) }
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root, SwitchDelegate(this, 13))
        render()
        poll()
    }

    private fun poll() = lifecycleScope.launch { onScreensRefreshed(this@LifecycleDebugPicker, LifecycleRepository.refresh() != null) }

    private fun render() {
        while (list.childCount > 1) list.removeViewAt(1)
        val ids = LifecycleRepository.cached()?.screens?.keys.orEmpty().sorted()
        if (ids.isEmpty()) list.addView(TextView(this).apply { text = "No lifecycle screens" })
        for (id in ids) list.addView(TextView(this).apply {
            text = id
            setPadding(0, 24, 0, 24)
            setOnClickListener { LifecycleScreenActivity.start(this@LifecycleDebugPicker, id) }
        })
    }

    companion object {
        @JvmStatic fun start(context: Context) {
            context.startActivity(Intent(context, LifecycleDebugPicker::class.java).apply {
                if (context !is AppCompatActivity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }

        @JvmStatic fun onCloseClicked(picker: LifecycleDebugPicker, view: View) = picker.finish()

        @JvmStatic fun applyWindowInsets(picker: LifecycleDebugPicker, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            return insets
        }

        /** A refresh that failed keeps the cached list on screen. */
        @JvmStatic fun onScreensRefreshed(picker: LifecycleDebugPicker, ok: Boolean) {
            if (ok && !picker.isFinishing) picker.render()
        }
    }
}
