package app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import com.dalrinia.vpn.ui.VpnFragment

/** Tilt parallax: the brand glow shifts (in dp, at most 12) against the device's gravity. */
class VpnFragmentSensorListener(private val fragment: VpnFragment) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val glow = fragment.binding?.brandGlow ?: return
        glow.glowX = (-event.values[0] * 1.5f).coerceIn(-12f, 12f)
        glow.glowY = (event.values[1] * 1.5f - 12f).coerceIn(-12f, 12f)
        glow.invalidate()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
