package app.core

import com.dalrinia.vpn.handler.CardsRepository
import com.dalrinia.vpn.ui.SpeedTestFragment

/** Keeps the speed test screen's card rail current: kind 0 follows the card cache, kind 1 fetches the rails once when none are cached. */
object ObserveCoroutine {
    @JvmStatic suspend fun run(fragment: SpeedTestFragment, kind: Int) {
        if (kind == 0) {
            // collect never returns on its own; it ends with the view lifecycle scope.
            CardsRepository.version.collect { fragment.updateRailCards() }
        } else if (CardsRepository.needsFirstRails() && CardsRepository.refresh() != null) {
            fragment.updateRailCards()
        }
    }
}
