package app.core

import android.animation.ValueAnimator
import com.dalrinia.vpn.ui.LeopardHeroView
import com.dalrinia.vpn.ui.VpnStatusBarView
import com.dalrinia.vpn.ui.WaveBackgroundView

// Animator update listener shared by several targets; kind selects how target is updated.
class ViewAnimationListener(
    val target: Any,
    val kind: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        // Each kind casts target and animatedValue to a fixed type, so a mismatched target or a
        // non-Float animator throws ClassCastException on the first update. Kinds 0, 1, 3, 4 and 5
        // served classes that the app does not have (the R8-merged library and border views).
        when (kind) {
            2 -> {
                val view = target as LeopardHeroView
                view.pulseProgress = animator.animatedValue as Float
                view.invalidate()
            }
            6 -> {
                val view = target as VpnStatusBarView
                view.shimmerPosition = animator.animatedValue as Float
                view.invalidate()
            }
            else -> {
                val view = target as WaveBackgroundView
                view.phase = animator.animatedValue as Float
                view.invalidate()
            }
        }
    }
}
