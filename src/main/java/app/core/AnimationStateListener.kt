package app.core

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.dalrinia.vpn.ui.LeopardHeroView

// Animator end listener shared by several targets; kind selects what is reset when the animation ends or is cancelled.
class AnimationStateListener(val target: Any, val kind: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            6 -> {
                // The pulse burst is over: hide the glow until the next tap.
                val view = target as LeopardHeroView
                view.pulseProgress = -1f
                view.invalidate()
            }
        }
    }
}
