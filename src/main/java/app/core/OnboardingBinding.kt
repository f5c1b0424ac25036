package app.core

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.dalrinia.vpn.site.R

/** View binding of layout/activity_onboarding.xml. */
class OnboardingBinding(private val root: View, val viewPager: ViewPager2, val firstButton: Button, val secondButton: Button, val thirdButton: Button) : ViewBinding {
    override fun getRoot(): View = root

    companion object {
        @JvmStatic fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_onboarding, null, false))
        @JvmStatic fun bind(v: View) = OnboardingBinding(v, v.findViewById(R.id.viewPager), v.findViewById(R.id.btnSkip), v.findViewById(R.id.btnNext), v.findViewById(R.id.btnDecline))
    }
}
