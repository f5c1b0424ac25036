/*
 * Animates two arrow views while the fragment's testing flag is true, recoloring them on the main
 * thread every 200 ms through colorTextViews with a growing tick counter and the accent and
 * secondary colors.
 */
package app.core

import com.dalrinia.vpn.ui.SpeedTestFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SpeedTestTask(fragment: SpeedTestFragment) {
    val mFragment: SpeedTestFragment = fragment

    suspend fun run() {
        val tick = Ref.IntRef()
        val dynamicItems = listOf(mFragment.binding!!.arrow1a, mFragment.binding!!.arrow1b)
        val accentColor = mFragment.requireContext().getColor(com.dalrinia.vpn.site.R.color.asmo_accent)
        val secondaryColor = mFragment.requireContext().getColor(com.dalrinia.vpn.site.R.color.color_secondary)
        while (mFragment.testing == true) {
            withContext(Dispatchers.Main) { colorTextViews(mFragment, dynamicItems, tick, accentColor, secondaryColor) }
            delay(200)
            // The tick is shared by reference, so colorTextViews sees the incremented value on the
            // next pass.
            tick.element++
        }
    }
}
