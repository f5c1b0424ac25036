package app.core

import android.animation.ValueAnimator
import android.view.View
import com.dalrinia.vpn.ui.LeopardHeroView
import com.dalrinia.vpn.ui.RunningBorderView
import com.dalrinia.vpn.ui.VpnStatusBarView
import com.dalrinia.vpn.ui.WaveBackgroundView

// Animator update listener shared by several targets; kind selects how target is updated.
class ViewAnimationListener(
    val target: Any,
    val kind: Int
) : ValueAnimator.AnimatorUpdateListener {

    /**
     * The view argument is not used; the listener runs as kind 5 on the overlay.
     */
    constructor(overlay: AnimatedOverlay, view: View) : this(overlay, 5)

    override fun onAnimationUpdate(animator: ValueAnimator) {
        // Each kind casts target and animatedValue to a fixed type, so a mismatched target or a
        // non-Float animator throws ClassCastException on the first update.
        when (kind) {
            0 -> {
                val updater = target as VpnViewStateUpdater
                // This reads the updater's own animator, not the one passed in, and applies its
                // interpolator.
                updater.progress.value = updater.interpolator.getInterpolation(updater.animator.animatedFraction)
            }
            1 -> {
                val core = target as ControllerCore
                core.view.alpha = animator.animatedValue as Float
            }
            2 -> {
                val view = target as LeopardHeroView
                view.pulseProgress = animator.animatedValue as Float
                view.invalidate()
            }
            3 -> {
                val ctrl = target as LeopardHeroController
                val v = animator.animatedValue as Float
                // Alpha is scaled to 0–255, so v = 0.5 gives 127.
                ctrl.view.alpha = (255.0f * v).toInt()
                ctrl.scaleX = v
            }
            4 -> {
                val view = target as RunningBorderView
                view.progress = animator.animatedValue as Float
                view.invalidate()
            }
            5 -> {
                // Redraw the parent of the overlay's view.
                (((target as AnimatedOverlay).overlay as OverlayViewHolder).view.parent as View).invalidate()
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
