package app.core

/** Joins a remote rail with the gift tiles shown on the home screen. */
object RailMerger {
    /** The rail's cards, less any card that is already one of the gift tiles. */
    fun merge(gifts: GiftTiles, rail: List<HomeCardModel>): List<HomeCardModel> =
        rail.filter { card -> gifts.none { it.id == card.id } }
}
