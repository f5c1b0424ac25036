/*
 * Pushes each animation frame's Float value into one of three custom views and redraws it. Kind 2
 * drives pulseProgress, kind 6 drives shimmerPosition, and any other kind drives the wave phase.
 */
package app.core

import android.animation.ValueAnimator
import android.view.View
import com.dalrinia.vpn.ui.LeopardHeroView
import com.dalrinia.vpn.ui.VpnStatusBarView
import com.dalrinia.vpn.ui.WaveBackgroundView

// Animator update listener shared by several targets; kind selects how target is updated.
class ViewAnimationListener(
    val target: Any,
    val kind: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            2 -> {
                // The target must match the kind, and the animator must produce Floats; otherwise
                // a cast throws on the first frame.
                val view = target as LeopardHeroView
                view.pulseProgress = animator.animatedValue as Float
                // invalidate schedules a redraw so the new value is drawn on the next frame.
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
