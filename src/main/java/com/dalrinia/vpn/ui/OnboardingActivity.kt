package com.dalrinia.vpn.ui

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.core.OnboardingBinding
import app.core.OnboardingClickListener
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R

/**
 * First-run intro: a few slides, then consent on the last one opens InitSetupActivity
 * (OnboardingClickListener: 0 skip, 1 next/complete, 2 decline). From the More menu
 * ("view_only") or after setup it only shows the slides and closes.
 */
class OnboardingActivity : AppCompatActivity() {
    val binding by lazy { OnboardingBinding.inflate(layoutInflater) }
    val adapter = SlidesAdapter()
    var isDeclining = false
    var isCompleting = false
    val alreadySetUp = lazy { intent.getBooleanExtra("view_only", false) || (MmkvManager.hasSeenOnboarding() && MmkvManager.hasCompletedInitSetup()) }
    val startTimeMs = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.viewPager.adapter = adapter
        binding.firstButton.setOnClickListener(OnboardingClickListener(this, 0))
        binding.secondButton.setOnClickListener(OnboardingClickListener(this, 1))
        binding.thirdButton.setOnClickListener(OnboardingClickListener(this, 2))
    }

    /** One page per intro text. */
    class SlidesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val slides = intArrayOf(R.string.onboarding_slide_1, R.string.onboarding_slide_2, R.string.onboarding_slide_3)
        val lastIndex get() = slides.size - 1

        override fun getItemCount() = slides.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER
            textSize = 20f
        }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = (holder.itemView as TextView).setText(slides[position])
    }
}
