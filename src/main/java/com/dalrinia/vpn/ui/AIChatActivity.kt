package com.dalrinia.vpn.ui

import android.os.Bundle
import android.widget.ImageButton
import app.core.ClickDispatcher
import com.dalrinia.vpn.site.R

/** Host of AIChatFragment, with a back button. */
class AIChatActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_chat)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(ClickDispatcher(this, 0))
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, AIChatFragment()).commit()
        }
    }
}
